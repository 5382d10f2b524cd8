/*
 * Runs one HTTP request off the main thread and sends its outcome to a callback supplied by the
 * caller. The callback's start() runs and the optional dialog shows before the request. doHttp
 * then runs in the background with the execute arguments, and its status code and body are packed
 * into an HttpResult. Back on the main thread the dialog is hidden, status 200 goes to doSuccess,
 * any other status goes to doError or a toast, and end() closes the sequence. A cancelled task
 * reports through doCancel instead.
 */
package com.dalrivik.oil.task;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.dalrivik.oil.http.ErrorHandler;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.util.AzkHelper;

import java.io.IOException;

/**
 * <p/>
 * 自定义的带回调函数的AsyncTask
 *
 */
public class DalrivikTask extends
        BaseAsyncTask<String, Double, DalrivikTask.HttpResult> {

    /**
     * Optional; it is shown in onPreExecute and hidden once a result arrives, so it must be set
     * before execute().
     */
    private Dialog progressDialog;

    private AbstractHttpCallback httpCallback;

    private Context context;

    /**
     * When true, failures go to the callback's doError instead of a toast.
     */
    private boolean doErrorSpecial;

    /**
     * 默认错误提示，当有默认错误的时候使用该页面的错误提示
     */
    private String defaultErrorString;

    public DalrivikTask(Context context, AbstractHttpCallback httpCallback) {
        this.httpCallback = httpCallback;
        this.context = context;
    }

    public DalrivikTask(Context context, AbstractHttpCallback httpCallback,
                       String defaultErrorString) {
        this(context, httpCallback);
        this.defaultErrorString = defaultErrorString;
    }

    public void setDialog(Dialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * 设置http错误代码特殊处理
     *
     * @param doErrorSpecial
     */
    public void setErrorHandler(boolean doErrorSpecial) {
        this.doErrorSpecial = doErrorSpecial;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        httpCallback.start();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected HttpResult doInBackground(String... params) {
        HttpResult httpResult = new HttpResult();
        try {
            Response response = httpCallback.doHttp(params);
            int statusCode = response.getStatusCode();
            String retString = response.stringBody();
            httpResult.setStatusCode(statusCode);
            httpResult.setReturnString(retString);
        } catch (IOException e) {
            // 跟服务器连接失败
            httpResult.setStatusCode(0);
            // Status 0 marks a connection failure, and the exception text becomes the body that
            // the error path later receives.
            httpResult.setReturnString(e.toString());
            AzkHelper.showErrorLog(e);
        }
        return httpResult;
    }

    @Override
    protected void onPostExecute(HttpResult httpResult) {
        if (progressDialog != null) {
            progressDialog.hide();
        }

        int statusCode = httpResult.getStatusCode();
        String returnString = httpResult.getReturnString();
        AzkHelper.showLog("statusCode: " + statusCode);
        // 请求成功
        if (statusCode == 200) {
            // Only exactly 200 counts as success; any other code, including other 2xx codes and
            // the 0 used for an IOException, takes the error path.
            httpCallback.doSuccess(returnString);
        }
        // 请求失败
        else {
            if (doErrorSpecial) {
                httpCallback.doError(statusCode, returnString);
            } else {
                // Without a page default, ErrorHandler is given the status code; otherwise the
                // default message is passed in its place.
                if (TextUtils.isEmpty(defaultErrorString)) {
                    ErrorHandler.showHttpToast(context, returnString, statusCode);
                } else {
                    ErrorHandler.showHttpToast(context, returnString, defaultErrorString);
                }
            }
        }

        // end() follows both success and error handling; on cancellation AsyncTask skips
        // onPostExecute, so onCancelled's doCancel runs instead of end().
        httpCallback.end();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        httpCallback.doCancel();
    }

    /**
     * Carries the status code and body text from the background thread to onPostExecute.
     */
    public static class HttpResult {
        private int statusCode;
        private String returnString;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getReturnString() {
            return returnString;
        }

        public void setReturnString(String returnString) {
            this.returnString = returnString;
        }
    }

    /**
     * http请求的回调
     */
    public static abstract class AbstractHttpCallback {
        /**
         * 请求失败且设置了特殊处理时调用
         */
        public void doError(int statusCode, String returnString) {
        }

        /**
         * 在后台执行http请求
         */
        public abstract Response doHttp(String... params) throws IOException;

        /**
         * 请求成功时调用
         */
        public abstract void doSuccess(String returnValue);

        /**
         * task被cancel之后，动作
         */
        public void doCancel() {
        }

        /**
         * task执行开始时的方法
         */
        public void start() {
        }

        /**
         * task执行结束时的方法
         */
        public void end() {
        }
    }

}
