/*
 * Home screen that shows the cheapest station's fuel type, price and discount against a
 * struck-through standard price. The JSON comes from the string Splash puts in the intent, or from
 * the activity's own request when that string is null. Both the home request and a medal request
 * run through DalrivikTask callbacks, and only the home task is given the shared loading dialog.
 * Button handlers open the other screens, and the personal screen is routed through login and
 * nickname entry first. A receipt upload flow takes an image from the camera or the gallery,
 * resolves it to a file path in onActivityResult and hands that path to UploadTicket.
 */
package com.dalrivik.oil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrivik.oil.activity.AddNickName;
import com.dalrivik.oil.activity.ChooseCity;
import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.activity.MedalDetail;
import com.dalrivik.oil.activity.Mine;
import com.dalrivik.oil.activity.More;
import com.dalrivik.oil.activity.Nearby;
import com.dalrivik.oil.activity.OilMap;
import com.dalrivik.oil.activity.Search;
import com.dalrivik.oil.activity.Top;
import com.dalrivik.oil.activity.UploadTicket;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.model.Medal;
import com.dalrivik.oil.parser.MedalParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.MathUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends BaseActivity {

    /**
     * Used both as the intent extra key that Splash fills and as the JSON key of the
     * cheapest-station object.
     */
    public static final String CHEAPEST = "cheapest";

    /**
     * Built once in onCreate, handed to each home request and closed in onDestroy.
     */
    private Dialog rabbitDialog;
    private TextView titleTextView;
    private TextView typeTextView;
    private TextView cheapestPriceTextView;
    private TextView cutoffTextView;
    private TextView standardPriceTextView;

    /**
     * Both tasks are kept so that a repeated request can cancel the previous one and onDestroy can
     * cancel whatever is still running.
     */
    private DalrivikTask homeTask;
    private DalrivikTask medalTask;

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private static final int FROM_CAPTURE = 110;
    private static final int FROM_IMAGE = 111;

    /**
     * Camera target: the media-store Uri, or a file Uri for replaceFile when prepareUriFailed is
     * true. All three are written in onSaveInstanceState and read back in onCreate.
     */
    private Uri pictureUri;
    private boolean prepareUriFailed;
    private File replaceFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The camera's target outlives an activity the system recreates while the camera is open.
        if (savedInstanceState != null) {
            pictureUri = savedInstanceState.getParcelable("pictureUri");
            prepareUriFailed = savedInstanceState.getBoolean("prepareUriFailed");
            replaceFile = (File) savedInstanceState.getSerializable("replaceFile");
        }

        // The font is loaded from assets on each onCreate and shared by the four number views
        // below.
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/digital-7__italic_.ttf");

        typeTextView = (TextView) findViewById(R.id.custom_typeface1);
        cheapestPriceTextView = (TextView) findViewById(R.id.custom_typeface2);
        cutoffTextView = (TextView) findViewById(R.id.custom_typeface3);
        standardPriceTextView = (TextView) findViewById(R.id.custom_typeface4);

        typeTextView.setTypeface(fontFace);
        cheapestPriceTextView.setTypeface(fontFace);
        cutoffTextView.setTypeface(fontFace);
        standardPriceTextView.setTypeface(fontFace);

        titleTextView = (TextView) findViewById(R.id.title);

        rabbitDialog = DialogUtils.initAZKDialog(this);

        // Null when the activity was started without the extra, including when Splash's request
        // failed and it passed null.
        String returnString = getIntent().getStringExtra(CHEAPEST);

        if (returnString != null) {
            initViews(returnString);
        } else {
            doHomeTask();
        }

        // Runs whichever branch filled the views.
        doMedalTask();

        UmengUpdateAgent.update(this);

        MobclickAgent.onError(this);

        /* 用户反馈推送服务 */
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);

        /* 提交给umeng时，需要的附加内容 */
        FeedBackListener feedBackListener = new FeedBackListener() {
            // Fills the contact map sent with feedback. The phone entry is added only when the
            // device reports a non-empty number, and the name entry is always added.
            @Override
            public void onSubmitFB(Activity context) {
                Map<String,String> contactMap = new HashMap<String, String>();
                try {
                    // Reading the line number can throw a SecurityException without the
                    // phone-state permission. The catch lets the name entry still be added.
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String tel = tm.getLine1Number();
                    AzkHelper.showLog("tel: " + tel);
                    if (!TextUtils.isEmpty(tel)) {
                        contactMap.put("phone", tel);
                    }
                } catch (Exception e) {
                    AzkHelper.showErrorLog(e);
                }

                contactMap.put("name", AzkHelper.getApp(getActivity()).getUsername());

                UMFeedbackService.setContactMap(contactMap);
            }

            @Override
            public void onResetFB(Activity context, Map<String,String> contactMap, Map<String,String> conversationTagMap) {
            }
        };

        UMFeedbackService.setFeedBackListener(feedBackListener);
        UMFeedbackService.setGoBackButtonVisible();
    }

    private void doHomeTask() {

        // The stored city fills the title before the request returns. On success, initViews
        // replaces it with the city the server sends.
        String city = AzkHelper.getStringPref(getApplicationContext(), "city");

        if (!TextUtils.isEmpty(city)) {
            titleTextView.setText("打折加油 - " + city);
        }

        // Cancels any earlier home request, so a city change during a load leaves only one request
        // running.
        BaseAsyncTask.cancelTask(homeTask);
        homeTask = new DalrivikTask(this, homeCallback);
        homeTask.setDialog(rabbitDialog);
        homeTask.execute("");
    }

    private void doMedalTask() {
        BaseAsyncTask.cancelTask(medalTask);
        medalTask = new DalrivikTask(this, medalCallback);
        medalTask.setErrorHandler(true);
        medalTask.execute("");
    }

    public void goNearby(View v) {
        Intent nearbyIntent = new Intent(this, Nearby.class);
        startActivity(nearbyIntent);
    }

    public void goTop(View v) {
        Intent intent = new Intent(this, Top.class);
        startActivity(intent);
    }

    public void goMore(View v) {
        Intent intent = new Intent(this, More.class);
        startActivity(intent);
    }

    public void goMap(View v) {
        Intent intent = new Intent(this, OilMap.class);
        startActivity(intent);
    }

    public void goMedal(View v) {
        Intent intent = new Intent(this, com.dalrivik.oil.activity.Medal.class);
        startActivity(intent);
    }

    public void goMine(View v) {

        Intent intent = new Intent(this, Mine.class);

        AzkApp app = AzkHelper.getApp(this);

        // Without login, Login receives the Mine intent under DESTINATION_INTENT. With login but
        // an empty nickname, AddNickName receives the same extra. Otherwise Mine opens directly.
        if (!app.isLogin()) {
            Intent loginIntent = new Intent(this, Login.class);
            loginIntent.putExtra(Login.DESTINATION_INTENT, intent);
            startActivity(loginIntent);
        } else if (TextUtils.isEmpty(app.getNickName())) {
            Intent addNickNameIntent = new Intent(getActivity(), AddNickName.class);
            addNickNameIntent.putExtra(Login.DESTINATION_INTENT, intent);
            startActivity(addNickNameIntent);
        } else {
            startActivity(intent);
        }
    }

    public void goChooseCity(View v) {
        Intent intent = new Intent(this, ChooseCity.class);
        startActivity(intent);
    }

    /**
     * Makes the same Api.CHEAPEASET request as Splash and renders the body through initViews.
     */
    private DalrivikTask.AbstractHttpCallback homeCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("ret:" + returnString);
            initViews(returnString);
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.get(Api.CHEAPEASET).go();
        }
    };

    private DalrivikTask.AbstractHttpCallback medalCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                MedalParser medalParser = new MedalParser();
                // Any parse failure, including a body without the expected medal fields, is only
                // logged, and no toast or detail screen follows.
                final Medal medal = medalParser.parse(new JSONObject(returnString));

                AzkHelper.showToast(getActivity(), "您获得了" + medal.getName() + "勋章");

                // Opens MedalDetail 800 ms after the toast, carrying the parsed Medal under
                // SERIALNAME.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(getActivity(), MedalDetail.class);
                        intent.putExtra(MedalDetail.SERIALNAME, medal);

                        startActivity(intent);
                    }
                }, 800);

            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public void doError(int statusCode, String returnString) {
            // Logs the body before the inherited error handling runs.
            AzkHelper.showErrorLog("medal: "+returnString);
            super.doError(statusCode, returnString);
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.get(Api.MEDAL_PUSH).go();
        }
    };

    /**
     * Called just before each camera launch, so every photo gets a fresh target. The name is a
     * timestamp whose SS field is milliseconds padded to at least two digits: 7 ms gives 07 and
     * 123 ms gives 123.
     */
    private void initPictureUri() {
        try {
            pictureUri = prepareImageFile(new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date()), "dalrivik camera image");

            prepareUriFailed = false;
        } catch (Exception e) {
            AzkHelper.showErrorLog("prepareUriFailed, 创建图片uri执行出错：" + e.getMessage());

            AzkHelper.showErrorLog("通过new file创建图片uri");

            // Fallback when the media-store insert throws. A .jpg with the same timestamp pattern
            // goes directly under external storage, and prepareUriFailed tells onActivityResult to
            // use this file's path.
            replaceFile = new File(Environment.getExternalStorageDirectory(), new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date()) + ".jpg");

            pictureUri = Uri.fromFile(replaceFile);

            prepareUriFailed = true;
        }
    }

    /**
     * Inserts an image row with the given title, and the description when it is non-null, into the
     * external media store. It returns the row's content Uri for the camera to write into. An
     * exception from the insert propagates to initPictureUri.
     */
    private Uri prepareImageFile(String imageFileName, String imageDescription) {
        AzkHelper.showLog("开始准备图片Uri: " + imageFileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFileName);
        if (imageDescription != null) {
            values.put(MediaStore.Images.Media.DESCRIPTION, imageDescription);
        }

        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public void chooseTicket(View v) {

        new AlertDialog.Builder(this)
                .setTitle("晒发票")
                .setItems(new CharSequence[]{"相机拍摄", "手机相册"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is the camera, and any other index opens the gallery
                                // picker.
                                switch (which) {
                                    case 0:
                                        AzkHelper.showToast(getActivity(), "相机拍摄");
                                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Must run before putExtra, which reads pictureUri as set
                                        // here.
                                        initPictureUri();
                                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                                        startActivityForResult(intentCamera, FROM_CAPTURE);
                                        break;
                                    default:
                                        AzkHelper.showToast(getActivity(), "手机相册");
                                        Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                                        intentImage.setType("image/*");
                                        startActivityForResult(intentImage, FROM_IMAGE);
                                        break;
                                }
                            }
                        }).show();
    }

    /**
     * Looks up the DATA column for the Uri through managedQuery, which leaves the cursor's
     * lifecycle to the activity. It returns null when there is no cursor, no such column or no
     * row.
     */
    public String getRealPathFromURI(Uri contentUri) {

        AzkHelper.showLog("执行getRealPathFromURI, contentUri:" + contentUri);

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        // A provider without a DATA column, or no row for the URI, gives no path.
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String retPath = column_index != -1 && cursor.moveToFirst() ? cursor.getString(column_index) : null;

        AzkHelper.showLog("返回值:" + retPath);

        return retPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks do nothing.
        if (resultCode == RESULT_OK) {
            String picUriString;

            switch (requestCode) {
                case FROM_CAPTURE:
                    AzkHelper.showToast(getActivity(), "拍照完成");
                    if (prepareUriFailed) {
                        // Uri.parse followed by toString gives back the same path string, so this
                        // branch passes a plain file path just like the media-store branch.
                        picUriString = Uri.parse(replaceFile.getPath()).toString();
                    } else {
                        // Resolves the media-store Uri back to a file path. The result is null
                        // when getRealPathFromURI finds no column or row.
                        picUriString = getRealPathFromURI(pictureUri);
                    }

                    AzkHelper.showLog("图片真实地址:" + picUriString);

                    Intent uploadInentCamera = new Intent(getActivity(), UploadTicket.class);
                    uploadInentCamera.putExtra(UploadTicket.PIC, picUriString);

                    startActivity(uploadInentCamera);
                    break;
                case FROM_IMAGE:
                    AzkHelper.showToast(getActivity(), "选择图片完成");

                    // A null Uri is skipped silently, and an empty one is logged and skipped.
                    if (data.getData() != null) {
                        if (TextUtils.isEmpty(data.getData().toString())) {
                            AzkHelper.showErrorLog("getData is empty");
                            break;
                        } else {
                            AzkHelper.showLog("data.getData():" + data.getData().toString());
                        }
                        // Overwrites the camera target. A later camera launch recreates it through
                        // initPictureUri.
                        pictureUri = data.getData();
                        picUriString = getRealPathFromURI(pictureUri);
                        AzkHelper.showLog("图片真实地址:" + picUriString);
                        Intent uploadInentImage = new Intent(getActivity(), UploadTicket.class);
                        uploadInentImage.putExtra(UploadTicket.PIC, picUriString);

                        startActivity(uploadInentImage);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate, or the camera target is lost when the
        // activity is recreated.
        outState.putParcelable("pictureUri", pictureUri);
        outState.putBoolean("prepareUriFailed", prepareUriFailed);
        outState.putSerializable("replaceFile", replaceFile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels whichever requests are still tracked and closes the shared dialog.
        BaseAsyncTask.cancelTask(homeTask, medalTask);
        DialogUtils.closeDialog(rabbitDialog);
    }

    /**
     * Expects an object holding a cheapest object (name, type, price, diff_price) and a
     * standard_price object (price, city). Each field is applied only when present and non-null. A
     * missing top-level object or any other exception is logged and stops rendering, and views set
     * before the failure keep their new values.
     */
    private void initViews(String returnString) {

        try {
            JSONObject retObject = new JSONObject(returnString);
            JSONObject cheapestObject = retObject.getJSONObject(MainActivity.CHEAPEST);
            JSONObject standardObject = retObject.getJSONObject("standard_price");

            TextView cheapestStationTextView = AzkHelper.getTextView(getActivity(), R.id.cheapest_station);

            if (!cheapestObject.isNull("name")) {
                cheapestStationTextView.setText(cheapestObject.getString("name"));
            }

            if (!cheapestObject.isNull("type")) {
                String type = cheapestObject.getString("type");
                // Drops the last character, so abc is shown as ab. An empty string throws here and
                // ends the method through the catch, so the price fields stay unset.
                typeTextView.setText(type.substring(0, type.length() - 1));
            }

            // Uses the default-locale number format with exactly two decimals: 4.5 gives 4.50 and
            // 4.567 gives 4.57.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);

            if (!cheapestObject.isNull("price")) {
                double cheapestPrice = cheapestObject.getDouble("price");
                cheapestPriceTextView.setText(formatter.format(cheapestPrice));
            }

            if (!cheapestObject.isNull("diff_price")) {
                double diffPrice = cheapestObject.getDouble("diff_price");
                // The discount shows the result of MathUtil.mul applied to diff_price and 10, in
                // the same two-decimal format.
                cutoffTextView.setText(formatter.format(MathUtil.mul(diffPrice, 10)));
            }

            if (!standardObject.isNull("price")) {
                double standardPrice = standardObject.getDouble("price");
                // Stored as the double's own string form, not the formatted text: 6.8 is saved as
                // 6.8, not 6.80.
                AzkHelper.setStringPref(getApplicationContext(), "standard_price", standardPrice + "");

                SpannableStringBuilder priceBuilder = new SpannableStringBuilder(formatter.format(standardPrice));
                // The strikethrough covers the whole formatted price. Its end index formats the
                // same value again, so it equals the builder's length.
                priceBuilder.setSpan(
                        new StrikethroughSpan(),
                        0,
                        formatter.format(standardPrice).length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                standardPriceTextView.setText(priceBuilder);
            }

            if (!standardObject.isNull("city")) {
                // Replaces the title set from the city preference in doHomeTask.
                titleTextView.setText("打折加油 - " + standardObject.getString("city"));
            }
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reloads only when the intent carries a true ChooseCity.city_changed flag. doHomeTask
        // then rereads the city preference for the title.
        if (intent.getBooleanExtra(ChooseCity.city_changed, false)) {
            doHomeTask();
        }
    }

    public void doSearch(View v) {
        Intent searchIntent = new Intent(this, Search.class);
        startActivity(searchIntent);
    }

    @Override
    public void onBackPressed() {

        // dalrivik_cancel stays false until the first confirmed exit. Until then Back shows the
        // custom dialog with the shortcut checkbox, and afterwards it shows a plain confirmation.
        Boolean shortcut = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("dalrivik_cancel", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (!shortcut) {
            final View custom_view = LayoutInflater.from(this).inflate(R.layout.logout_app, null);

            builder.setView(custom_view)
                    .setTitle("退出")
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Written before the checkbox is read, so the custom dialog is not
                            // shown again whether or not a shortcut was requested. commit writes
                            // synchronously, before finish runs.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .edit()
                                    .putBoolean("dalrivik_cancel", true)
                                    .commit();

                            CheckBox checkBox = (CheckBox) custom_view.findViewById(R.id.shortcut_ck);

                            if (checkBox.isChecked()) {
                                addToMainScreen();
                            }

                            finish();
                        }

                        // Broadcasts the launcher's install-shortcut action with a launcher intent
                        // for LaunchActivity and the app's name and icon. The duplicate extra set
                        // to false asks the launcher not to add a second copy. Only a missing
                        // resource is caught.
                        private void addToMainScreen(){

                            try {
                                Intent shortcutIntent = new Intent(getActivity(), LaunchActivity.class);
                                shortcutIntent.setAction(Intent.ACTION_MAIN);
                                shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                Intent addIntent = new Intent();
                                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                                        getResources().getString(R.string.app_name));
                                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                        Intent.ShortcutIconResource.fromContext(
                                                getActivity(), R.drawable.ic_launcher));

                                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                addIntent.putExtra("duplicate", false);
                                sendBroadcast(addIntent);

                            } catch (Resources.NotFoundException e) {
                                AzkHelper.showErrorLog(e);
                            }
                        }
                    });
        } else {
            builder.setMessage("确定要退出" + getResources().getString(R.string.app_name) + "吗？")
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    });
        }

        // Cancel button shared by both dialog variants. A null listener just dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
