// Stand-in for the Umeng feedback SDK's FeedBackListener: hooks on the feedback page.
package com.umeng.fb.util;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {
	/** Called when the user sends feedback, to attach contact details (UMFeedbackService.setContactMap). */
	public void onSubmitFB(Activity context);

	public void onResetFB(Activity context, Map<String, String> contactMap, Map<String, String> conversationTagMap);
}
