/*
 * Polls a push endpoint on the IntentService worker thread, shows a notification for a new
 * message, and keeps polling through a one-shot alarm. AlarmReceiver and
 * DalrivikStartupIntentReceiver start the service. onHandleIntent calls messageHandler, then
 * scheduleNextUpdate arms an alarm that fires AlarmReceiver half an hour later, which starts the
 * service again. A message counts as new when its id differs from the one saved in the
 * update_event_id preference.
 */
package com.dalrivik.oil.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dalrivik.oil.LaunchActivity;
import com.dalrivik.oil.R;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.receiver.AlarmReceiver;
import com.dalrivik.oil.util.AzkHelper;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService {
	public static final String TAG = "azkpush";
	/**
	 * Static, so it is looked up once per process and shared by every instance.
	 * displayNotification relies on onHandleIntent having set it first.
	 */
	private static NotificationManager notificationManager = null;

	private PendingIntent alarmIntent;
	private long runInterval = AlarmManager.INTERVAL_HALF_HOUR; // 半小时检查一次


	public PushService() {
		super("pushservice");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {

			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
			}
			AzkHelper.showLog(TAG, "打折加油：PushService onHandleIntent");

			Date d = new Date(System.currentTimeMillis());
			java.text.DateFormat dateFormat = DateFormat.getTimeFormat(this);
			String str = dateFormat.format(d);
			AzkHelper.showLog(TAG, "开始读取消息：" + str);

			messageHandler();

		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "onHandleIntent Exception:" + e.toString());
		}
		// Outside the try, so the next alarm is set even when polling throws, keeping the cycle
		// alive.
		scheduleNextUpdate();
	}

	private void scheduleNextUpdate() {
		try {
			AzkHelper.showErrorLog(TAG, "PushService scheduleNextUpdate");

			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(
							Context.ALARM_SERVICE);

			if (alarmIntent == null) {
				Intent receiverIntent = new Intent(this, AlarmReceiver.class);
				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
				// so set replaces any pending alarm instead of adding a second one.
				alarmIntent = PendingIntent.getBroadcast(this, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			// One-shot alarm on the elapsed-time clock that wakes the device, e.g. at 1,000,000 ms
			// uptime it fires at 2,800,000 ms.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					(SystemClock.elapsedRealtime() + this.runInterval),
					alarmIntent);
		}catch(Exception e) {
			AzkHelper.showErrorLog(TAG, "AzkApp AlarmManager:" + e.toString());
		}
	}

	private void messageHandler() {
		JSONObject output;
		Response http = null;

		try {
			http = Http.get(Api.PUSH).go();
			int statusCode = http.getStatusCode();
			String ret = http.stringBody();

			AzkHelper.showLog(TAG, "ret: " + ret);
			AzkHelper.showLog(TAG, "statusCode: " + statusCode);

			if (statusCode == HttpURLConnection.HTTP_OK) {// 返回有数据
				if (!TextUtils.isEmpty(ret)) {
					try {
						output = new JSONObject(ret);
						String id = AzkHelper.getStringPref(getApplicationContext(), "update_event_id");
						String eventId = output.getString("id");

						// The new id is saved before text is checked, so a message with id 42 and
						// no text still marks 42 as seen. A stored 41 against 42 notifies, and a
						// later 42 is skipped.
						if (!id.equals(eventId)) {
							AzkHelper.setStringPref(getApplicationContext(), "update_event_id", eventId);
							if (!output.isNull("text")) {
								String msgBody = output.getString("text");
								AzkHelper.showLog(TAG, "消息收到并显示： " + msgBody);
								// Uses the fixed notify_id, so each new message replaces the
								// previous notification.
								displayNotification(R.id.notify_id, msgBody);
							}
						} else {
							AzkHelper.showLog(TAG, "【此条消息已经存在】");
						}
					} catch (JSONException e) {
						AzkHelper.showErrorLog(TAG, "UPDATE_EVENT JSONException:" + e.getMessage());
					}
				}
			} else {
				http.release();
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "未读取到消息:" + e.getMessage());
		}

		AzkHelper.showLog(TAG, "读取结束");
	}

	private void displayNotification(int notifyId, String message) {
		// Shows nothing unless the boolean preference keyed by pref_guide is true.
		if(AzkHelper.getBooleanPref(getApplicationContext(), getString(R.string.pref_guide))){
			Notification itemNot = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
			itemNot.flags = Notification.FLAG_AUTO_CANCEL;
			Intent itemIntent = new Intent(this, LaunchActivity.class);
			itemIntent.setAction(Intent.ACTION_MAIN);
			itemIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			PendingIntent itemPendIntent = PendingIntent.getActivity(getApplicationContext(), 0, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			itemNot.setLatestEventInfo(this, getString(R.string.app_name), message, itemPendIntent);
			notificationManager.notify(notifyId, itemNot);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// If the process dies mid-poll, the system restarts the service and redelivers the most
		// recent intent.
		setIntentRedelivery(true);
	}
}
