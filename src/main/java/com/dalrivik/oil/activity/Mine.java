/*
 * Shows the signed-in user's profile and links to their favourites, feedback and medals. initViews
 * shows the nickname and mobile held in AzkApp at once, then doTask fetches Api.MINE. userCallback
 * fills the two counts from the returned JSON object and builds one row per medal from
 * user_medals; each row loads its own thumbnail and opens MedalDetail on click. doModify launches
 * the nickname or password editor for a result, and onActivityResult refreshes the nickname from
 * AzkApp when the nickname editor returns RESULT_OK. logout clears the user cookie and closes the
 * screen.
 */
package com.dalrivik.oil.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.parser.MedalParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.DalrivikTask.AbstractHttpCallback;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.task.ImageAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class Mine extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them, and only
     * NICKNAME has a handler.
     */
    public static final int NICKNAME = 9;
    public static final int PASSWORD = 11;
    
    private AzkApp app;
    private Dialog progressDialog;
    private DalrivikTask userTask;
    
    private TextView nicknameTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine);
        progressDialog = DialogUtils.initAZKDialog(this);
        initViews();
    }
    
    private void initViews() {
        // The app reference is looked up once and kept, since onActivityResult reads it again.
        if (app == null) {
            app = AzkHelper.getApp(this);
        }
        nicknameTextView = AzkHelper.getTextView(this, R.id.nickname);
        TextView mobileTextView = AzkHelper.getTextView(this, R.id.mobile);
        
        String nickname = app.getNickName();
        String mobile = app.getMobile();
        
        AzkHelper.showLog("nickname: " + nickname);
        if (!TextUtils.isEmpty(nickname)) {
            nicknameTextView.setText(nickname);
        } else {
            // With no nickname stored, the mobile number is shown in the nickname slot, so the
            // field is never left blank when a mobile exists.
            nicknameTextView.setText(app.getMobile());
        }
        
        if (!TextUtils.isEmpty(mobile)) {
            mobileTextView.setText(mobile);
        }
        
        doTask();
    }
    
    private void doTask() {
        BaseAsyncTask.cancelTask(userTask);
        userTask = new DalrivikTask(this, userCallback);
        userTask.setDialog(progressDialog);
        userTask.execute("");
    }
    
    private AbstractHttpCallback userCallback = new AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            try {
                AzkHelper.showLog("returnString: " + returnString);
                
                JSONObject dataObject = new JSONObject(returnString);
                TextView favCounTextView = AzkHelper.getTextView(getActivity(), R.id.favorite_count);
                TextView feedbackCounTextView = AzkHelper.getTextView(getActivity(), R.id.feedback_count);
                
                // isNull is true for both a missing key and a JSON null, so either case keeps
                // whatever text the layout gives.
                if (!dataObject.isNull("favorite_count")) {
                    favCounTextView.setText(dataObject.getString("favorite_count"));
                }
                
                if (!dataObject.isNull("feedback_count")) {
                    feedbackCounTextView.setText(dataObject.getString("feedback_count"));
                }
                
                MedalParser medalParser = new MedalParser();
                // getJSONArray throws if user_medals is absent; the counts above are already shown
                // by then, and the catch only logs, so no medal rows appear.
                medalParser.parse(dataObject.getJSONArray("user_medals"));
                ArrayList<com.dalrivik.oil.model.Medal> medals = medalParser.getArrayList();
                
                ViewGroup medalListViewGroup = (ViewGroup)findViewById(R.id.medal_list);
                for (int i = 0, len = medals.size(); i < len; i++) {
                    final com.dalrivik.oil.model.Medal medal = medals.get(i);
                    // itemView is final so the image callback below can reach this row's own
                    // ImageView after the download finishes.
                    final View itemView = getLayoutInflater().inflate(R.layout.mine_medal_item, null);
                    TextView nameTextView = AzkHelper.getTextView(itemView, R.id.name);
                    nameTextView.setText(medal.getName());
                    
                    ImageAsyncTask imageTask = new ImageAsyncTask(getActivity(), new ImageAsyncTask.Callback() {
                        public void handleResult(Bitmap bitmap) {
                            // These image tasks are not kept in a field, so onDestroy does not
                            // cancel them; the isFinishing check keeps a late bitmap off a screen
                            // that is closing.
                            if (bitmap != null && !Mine.this.isFinishing()) {
                                ImageView imageView = (ImageView)itemView.findViewById(R.id.image);
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                    imageTask.execute(medal.getThumb_url());
                    
                    // The listener comes from a factory method so that each row captures its own
                    // medal rather than a shared loop variable.
                    itemView.setOnClickListener(medalItemClickListener(medal));
                    medalListViewGroup.addView(itemView);
                }
                
                // The medal section stays as the layout sets it unless at least one medal was
                // returned.
                if (medals.size() > 0) {
                    View medalWrapperView = findViewById(R.id.medal_wrapper);
                    medalWrapperView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.get(Api.MINE).go();
        }
    };
    
    public void doModify(View v) {
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[] { "修改昵称", "修改密码" }, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the first entry in the list, the nickname editor; any other
                        // choice opens the password editor.
                        switch (which) {
                        case 0:
                            Intent intent = new Intent(getActivity(), ModifyNickName.class);
                            startActivityForResult(intent, NICKNAME);
                            break;
                        default:
                            Intent intent2 = new Intent(getActivity(), ChangePassword.class);
                            startActivityForResult(intent2, PASSWORD);
                            break;
                        }
                    }
                }).show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled editor returns something other than RESULT_OK and changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case NICKNAME:
                // Reads the nickname back from AzkApp, where ModifyNickName stores it before
                // returning RESULT_OK; the + "" turns a null into the text "null".
                nicknameTextView.setText(app.getNickName() + "");
                break;
            }
        }
    }
    
    public void goFavorite(View v) {
        Intent intent = new Intent(this, Favorite.class);
        startActivity(intent);
    }
    
    public void goFeedBacks(View v) {
        Intent intent = new Intent(this, FeedbackTabhost.class);
        startActivity(intent);
    }
    
    public void logout(View v) {
        // This local variable shadows the field, which may still be unset if initViews has not
        // run.
        AzkApp app = AzkHelper.getApp(this);
        app.removeUserCookie();
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseAsyncTask.cancelTask(userTask);
        DialogUtils.closeDialog(progressDialog);
    }
    
    private android.view.View.OnClickListener medalItemClickListener(final com.dalrivik.oil.model.Medal medal) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MedalDetail.class);
                intent.putExtra(MedalDetail.SERIALNAME, medal);
                startActivity(intent);
            }
        };
    }
}
