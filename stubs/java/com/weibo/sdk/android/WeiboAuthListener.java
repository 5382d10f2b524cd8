// Stand-in for the Weibo SDK's WeiboAuthListener: the result of a sign-in.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	/** values holds "access_token", "expires_in" (seconds, as text) and "uid". */
	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(WeiboDialogError e);

	public void onCancel();
}
