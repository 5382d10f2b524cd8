/*
 * Turns a failed HTTP response into a toast. It shows the status for 5xx and 404, and otherwise
 * the "message" field of a JSON body, falling back to the raw text or a caller-supplied default.
 */
package com.dalrivik.oil.http;

import android.content.Context;

import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.StringUtils;

import org.json.JSONObject;

public class ErrorHandler {
	public static void showHttpToast(Context mContext,String string_result,int statusCode){
	    if (statusCode >= 500) {
	    	AzkHelper.showToast(mContext, "服务器出错：" + statusCode);
	      } else if(statusCode == 404) {
	        AzkHelper.showToast(mContext, "404 Not Found");
	      }else
	      {
		    // For other codes, such as 400 with body {"message":"bad"}, the toast shows "bad". A
		    // non-JSON body, or one with no message, shows the raw body shortened by
		    // StringUtils.truncateText to 20.
		    try {
				JSONObject jo = new JSONObject(string_result);
				String message = jo.getString("message");
				AzkHelper.showToast(mContext, message);
			} catch (Exception e) {
				AzkHelper.showToast(mContext, StringUtils.truncateText(string_result, 20));
			}
	      }
	}
	
	public static void showHttpToast(Context mContext,String string_result,String defaultString){
	    // There is no status check here: any exception while parsing or reading "message" shows
	    // defaultString instead.
	    try {
			JSONObject jo = new JSONObject(string_result);
			String message = jo.getString("message");
			AzkHelper.showToast(mContext, message);
		} catch (Exception e) {
			AzkHelper.showToast(mContext, defaultString);
		}
	}
}
