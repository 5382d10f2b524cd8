/*
 * Shows one oil station received through the launching intent: its name, favourite count, brand
 * logo, address, fuel type and price, update time, uploader, optional description and photo, and a
 * list of service flags. Favouriting posts to an add or remove endpoint chosen by the fav button's
 * tag, and that tag is the only record of the current favourite state. Sharing builds its text
 * once and asks for confirmation. It then reuses a stored Weibo token or runs authorization, whose
 * success stores the token and shares at once. onDestroy cancels the image and favourite tasks and
 * closes the shared progress dialog.
 */
package com.dalrivik.oil.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.task.ImageAsyncTask;
import com.dalrivik.oil.util.AccessTokenKeeper;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DatetimeHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.ScreenMetrics;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class OilStationDetail extends BaseActivity {

    /**
     * Intent extra key under which the caller must put a Serializable OilStation; onCreate casts
     * it without a null check, and every later method dereferences it.
     */
    public static final String SERAILNAME = "oil_detail";

    private OilStation oilStation;
    /**
     * Loaders for the brand logo and the station photo; imageTask stays null when the station has
     * no image URL.
     */
    private ImageAsyncTask logoTask, imageTask;
    /**
     * Share message, built on the first doShare call and reused afterwards, including by
     * shareToSina after a fresh authorization.
     */
    private String shareText;

    /**
     * One dialog shared by the favourite task and the Weibo share; it is shown during each request
     * and closed in onDestroy.
     */
    private Dialog progressDialog;
    private ImageButton favButton;

    private DalrivikTask favTask;

    private Weibo mWeibo;
    /**
     * Set only when authorizing through the installed Weibo client; onActivityResult forwards
     * results to it, so it must outlive the authorize call.
     */
    SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oil_station_detail);
        oilStation = (OilStation) getIntent().getSerializableExtra(SERAILNAME);
        progressDialog = DialogUtils.initAZKDialog(this);
        mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.dealapp.example");

        // Runs before any favourite request can be made, so the button tag starts out matching the
        // station's favourite flag for a logged-in user.
        initFavAction();
        initViews();
    }

    /**
     * Receives the Weibo authorization result. On a valid session it persists the token and shares
     * straight away, so the confirmed share completes without a second tap. Errors and exceptions
     * only toast, and a cancel does nothing.
     */
    class AuthDialogListener implements WeiboAuthListener {

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onComplete(Bundle values) {
            AzkHelper.showLog("AuthDialogListener onComplete");
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
            AzkHelper.showLog("accessToken.isSessionValid(): " + accessToken.isSessionValid());
            if (accessToken.isSessionValid()) {
                // The formatted expiry time is only written to the log.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String date = dateFormat.format(new java.util.Date(accessToken.getExpiresTime()));
                AzkHelper.showLog("认证成功: \r\n" + "expires_in: " + expires_in + "\r\n有效期："
                        + date);
                AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
                Toast.makeText(getActivity(), "已成功绑定新浪微博", Toast.LENGTH_SHORT).show();
                shareToSina(accessToken);
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * SSO through the installed Weibo app reports back via onActivityResult; otherwise the SDK's
     * own authorization dialog is used.
     */
    private void bindSina() {
        if (isSinaInstalled()) {
            mSsoHandler = new SsoHandler(getActivity(), mWeibo);
            mSsoHandler.authorize(new AuthDialogListener());
        } else {
            mWeibo.authorize(getActivity(), new AuthDialogListener());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the SSO path sets the handler, so results arriving before or without SSO skip the
        // Weibo callback.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Detects the Weibo client by asking whether any activity handles a VIEW intent for its custom
     * URI scheme.
     */
    private boolean isSinaInstalled() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("sinaweibo://splash"));
        return AzkHelper.isIntentAvailable(this, intent);
    }

    private void initFavAction() {
        favButton = (ImageButton) findViewById(R.id.fav_button);
        AzkApp azkApp = AzkHelper.getApp(this);
        // A filled icon plus a non-null tag mark the station as favourited. A logged-out user
        // always starts with the default icon and a null tag, even when the station's is_fav is
        // true.
        if (azkApp.isLogin() && oilStation.getIs_fav()) {
            favButton.setImageResource(R.drawable.ic_faved);
            favButton.setTag(true);
        }
    }

    /**
     * The button tag picks the endpoint and is flipped on success. Example: tag null posts to
     * ADD_TO_FAV, then doSuccess sets the filled icon and tag true, so the next tap posts
     * REMOVE_FROM_FAV. doSuccess reads the tag again, so it must not change between request and
     * response.
     */
    private DalrivikTask.AbstractHttpCallback favCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public Response doHttp(String... params) throws IOException {
            String postUrl;
            if (favButton.getTag() == null) {
                postUrl = Api.ADD_TO_FAV;
            } else {
                postUrl = Api.REMOVE_FROM_FAV;
            }
            return Http.post(postUrl).with("station_id", oilStation.getId()).go();
        }

        @Override
        public void doSuccess(String returnString) {
            if (favButton.getTag() == null) {
                favButton.setImageResource(R.drawable.ic_faved);
                favButton.setTag(true);
                AzkHelper.showToast(getActivity(), "收藏成功了");
            } else {
                favButton.setImageResource(R.drawable.ic_add_to_fav);
                favButton.setTag(null);
                AzkHelper.showToast(getActivity(), "取消收藏成功了");
            }
        }
    };

    private void doFavTask() {
        // Cancels any in-flight favourite request before starting a new one, so repeated taps
        // leave only the latest task running.
        BaseAsyncTask.cancelTask(favTask);
        favTask = new DalrivikTask(this, favCallback);
        favTask.setDialog(progressDialog);
        favTask.execute("");
    }

    @SuppressLint("SimpleDateFormat")
    private void initViews() {
        /* 初始化标题控件 */
        TextView nameTextView = AzkHelper.getTextView(this, R.id.name);
        nameTextView.setText(oilStation.getName());

        /* 初始化收藏数量部分 */
        TextView favTextView = AzkHelper.getTextView(this, R.id.fav);
        // The count comes from the station as passed in and is not updated when the user toggles
        // the favourite here.
        favTextView.setText(oilStation.getFav_count() + "人收藏");
        /* 初始化收藏数量部分结束 */

        /* 初始化基本信息 */
        // logo部分
        final String logoUrl = oilStation.getBrand_avatar();
        // The URL is the key that pairs this timing start with timeEnd in the callback.
        AzkHelper.time(logoUrl);
        logoTask = new ImageAsyncTask(this, new ImageAsyncTask.Callback() {

            @Override
            public void handleResult(Bitmap bitmap) {
                AzkHelper.timeEnd(logoUrl);
                // A null bitmap leaves the logo view with whatever the layout gives it.
                if (bitmap != null) {
                    ImageView logoView = (ImageView) findViewById(R.id.logo);
                    logoView.setImageBitmap(bitmap);
                }
            }
        });
        logoTask.execute(logoUrl);

        TextView addressTextView = AzkHelper.getTextView(this, R.id.address);
        addressTextView.setText("地址：" + oilStation.getAddress());

        TextView typeTextView = AzkHelper.getTextView(this, R.id.type);
        typeTextView.setText(oilStation.getType());

        TextView priceTextView = AzkHelper.getTextView(this, R.id.price);
        priceTextView.setText(oilStation.getPrice() + "元/升");

        TextView dateTextView = AzkHelper.getTextView(this, R.id.date);
        // The update time is expected as "yyyy-MM-dd HH:mm:ss". A null value or a string that
        // fails to parse leaves the date view unchanged.
        if (oilStation.getUpdate_date() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = formatter.parse(oilStation.getUpdate_date());
                AzkHelper.showLog("date: " + date.toGMTString());
                dateTextView.setText(DatetimeHelper.formatDateToReadable(date));
            } catch (ParseException e) {
            }
        }

        if (oilStation.getUploader() != null) {
            TextView uploaderTextView = AzkHelper.getTextView(this, R.id.uploader);
            uploaderTextView.setText(oilStation.getUploader() + "添加");
        }
        /* 初始化基本信息结束 */

        /* 初始化描述和照片部分 */
        TextView descTextView = AzkHelper.getTextView(this, R.id.desc);
        String desc = oilStation.getDesc();
        // The description view is made visible only for non-empty text; otherwise it keeps its
        // layout visibility.
        if (!TextUtils.isEmpty(desc)) {
            descTextView.setText(desc);
            descTextView.setVisibility(View.VISIBLE);
        }

        final String imageUrl = oilStation.getImage();
        final ImageView imageView = (ImageView) findViewById(R.id.image);
        if (!TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            AzkHelper.time(imageUrl);

            imageTask = new ImageAsyncTask(this, new ImageAsyncTask.Callback() {

                @Override
                public void handleResult(Bitmap bitmap) {
                    AzkHelper.timeEnd(imageUrl);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });

            // ScreenMetrics is initialised lazily. The photo is requested as a square whose side
            // is the screen width minus 60 dp in pixels. Example: on a 1080 px screen where
            // getDipToPx(60) returns 180, the target is 900 by 900.
            if (!ScreenMetrics.inited) {
                ScreenMetrics.setMetrics(this);
            }
            float imgDimen = ScreenMetrics.getScreenWidthPX() - ScreenMetrics.getDipToPx(60f, this);
            imageTask.setPointF(new PointF(imgDimen, imgDimen));
            imageTask.execute(imageUrl);
        }

        // The wrapper is shown if either the description or the photo was made visible above.
        if (descTextView.getVisibility() == View.VISIBLE || imageView.getVisibility() == View.VISIBLE) {
            View descWrapper = findViewById(R.id.desc_wrapper);
            descWrapper.setVisibility(View.VISIBLE);
        }
        /* 初始化描述和照片部分结束 */

        /* 初始化服务信息部分 */
        try {
            // Flags must be a JSON array string. Null or malformed input skips the service section
            // and is only logged. An exception inside the loop keeps the items already added.
            String services = oilStation.getFlags();
            AzkHelper.showLog("services: " + services);
            JSONArray serviceArray = new JSONArray(services);
            int len = serviceArray.length();
            if (len > 0) {
                View serviceWrapper = findViewById(R.id.service_wrapper);
                ViewGroup serviceList = (ViewGroup) findViewById(R.id.service_list);
                serviceWrapper.setVisibility(View.VISIBLE);
                for (int i = 0; i < len; i++) {
                    // Each item is inflated with no parent and then appended to serviceList in
                    // array order.
                    View itemView = getLayoutInflater().inflate(R.layout.service_item, null);
                    TextView textView = (TextView) itemView.findViewById(R.id.text);
                    ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
                    String text = serviceArray.getString(i);
                    AzkHelper.showLog("text: " + text);
                    // Exactly the transit-card flag gets the bus item. Any flag containing 银 gets
                    // the UnionPay item. Every other value, including unknown ones, becomes the
                    // car-wash item.
                    if (text.equals("交通卡")) {
                        textView.setText("公共交通卡");
                        iconView.setImageResource(R.drawable.ic_bus);
                    } else if (text.equals("银联卡") || text.contains("银")) {
                        textView.setText("银联卡");
                        iconView.setImageResource(R.drawable.ic_union);
                    } else {
                        textView.setText("周边有洗车点");
                        iconView.setImageResource(R.drawable.ic_wash);
                    }
                    serviceList.addView(itemView);
                }
            }
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
        /* 初始化服务信息部分结束 */
    }

    /**
     * The "" + prefix turns a null name or address into the text "null". loc is read as a JSON
     * array [lng, lat]; if parsing fails, the map screen still starts without coordinates.
     */
    public void goMap(View v) {
        Intent intent = new Intent(this, ShowAddress.class);
        intent.putExtra("name", "" + oilStation.getName());
        intent.putExtra("address", "" + oilStation.getAddress());
        String loc = oilStation.getLoc();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(loc);
            intent.putExtra("lng", jsonArray.getDouble(0));
            intent.putExtra("lat", jsonArray.getDouble(1));
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
        startActivity(intent);
    }

    /**
     * Logged-out users are sent to Login instead, and the favourite request is not retried when
     * they return.
     */
    public void doFav(View v) {
        AzkApp azkApp = AzkHelper.getApp(this);
        if (!azkApp.isLogin()) {
            Intent loginIntent = new Intent(getActivity(), Login.class);
            startActivity(loginIntent);
        } else {
            doFavTask();
        }
    }

    public void doShare(View v) {
        // Built once from the station's name, fuel type and price, then reused by later shares and
        // by shareToSina.
        if (shareText == null) {
            shareText = "我在@示例账号 上发现了" + oilStation.getName() + "，现在的油价是" + oilStation.getType() + "油"
                    + oilStation.getPrice() + "非常不错，推荐大家去加油！" + "http://www.dealapp.example/jiayou";
        }

        new AlertDialog.Builder(this).setTitle("分享到微博").setMessage(shareText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A stored token that is not a valid session triggers authorization, and
                        // AuthDialogListener shares once a valid new token arrives.
                        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getActivity());
                        if (!accessToken.isSessionValid()) {
                            bindSina();
                        } else {
                            shareToSina(accessToken);
                        }
                    }

                }).setNegativeButton("取消", null).show();
    }

    /**
     * Shows the progress dialog, then posts text only, or text plus the station image URL, with
     * lat and lng taken from loc at indexes 1 and 0. If loc fails to parse, both stay null and the
     * post goes out without a location.
     */
    private void shareToSina(Oauth2AccessToken accessToken) {
        progressDialog.show();
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        String imageUrl = oilStation.getImage();
        String loc = oilStation.getLoc();
        String lat = null, lng = null;
        try {
            JSONArray jsonArray = new JSONArray(loc);
            lat = jsonArray.getString(1);
            lng = jsonArray.getString(0);
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }

        if (TextUtils.isEmpty(imageUrl)) {
            statusesAPI.update(shareText, lat, lng, sinaCallback());
        } else {
            statusesAPI.uploadUrlText(shareText, imageUrl, lat, lng, sinaCallback());
        }
    }

    private RequestListener sinaCallback() {
        // Every outcome hides the progress dialog; each callback posts its work through
        // runOnUiThread because the dialog and toast are UI objects.
        return new RequestListener() {

            @Override
            public void onIOException(IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.hide();
                    }
                });
            }

            @Override
            public void onError(WeiboException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.hide();
                    }
                });
            }

            @Override
            public void onComplete(String response) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.hide();
                        AzkHelper.showToast(getActivity(), "已成功分享到微博");
                    }
                });
            }
        };
    }

    /**
     * Opens the image viewer only when the station has a photo URL; otherwise the tap does
     * nothing.
     */
    public void showImage(View v) {
        String image = oilStation.getImage();
        if (!TextUtils.isEmpty(image)) {
            Intent intent = new Intent(getActivity(), ShowImage.class);
            intent.putExtra("imageUrl", image);
            startActivity(intent);
        }
    }

    /**
     * Hands the whole station, under the key "station", to the correction screen.
     */
    public void correctOil(View v) {
        Intent intent = new Intent(this, CorrectOil.class);
        intent.putExtra("station", oilStation);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both image tasks are cancelled together; imageTask may still be null here when the
        // station had no photo.
        BaseAsyncTask.cancelTask(logoTask, imageTask);
        BaseAsyncTask.cancelTask(favTask);
        DialogUtils.closeDialog(progressDialog);
    }

}
