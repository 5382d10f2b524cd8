/*
 * Checks for a newer app version and shows the user the result in a dialog. The constructor either
 * shows a toast saying the network is unavailable, or shows a progress dialog and starts a
 * background thread that builds an UpdateInfoParser. If the parser has a version and the activity
 * is not finishing, a Runnable posted to the constructing thread's Handler compares that version
 * with the installed one. It then shows either the update prompt or the up-to-date notice.
 */
package com.dalrivik.oil.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.dalrivik.oil.R;
import com.dalrivik.oil.parser.UpdateInfoParser;

public class CheckNewVersion {

	private static final String TAG = "update";

	private ProgressDialog oDialog;

	/**
	 * Bound to the thread that constructs this object, so the posted dialogs run on that thread.
	 */
	private Handler handler = new Handler();

	public CheckNewVersion(final Activity context) {
		if (!AzkHelper.isNetworkAvailable(context.getApplicationContext())) {
			Toast.makeText(context, "您当前网络不可用", Toast.LENGTH_LONG).show();
		} else {
			oDialog = new ProgressDialog(context);
			oDialog.setMessage("检查是否有新版本...");
			oDialog.show();

			Thread updateThread = new Thread() {
				public void run() {
					try {
						final UpdateInfoParser updateInfo = new UpdateInfoParser();
						// 隐藏dialog
						oDialog.dismiss();
						// A null version ends the check silently, and no dialog of either kind
						// appears.
						if (updateInfo.getVersion() == null) {
							return;
						}
						if (context.isFinishing()) {
							return;
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								String curVersion = AzkHelper
										.getApplicationVersionString(context
												.getApplicationContext());
								// Example: server 1.10 against installed 1.9 gives a positive
								// result and the update prompt; 1.2 against 1.2.0 gives 0 and the
								// up-to-date notice.
								if (compareVersion(updateInfo.getVersion(),
										curVersion) > 0) {
									updateTips(context, updateInfo);
								} else {
									updateTips(context, curVersion);
								}
							}
						});
					} catch (Exception e) {
						AzkHelper.showErrorLog(TAG, "检查更新出错:" + e.getMessage());
					} finally {
						// Dismissal also runs here so the progress dialog closes when the parser
						// throws.
						if (oDialog != null) {
							oDialog.dismiss();
						}
					}
				}
			};
			updateThread.setPriority(Thread.NORM_PRIORITY - 1);
			updateThread.start();
		}
	}

	// 逐段按数字比较版本号（1.10新于1.9）：数字位数多者大，位数相同按文本比，缺的段当作0
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// For 10 against 9 the lengths differ, giving 2 - 1 = 1; for 12 against 19 the lengths
			// match and compareTo decides.
			int d = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public void updateTips(final Context context, UpdateInfoParser updateInfo) {
		new AlertDialog.Builder(context)
				.setTitle(
						context.getString(R.string.app_name)
								+ "有新版本更新")
				.setMessage(
						"最新版本：" + updateInfo.getVersion() + "\n"
								+ updateInfo.getMessage())
				.setCancelable(true).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent downloadIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://download.example/Oil.apk"));
                context.startActivity(downloadIntent);

            }
        }).setNegativeButton("以后再说", null).show();
	}

	public void updateTips(Context context, String version) {
		new AlertDialog.Builder(context).setTitle("提示")
				.setMessage(String.format("你当前版本%s已经是最新版本了", version))
				.setCancelable(true).setPositiveButton("确定", null).show();
	}
}
