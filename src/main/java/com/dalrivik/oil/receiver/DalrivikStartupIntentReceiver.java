package com.dalrivik.oil.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.oil.service.PushService;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Constants;

/**
 * On boot it starts PushService, as AlarmReceiver does, so push polling resumes.
 */
public class DalrivikStartupIntentReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AzkHelper.showLog(Constants.RECEIVER_TAG, "开机 onReceive");

		context.startService(new Intent(context, PushService.class));
	}

}
