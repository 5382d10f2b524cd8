/*
 * Shows one image, given by the intent's imageUrl, inside a WebView. A background task resolves a
 * local file path through LoadImage. onPostExecute wraps that path, or the original URL when there
 * is no path, in an img tag whose width is capped at the screen width minus 16 px. A progress
 * dialog is shown before the load and hidden after it. doRefresh cancels a running load and starts
 * a new one, and onDestroy destroys the WebView after a delay.
 */
package com.dalrivik.oil.activity;

import android.app.ProgressDialog;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.image.LoadImage;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.ScreenMetrics;

public class ShowImage extends BaseActivity {
	private static final String TAG = "info";
	
	private WebView webview;
	private String imageUrl;
	private LoadImageAsyncTask loadImageAsyncTask;
	private ProgressDialog oDialog;
	
	/**
	 * %1$d is the maximum width in pixels and %2$s is the image source.
	 */
	private static String WEB_HTML = "<img style=\"max-width: %1$dpx;display:block;margin: 0 auto;\" src=\"%2$s\" />";	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The URL is read once; every load, including each refresh, uses this value.
		imageUrl = getIntent().getExtras().getString("imageUrl");
		
		setContentView(R.layout.show_image);
		webview = (WebView) findViewById(R.id.webview);
		
		WebSettings settings = webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		
		oDialog = new ProgressDialog(this);
		oDialog.setMessage("加载中...");			
		oDialog.setCancelable(true);
		
		loadImageAsyncTask = new LoadImageAsyncTask();
		loadImageAsyncTask.execute("");
	}
	
	private class LoadImageAsyncTask extends AsyncTask<String, Double, String> {
		@Override
		protected String doInBackground(String... params) {
			PointF point = new PointF(500, 500);
			LoadImage loadImage = new LoadImage(ShowImage.this, point);

			String filePath = loadImage.getFilePath(imageUrl);
			
			return filePath;
		}

        @Override
        protected void onPostExecute(String filePath) {
        	oDialog.hide();
        	try{
        		// Screen metrics are set up on first use. With a width of 720 the tag gets
        		// max-width 704px.
        		if(!ScreenMetrics.inited){
        			ScreenMetrics.setMetrics(getThis()); 
        		}
        		
        		int width = ScreenMetrics.getScreenWidthPX();
        		
        		if(!TextUtils.isEmpty(filePath)){
        			String dataString = String.format(WEB_HTML, width - 16, filePath);
                    AzkHelper.showLog(TAG, dataString);
                    
	                webview.loadDataWithBaseURL("", dataString, "text/html", "UTF-8","");
        		}else{
        			AzkHelper.showLog(TAG, "load imageUrl: " + imageUrl);
        			webview.loadDataWithBaseURL("", String.format(WEB_HTML, width - 16, imageUrl), "text/html", "UTF-8", "");
        			AzkHelper.showLog(TAG, "bitmap is null: " + imageUrl);
        		}
        	}catch (Exception e) {
        		AzkHelper.showErrorLog(TAG, e);
			}
		        		
        }
        @Override
		protected void onPreExecute() {
			oDialog.show();
		}
        
        
	}
	
    /**
     * 刷新图片
     * @param view
     */
    public void doRefresh(View view) {
		cancelTask();
		loadImageAsyncTask = new LoadImageAsyncTask();
		loadImageAsyncTask.execute("");
    }
    
    private void cancelTask() {
		// Only a running task is cancelled; a pending or finished one is left as is.
		if ((loadImageAsyncTask != null) && (loadImageAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
			loadImageAsyncTask.cancel(true);
		}
    }

	private ShowImage getThis() {
		return this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(webview != null){
			// The delay is the zoom-controls timeout plus 100 ms, so destroy runs after the
			// built-in zoom controls would have hidden.
			long delayTime = ViewConfiguration.getZoomControlsTimeout() + 100;
			webview.postDelayed(new Runnable() {
				public void run() {
					webview.destroy();
				}
			}, delayTime);
		}
		
		// A hidden dialog reports not showing but still holds its window, so it is dismissed too.
		if(oDialog != null){
			oDialog.dismiss();
		}
		
		cancelTask();
	}
	
	/**
	 * 返回事件
	 * @param v 对象
	 */
	@Override
	public void goBack(View v){
		finish();
	}
}
