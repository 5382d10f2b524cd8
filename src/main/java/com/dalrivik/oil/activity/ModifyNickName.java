/*
 * Lets the user change their nickname. The field is prefilled from AzkApp. Either the keyboard's
 * editor action or the done method trims the input and, if it is not empty, posts it to
 * Api.UPDATE_NICKNAME. On success nicknameCallback stores the new name in AzkApp, shows a toast,
 * sets RESULT_OK and finishes, which lets Mine refresh its label. The nickname field carries the
 * trimmed value from done to the callback's doHttp and doSuccess.
 */
package com.dalrivik.oil.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.DalrivikTask.AbstractHttpCallback;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

import java.io.IOException;

public class ModifyNickName extends BaseActivity {
    private EditText nicknameEditText;
    
    private String nickname;
    
    private Dialog progressDialog;
    private DalrivikTask nicknameTask;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.modify_nickname);
        progressDialog = DialogUtils.initAZKDialog(this);
        
        nicknameEditText = (EditText)findViewById(R.id.nickname);
        nicknameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Prefixing "" turns the editor's CharSequence into a String, so a null text
                // becomes "null" rather than failing.
                String s = "" + v.getText();
                s = s.trim();
                
                if (TextUtils.isEmpty(s)) {
                    AzkHelper.showToast(getActivity(), "请输入昵称");
                } else {
                    // done is posted to run 100 ms later, after this editor action has returned.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            done(null);
                        }
                    }, 100);
                }
                // Returning false lets the editor go on with its default handling of the action.
                return false;
            }
        });
        
        AzkApp app = AzkHelper.getApp(this);
        // The + "" shows the text "null" when AzkApp holds no nickname.
        nicknameEditText.setText(app.getNickName() + "");
    }
    
    public void done(View view) {
        // The trimmed value is stored in the field before the task starts, because doHttp and
        // doSuccess both read it from there.
        nickname = nicknameEditText.getText().toString().trim();
        
        // Empty input is ignored silently here, unlike the editor path, which shows a toast.
        if (!TextUtils.isEmpty(nickname)) {
            AzkHelper.hideImm(view, this);
            doNicknameTask();
        }
    }
    
    private void doNicknameTask() {
        nicknameTask = new DalrivikTask(this, nicknameCallback);
        nicknameTask.setDialog(progressDialog);
        nicknameTask.execute("");
    }
    
    private AbstractHttpCallback nicknameCallback = new AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("nickname update success: " + returnString);
            
            AzkApp app = AzkHelper.getApp(getActivity());
            // Stores the value that was sent, not anything parsed from returnString.
            app.setNickName(nickname);
            
            AzkHelper.showToast(getActivity(), "修改成功");
            
            // RESULT_OK is what makes Mine reload the nickname label in onActivityResult.
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.post(Api.UPDATE_NICKNAME).with("nickname", nickname).go();
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseAsyncTask.cancelTask(nicknameTask);
    }
}
