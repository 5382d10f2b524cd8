/*
 * Persists a Sina Weibo OAuth2 token and its expiry time in a dedicated private preferences file.
 * keepAccessToken writes both keys, readAccessToken rebuilds a token object from them, and clear
 * wipes the file.
 */
package com.dalrivik.oil.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 在自己的SharedPreferences文件中保存新浪微博的access token。
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_TIME = "expiresTime";

    /**
     * 保存token及其过期时刻。
     */
    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(KEY_TOKEN, token.getToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // commit writes synchronously, so a readAccessToken call right after sees the new values.
        editor.commit();
    }

    /**
     * 清除保存的token。
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // clear drops every key in this file, not only the two written by keepAccessToken.
        pref.edit().clear().commit();
    }

    /**
     * 读取保存的token；没有保存时返回空token（isSessionValid()为false），不会返回null。
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token.setToken(pref.getString(KEY_TOKEN, ""));
        // When nothing was saved, both defaults apply, giving a token with an empty string and an
        // expiry of 0.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }
}
