/*
 * Static helpers shared across screens: default SharedPreferences access, package and manifest
 * lookups, network and intent checks, view and keyboard shortcuts, navigation, logging and simple
 * timing. The preference getters return fixed defaults instead of null. getUUID builds on them to
 * create a per-install id once. prepareUserAgent combines that id with the version name into
 * sAzkUserAgent, which stays null until it runs. Timing starts live in a map guarded by
 * synchronized blocks and keyed by tag.
 */
package com.dalrivik.oil.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.MainActivity;
import com.dalrivik.oil.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 常用工具：偏好设置、日志、提示、软键盘、应用信息等。
 */
public class AzkHelper {
    private static final String TAG = "Azk";
    /** 保存本机UUID的偏好键 */
    private static final String PREF_UUID = "uuid";

    /** 请求和WebView使用的User-Agent，由prepareUserAgent生成 */
    public static String sAzkUserAgent;

    /** time开始的时刻，按tag记录 */
    private static final Map<String, Long> sTimes = new HashMap<String, Long>();

    public static AzkApp getApp(Context context) {
        // The cast assumes the manifest declares AzkApp as the application class; otherwise it
        // throws ClassCastException.
        return (AzkApp) context.getApplicationContext();
    }

    /**
     * 生成 "Oil/版本号 (Android; UUID)" 形式的User-Agent。
     */
    public static void prepareUserAgent(Context context) {
        // The version name and the UUID are passed as the first and second format arguments to the
        // resource string.
        sAzkUserAgent = String.format(context.getString(R.string.azk_user_agent),
                getApplicationVersionString(context), getUUID(context));
    }

    /**
     * 每次安装固定的UUID，第一次调用时生成并保存。
     */
    public static UUID getUUID(Context context) {
        String uuid = getStringPref(context, PREF_UUID);
        // An empty stored string means no id exists yet. The new random id is saved before it is
        // parsed, so every later call returns the same value.
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            setStringPref(context, PREF_UUID, uuid);
        }
        // fromString throws IllegalArgumentException if the stored text is not a valid UUID.
        return UUID.fromString(uuid);
    }

    /**
     * 小写十六进制的MD5。
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A fixed UTF-8 encoding makes the same text give the same digest whatever the
            // device's default charset.
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking turns a negative byte such as -1 into 255, printed as ff. The 02 width
                // pads small values, so 10 becomes 0a and every byte takes exactly two characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------- 偏好设置 ----------------

    private static SharedPreferences getPrefs(Context context) {
        // All preference helpers below share this single default file, so their keys live in one
        // namespace together with the uuid key.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 没有保存过时返回空字符串。
     */
    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static void setStringPref(Context context, String key, String value) {
        // commit is synchronous; its success flag is ignored here and in the other setters.
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * 没有保存过时返回false。
     */
    public static boolean getBooleanPref(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void removePref(Context context, String key) {
        // After removal, the getters fall back to their defaults: an empty string or false.
        getPrefs(context).edit().remove(key).commit();
    }

    // ---------------- 应用信息 ----------------

    /**
     * AndroidManifest中application的meta-data，没有时返回null。
     */
    public static String getMetaData(Context context, String key) {
        try {
            // The GET_META_DATA flag is required; without it info.metaData is always null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            Object value = metaData.get(key);
            // A numeric meta-data value is returned as its text, so an integer 123 gives "123".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is logged and reported as null, just like a missing key.
            showErrorLog(e);
            return null;
        }
    }

    /**
     * Flurry的key，来自meta-data "FLURRY_KEY"。
     */
    public static String getFlurryKey(Context context) {
        return getMetaData(context, "FLURRY_KEY");
    }

    /**
     * 应用的versionName。
     */
    public static String getApplicationVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            showErrorLog(e);
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 是否有Activity能处理该intent。
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity needs to resolve an implicit intent.
        return !context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * 是否安装了能打开 market:// 链接的应用商店。
     */
    public static boolean isPayStoreInstalled(Context context) {
        // The probe URI points at this app's own package on the store.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        return isIntentAvailable(context, intent);
    }

    // ---------------- 界面 ----------------

    public static TextView getTextView(Activity activity, int id) {
        // The result is null if the id is absent, and the cast throws if the view is not a
        // TextView.
        return (TextView) activity.findViewById(id);
    }

    public static TextView getTextView(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    public static View getView(View view, int id) {
        return view.findViewById(id);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 隐藏软键盘，view为空时不做处理。
     */
    public static void hideImm(View view, Context context) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the window token of the given view, so that view must be attached
        // to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 为view弹出软键盘。
     */
    public static void showImm(View view, Context context) {
        if (view == null) {
            return;
        }
        // The view is focused first because the input method attaches to the focused view.
        // SHOW_IMPLICIT marks the request as not user-initiated.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 打开拨号界面并填好号码。
     */
    public static void tel(Context context, String number) {
        // ACTION_DIAL only fills in the dialer without placing the call, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * 回到已有的首页，关闭其上的页面。
     */
    public static void goHome(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP closes the activities above an existing MainActivity. SINGLE_TOP then hands it
        // the intent through onNewIntent instead of recreating it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // The caller is finished too, in case it was not above MainActivity in the task.
        activity.finish();
    }

    // ---------------- 日志 ----------------

    public static void showLog(String msg) {
        // String.valueOf turns a null message into the text "null", so logging never receives
        // null.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void showLog(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void showErrorLog(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void showErrorLog(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void showErrorLog(Exception e) {
        // The whole stack trace is logged, not only the message.
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void showErrorLog(String tag, Exception e) {
        Log.e(tag, Log.getStackTraceString(e));
    }

    /**
     * 开始计时，与timeEnd使用同一个tag。
     */
    public static void time(String tag) {
        // Both timing methods lock the map, because they may be called from different threads.
        synchronized (sTimes) {
            sTimes.put(tag, System.currentTimeMillis());
        }
    }

    /**
     * 输出从time(tag)到现在的毫秒数。
     */
    public static void timeEnd(String tag) {
        Long start;
        synchronized (sTimes) {
            // Removing the start means each time(tag) is reported once, and a timeEnd without a
            // matching start logs nothing. Example: time at 1000 ms and timeEnd at 1250 ms logs
            // "tag: 250ms".
            start = sTimes.remove(tag);
        }
        if (start != null) {
            showLog("time", tag + ": " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
