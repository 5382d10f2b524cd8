// Stand-in for the Umeng feedback SDK's UMFeedbackService: records the calls in UMFeedbackService.calls; opening feedback "sends" it at once.
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;

import com.umeng.fb.util.FeedBackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UMFeedbackService {

	/** One entry per call, e.g. "openUmengFeedbackSDK". */
	public static final List<String> calls = new ArrayList<String>();

	private static FeedBackListener feedBackListener;
	private static Map<String, String> contactMap;

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		calls.add("enableNewReplyNotification " + type);
	}

	public static void setFeedBackListener(FeedBackListener listener) {
		calls.add("setFeedBackListener");
		feedBackListener = listener;
	}

	public static void setGoBackButtonVisible() {
		calls.add("setGoBackButtonVisible");
	}

	/** The contact details attached to the feedback sent. */
	public static void setContactMap(Map<String, String> map) {
		calls.add("setContactMap");
		contactMap = map;
	}

	public static Map<String, String> getContactMap() {
		return contactMap;
	}

	/**
	 * Opens the feedback page; the stand-in's user sends feedback at once, so the registered
	 * listener gets onSubmitFB(activity) before this returns.
	 */
	public static void openUmengFeedbackSDK(Context context) {
		calls.add("openUmengFeedbackSDK");
		if (feedBackListener != null && context instanceof Activity) {
			feedBackListener.onSubmitFB((Activity) context);
		}
	}
}
