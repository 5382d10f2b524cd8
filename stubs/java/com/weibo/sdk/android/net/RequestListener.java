// Stand-in for the Weibo SDK's RequestListener: the answer to one Weibo API request.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
	/** response is the JSON text the service answers. */
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
