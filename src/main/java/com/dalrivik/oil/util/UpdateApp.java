/*
 * Downloads a new APK for the app over HTTP and hands it to the system package installer, reusing
 * a copy saved less than ten minutes earlier instead of downloading again. update() first asks
 * getDownloaded() for a fresh file; only when there is none does it start UpdateAsyncTask. That
 * task streams the response to disk, drives the caller's ProgressBar and TextView, and installs
 * once 100% is published. Every method picks the path the same way: Downloads on external storage
 * when mounted, otherwise the private "apk" directory. Each of them overwrites the shared FILE
 * field with the path it chose.
 */
package com.dalrivik.oil.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrivik.oil.task.BaseAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateApp {
	private Activity curActivity;
	/**
	 * Dialog that hosts the progress views; it is dismissed when the download fails or the
	 * installer is launched.
	 */
	private AlertDialog curAlertDialog;
	private final String UPDATE_URL = "http://www.oilupdate.example/Oil.apk";
	private UpdateAsyncTask updateAsyncTask;
	private ProgressBar curProgressBar;
	private TextView curProgressText;

	private final String TAG = "update";
	/**
	 * 30000 ms to connect; the read timeout below, 1800000 ms, lets a read wait up to 30 minutes
	 * for data.
	 */
	private final int TIMEOUTCONNECTION = 30000;
	private final int TIMEOUTSOCKET = 1800000;

	private int cacheTime = 10 * 60 * 1000;// 10分钟的缓存时间
	private final String FOLDER = "Downloads";// 下载路径 Downloads
	private final String FILENAME = "dalrivik.apk";// 安装文件的名字
	/**
	 * Set to the chosen path before each use; onProgressUpdate installs whatever it holds when
	 * 100% arrives, so it must name the file just written.
	 */
	private File FILE;

	// =========================================================

	public UpdateApp(Activity activity, AlertDialog alertDialog) {
		curActivity = activity;
		curAlertDialog = alertDialog;
	}

	/**
	 * The views are stored first because onProgressUpdate writes to them; any previous task is
	 * cancelled before a new one starts on the same file.
	 */
	public void update(ProgressBar progressBar, TextView progressText) {
		curProgressBar = progressBar;
		curProgressText = progressText;

		if (!getDownloaded()) {
			AzkHelper.showLog(TAG, "执行UpdateAsyncTask");
			BaseAsyncTask.cancelTask(updateAsyncTask);
			updateAsyncTask = new UpdateAsyncTask();
			updateAsyncTask.execute("");
		}
	}

	/**
	 * Removing the file keeps a partial download from being installed by the next update() within
	 * the ten-minute window.
	 */
	public void cancel() {
		BaseAsyncTask.cancelTask(updateAsyncTask);
		delFile();
	}

	private void delFile() {
		try {
			String sdStatus = Environment.getExternalStorageState();
			File cacheFolder = curActivity.getDir("apk",
					Context.MODE_WORLD_READABLE);

			if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
				File sdFile = new File(Environment.getExternalStorageDirectory(), FOLDER);
				if (sdFile.exists()) {
					FILE = new File(sdFile, FILENAME);
					if (FILE.exists()) {
						FILE.delete();
					}

					AzkHelper.showLog(TAG, "删除sdcard缓存文件");
				}
			} else if (cacheFolder != null && cacheFolder.exists()) {
				try {
					FILE = new File(cacheFolder, FILENAME);
					if (FILE.exists()) {
						FILE.delete();
						AzkHelper.showLog(TAG, "删除缓存文件");
					}

					// 产生命令,以及命令实例
					String[] cmd = new String[] { "chmod", "644", FILE.getPath() };
					ProcessBuilder build = new ProcessBuilder(cmd);
					build.start();

				} catch (IOException e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the file exists and its last-modified time is within cacheTime of now, and in
	 * that case it also launches the installer. Example: written 9 minutes ago gives 540000 <=
	 * 600000, so it installs and no download starts; at 11 minutes 660000 exceeds the limit and a
	 * new download runs. Any exception is logged and yields false, which also leads to a download.
	 */
	private boolean getDownloaded() {
		boolean downloaded = false;

		try {
			String sdStatus = Environment.getExternalStorageState();
			File cacheFolder = curActivity.getDir("apk",
					Context.MODE_WORLD_READABLE);
			if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
				AzkHelper.showLog(TAG, "读取ExternalStorage缓存apk");

				File sdFile = new File(Environment.getExternalStorageDirectory(), FOLDER);
				FILE = new File(sdFile, FILENAME);
				long longTime = System.currentTimeMillis();
				if (FILE.exists()
						&& (longTime - FILE.lastModified() <= cacheTime)) {
					installApk(FILE);
					downloaded = true;
				}
			} else if (cacheFolder != null && cacheFolder.exists()) {
				AzkHelper.showLog(TAG, "读取CacheDir缓存apk");

				FILE = new File(cacheFolder, FILENAME);
				long longTime = System.currentTimeMillis();
				if (FILE.exists()
						&& (longTime - FILE.lastModified() <= cacheTime)) {
					installApk(FILE);
					downloaded = true;
				}
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog("getDownloaded 出错" + e.toString());
		}

		return downloaded;
	}

	// =========================================================

	private class UpdateAsyncTask extends BaseAsyncTask<String, Integer, Boolean> {

		/**
		 * doInBackground 异步 任务处理
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// Becomes false on an error status, an exception, or a failed write to the private
			// directory; onPostExecute dismisses the dialog only for false.
			Boolean success = true;
			try {

				HttpParams httpParameters = new BasicHttpParams();
				// 连接时间
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUTCONNECTION);
				// Socket 请求时时间
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet method = new HttpGet(UPDATE_URL);
				HttpResponse response = client.execute(method);
				StatusLine statusLine = response.getStatusLine();
				HttpEntity resEntity = response.getEntity();

				int statusCode = statusLine.getStatusCode();
				AzkHelper.showLog(TAG, "statusCode： " + statusCode);
				// Any status below 300 is saved; 3xx and above go to the error branch.
				if (statusCode < 300) {
					InputStream is = resEntity.getContent();
					OutputStream os = null;
					long updateTotalSize = response.getEntity()
							.getContentLength();
					String sdStatus = Environment.getExternalStorageState();
					File cacheFolder = curActivity.getDir("apk",
							Context.MODE_WORLD_READABLE);

					if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
						AzkHelper.showLog(TAG, "安装文件保存至ExternalStorage");
						File sdFile = new File(Environment.getExternalStorageDirectory(), FOLDER);

						if (!sdFile.exists()) {
							sdFile.mkdirs();
						}

						FILE = new File(sdFile, FILENAME);
						if (FILE.exists()) {
							FILE.delete();
						}

						os = new FileOutputStream(FILE);
						copyStream(is, os, updateTotalSize);
					} else if (cacheFolder != null && cacheFolder.exists()) {
						AzkHelper.showLog(TAG, "安装文件保存至CacheDir");
						try {
							FILE = new File(cacheFolder, FILENAME);
							if (FILE.exists()) {
								FILE.delete();
							}

							os = new FileOutputStream(FILE);
							copyStream(is, os, updateTotalSize);

							// 产生命令,以及命令实例
							String[] cmd = new String[] { "chmod", "644",
									FILE.getPath() };
							ProcessBuilder build = new ProcessBuilder(cmd);
							try {
								build.start();
							} catch (IOException e) {

							}
						} catch (Exception e) {
							AzkHelper.showErrorLog(TAG, "保存至getCacheDir出错： " + e.toString());
							success = false;
						}
					} else if (Environment.MEDIA_MOUNTED_READ_ONLY
							.equals(sdStatus)) {
						AzkHelper.showErrorLog(TAG, "SD卡只读");
					} else {
						AzkHelper.showErrorLog(TAG, "手机没有SD卡");
					}
				} else {
					// The error body is shown as a toast on the UI thread; the exception thrown
					// next is caught below, so the task returns false.
					final String errorString = EntityUtils.toString(resEntity);
					curActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AzkHelper.showToast(curActivity, errorString);

						}
					});
					throw new HttpResponseException(statusCode,
							statusLine.getReasonPhrase());
				}
			} catch (Exception e) {
				AzkHelper.showLog(TAG, "Exception： " + e.toString());
				success = false;
			}
			return success;
		}

		// 对InputStream流到OutputStream
		private void copyStream(InputStream is, OutputStream os,
				long updateTotalSize) throws IOException {
			byte[] bytes = new byte[1024 * 4];
			int BufferSize = 1024 * 4;
			int preProgress = 0;
			// Each publish raises preProgress by incVal, so updates come about every 2%. Example
			// with 409600 bytes read in 4096-byte chunks: 1% (>=0) publishes, 2% (>=2) publishes,
			// 3% is skipped, 4% publishes. preProgress stays even and at most two above a
			// published value, so a stream matching updateTotalSize always publishes 100.
			int incVal = 2;
			int percent = 0;
			int count = 0;
			long readCountLong = 0;
			try {
				while (true) {
					// Checked once per chunk, so cancel() stops the copy at the next read.
					if (isCancelled()) {
						break;
					}
					count = is.read(bytes, 0, BufferSize);
					if (count == -1) {
						break;
					}
					os.write(bytes, 0, count);
					readCountLong = readCountLong + count;
					percent = (int) (readCountLong * 100 / updateTotalSize);
					if (percent >= preProgress) {
						preProgress += incVal;
						publishProgress(percent);
						AzkHelper.showLog(TAG, "下载进度:" + percent);
					}

				}
			} catch (IOException e) {
				// 下载中断时删掉不完整的安装包，免得10分钟缓存内把它交给安装程序
				FILE.delete();
				throw e;
			} finally {
				is.close();
				os.close();
			}
			// 取消时删除未下载完的文件（cancel可能早于文件创建）
			if (isCancelled()) {
				FILE.delete();
			}
			// 服务器没给长度（-1）时进度算不出，下载完再报100%以安装
			if (updateTotalSize < 0 && !isCancelled()) {
				publishProgress(100);
			}
		}

		// 主线程执行
		@Override
		protected void onPostExecute(Boolean result) {
			// AsyncTask skips this after cancellation; success leaves closing the dialog to
			// installApk.
			if (!result) {
				if (curAlertDialog != null && curAlertDialog.isShowing()) {
					curAlertDialog.dismiss();
				}
			}
		}

		// 主线程执行
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread; only the value 100 starts the installer.
			Integer percent = progress[0];
			curProgressBar.setProgress(percent);
			curProgressText.setText(percent + "%");

			if (percent.equals(100)) {
				installApk(FILE);
			}
		}
		
		@Override
        protected void onCancelled()
        {
			super.onCancelled();
			AzkHelper.showLog(TAG, "onCancelled");
        }

	};

	// =========================================================

	private void installApk(File apkfile) {
		AzkHelper.showLog(TAG, "installApk：" + apkfile.getAbsolutePath());
		// Nothing happens once the activity is finishing; otherwise the dialog closes and the APK
		// MIME type routes the file to the package installer, in a new task.
		if (!curActivity.isFinishing()) {
			if (curAlertDialog != null && curAlertDialog.isShowing()) {
				curAlertDialog.dismiss();
			}
			Uri apkUri = Uri.fromFile(apkfile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			curActivity.startActivity(intent);
		}
	}
}
