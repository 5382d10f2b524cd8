package com.dalrivik.oil.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Constants;

/**
 * Only logs on boot. It sets no alarm, so push polling does not resume here.
 */
public class DalrivikStartupIntentReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AzkHelper.showLog(Constants.RECEIVER_TAG, "开机 onReceive");

	}

}
