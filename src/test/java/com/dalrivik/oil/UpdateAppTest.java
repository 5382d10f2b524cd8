package com.dalrivik.oil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrivik.oil.activity.About;
import com.dalrivik.oil.util.UpdateApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.OilServer;

/** Downloading the update package with progress, handing it to the installer, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

	private Activity activity;
	private AlertDialog dialog;
	private ProgressBar bar;
	private TextView text;
	private File apk;

	@Before
	public void setUp() {
		AppRunner.freshServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(About.class).setup().get();
		bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		text = new TextView(activity);
		dialog = new AlertDialog.Builder(activity).setView(bar).show();
		apk = new File(new File(Environment.getExternalStorageDirectory(), "Downloads"), "dalrivik.apk");
	}

	@Test
	public void updateDownloadsWithProgressThenInstalls() throws Exception {
		new UpdateApp(activity, dialog).update(bar, text);
		Intent[] started = new Intent[1];
		AppRunner.waitFor(() -> (started[0] = AppRunner.nextStarted()) != null);

		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/Oil.apk")),
				Files.readAllBytes(apk.toPath()));
		assertEquals(100, bar.getProgress());
		assertEquals("100%", text.getText().toString());
		assertFalse(dialog.isShowing());

		// a package downloaded within the last ten minutes goes to the installer at once
		new UpdateApp(activity, dialog).update(bar, text);
		assertEquals(Uri.fromFile(apk), AppRunner.nextStarted().getData());

		// without external storage it goes to the app's folder: the installer may read it, no other app write it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new UpdateApp(activity, dialog).update(bar, text);
		AppRunner.waitFor(() -> AppRunner.nextStarted() != null);
		AppRunner.settle();
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(activity.getDir("apk", 0), "dalrivik.apk").toPath())));
	}

	@Test
	public void cancelStopsAndLeavesNoFile() {
		UpdateApp updateApp = new UpdateApp(activity, dialog);
		// The stub server answers under its class lock: held here, the download waits for its
		// answer, so the cancel comes while the request is in flight, before the file is written.
		synchronized (OilServer.class) {
			updateApp.update(bar, text);
			AppRunner.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().equals("OilServer") && t.getState() == Thread.State.BLOCKED));
			updateApp.cancel();
		}
		AppRunner.waitFor(() -> ShadowLog.getLogsForTag("update").stream().anyMatch(l -> l.msg.equals("onCancelled")));
		assertFalse(apk.exists());
		assertNull(AppRunner.nextStarted());
	}
}
