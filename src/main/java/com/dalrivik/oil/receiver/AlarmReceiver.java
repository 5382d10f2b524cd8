/*
 * Receives the alarm that PushService schedules and starts PushService again. That service polls
 * and then re-arms the alarm, which keeps the half-hourly cycle going.
 */
package com.dalrivik.oil.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.oil.service.PushService;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Constants;

public class AlarmReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AzkHelper.showLog(Constants.RECEIVER_TAG, "推送闹钟 onReceive");

		Intent pushserviceIntent = new Intent(context, PushService.class);
		context.startService(pushserviceIntent);
	}
}
