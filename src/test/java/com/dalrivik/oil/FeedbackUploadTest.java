/*
 * Tests price correction with a photo and invoice upload, from the screens a user taps through to
 * the records the stub server keeps. A content provider registered under the media store authority
 * answers camera and gallery requests with one photo, copied into the cache for each test. The
 * shared static state (Media.photo, Media.full and StatusesAPI.lastStatus) is reset in setUp so
 * tests don't see each other's values. signIn and tap are package-visible and also used by
 * FeedbackHistoryTest. Uploaded images are fetched back and expected to be JPEGs 160 pixels wide.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.oil.activity.CorrectOil;
import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.activity.OilStationDetail;
import com.dalrivik.oil.activity.Top;
import com.dalrivik.oil.activity.UploadTicket;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.util.AzkHelper;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.StatusesAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** Price correction with a photo and invoice upload, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackUploadTest {

	/**
	 * The phone's media store: the camera's new image rows and the gallery's picks all resolve to
	 * the photo file the test wrote; when full it refuses new rows.
	 */
	public static class Media extends ContentProvider {
		/**
		 * The path each query returns; setUp points it at the copied photo.
		 */
		static String photo;
		/**
		 * While true, insert throws, so the camera can't get a new image row. setUp clears it.
		 */
		static boolean full;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (full) {
				throw new IllegalStateException("no room for a new image");
			}
			// Each new row gets id 1 under the uri it was inserted into.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever uri is asked, the answer is one row whose DATA column is the photo path.
			// Any media uri, a gallery pick included, therefore resolves to that file.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { photo });
			return cursor;
		}

		/** The media scanner, which the system asks for a file the camera is to write. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Always hands back image row 2, which query resolves to the same photo.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private File photo;
	private String stationId;

	@Before
	public void setUp() throws Exception {
		AppRunner.freshServer();
		// Registering Media under the media store authority sends the app's image inserts and
		// queries to it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// REPLACE_EXISTING overwrites a copy left in the cache by an earlier test.
		photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Files.copy(Paths.get("stubs/server/data/files/station_101.png"), photo.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Media.photo = photo.getPath();
		Media.full = false;
		// Cleared so a test's null check on the status sees only its own posts.
		StatusesAPI.lastStatus = null;
	}

	/** Signs a new member up on the server and keeps the session as Login does. */
	static void signIn(String mobile) throws Exception {
		// Signs up through the app's own HTTP helper, then stores the returned username and
		// password as the session cookie.
		JSONObject account = new JSONObject(Http.post(Api.SIGNUP).with("login_mobile", mobile)
				.with("password", "secret").go().stringBody());
		AzkHelper.getApp(RuntimeEnvironment.getApplication()).setUserCookie(account.getString("username"), "secret");
	}

	/** Taps the text as a user would: the clickable view that holds it. */
	static void tap(Activity activity, String text) {
		// Searches the whole window, so the text can be anywhere on the screen.
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("nothing to tap shows " + text, view);
		assertTrue(view.performClick());
	}

	private static View find(View view, String text) {
		// On a match, climbs through the parents to the first clickable view and returns it. If
		// none is clickable, the search goes on in the other branches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isClickable()) {
					return v;
				}
			}
		}
		// Depth-first in child order, so the first match in layout order wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Top ten → the cheapest station's detail → 纠错. */
	private CorrectOil openCorrectOil() {
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		ListView list = top.getListView();
		// Waits until at least one station row follows the header rows.
		AppRunner.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		// The station id is kept so it can be compared with the station_id the upload sends.
		stationId = ((OilStation) list.getAdapter().getItem(list.getHeaderViewsCount())).getId();
		// Positions count the header rows, so this clicks the first station.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		OilStationDetail detail = AppRunner.openNext();
		tap(detail, "油价不对？我要纠错");
		return AppRunner.openNext();
	}

	/** Picks item 0 (camera) or 1 (gallery) of the photo chooser; the photo comes back. */
	private void takePhoto(Activity activity, int item) {
		// Item 0 must start a capture request and item 1 a pick. Either one is answered with
		// RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(item == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, asked.intent.getAction());
		// A camera result carries no data. A pick carries a media uri that Media.query resolves to
		// the photo path.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
				item == 0 ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	private static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.text)).setText(text);
	}

	/** The width of the image the server received, which must be a JPEG. */
	private static int uploadedJpegWidth(Map<String, Object> sent) throws Exception {
		// Fetches the stored image from the url the server recorded. Its first two bytes must be
		// the JPEG start marker 0xFFD8.
		byte[] image = new URL((String) sent.get("image_url")).openStream().readAllBytes();
		assertEquals("a JPEG", 0xFFD8, (image[0] & 0xFF) << 8 | image[1] & 0xFF);
		return ImageIO.read(new ByteArrayInputStream(image)).getWidth();
	}

	private static Map<String, Object> lastFeedback() {
		List<Map<String, Object>> all = OilServer.feedbacks();
		// The newest record is the last one in the server's list.
		return all.get(all.size() - 1);
	}

	@Test
	public void memberCorrectsPriceWithPhotoAndWeiboSync() throws Exception {
		signIn("13800000014");
		CorrectOil correct = openCorrectOil();
		CheckBox sync = correct.findViewById(R.id.sync_sina);
		// The property is set only for the bind click and cleared in finally so later tests don't
		// see it.
		System.setProperty(Weibo.SETTING, "1014");
		try {
			sync.performClick();
			AppRunner.waitFor(() -> "已成功绑定新浪微博".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty(Weibo.SETTING);
		}
		// Lets pending requests finish so the check sees whether the box stays ticked after
		// binding.
		AppRunner.settle();
		assertTrue("bound and still ticked", sync.isChecked());

		tap(correct, "添加照片");
		takePhoto(correct, 1);
		assertNotNull(((ImageView) correct.findViewById(R.id.thumb)).getDrawable());

		type(correct, "92#实际7.10元");
		tap(correct, "提交");
		AppRunner.waitFor(() -> correct.isFinishing());
		assertEquals("纠错提交成功，感谢你的帮助", ShadowToast.getTextOfLatestToast());
		Map<String, Object> sent = lastFeedback();
		assertEquals("92#实际7.10元", sent.get("text"));
		assertEquals(stationId, sent.get("station_id"));
		assertEquals(OilServer.user("13800000014").get("username"), sent.get("user"));
		// The upload is the re-encoded JPEG, expected to be 160 pixels wide.
		assertEquals(160, uploadedJpegWidth(sent));
		// The Weibo status is expected to carry the same text and the local photo path.
		JSONObject status = new JSONObject(StatusesAPI.lastStatus);
		assertEquals("92#实际7.10元", status.getString("text"));
		assertEquals(photo.getPath(), status.getString("pic"));
	}

	@Test
	public void correctionNeedsTextGuestChoosesAndServiceLineDials() {
		CorrectOil correct = openCorrectOil();
		// With empty text the app shows no dialog and sends nothing.
		tap(correct, "提交");
		AppRunner.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, OilServer.feedbacks().size());

		type(correct, "已关门");
		tap(correct, "提交");
		// A guest gets a dialog. Its negative button starts Login and sends nothing, while the
		// positive button sends the correction with no user.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Login.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
		assertEquals(0, OilServer.feedbacks().size());

		tap(correct, "提交");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> correct.isFinishing());
		Map<String, Object> sent = lastFeedback();
		assertEquals("已关门", sent.get("text"));
		assertNull(sent.get("user"));
		assertNull("no Weibo session, no status", StatusesAPI.lastStatus);

		tap(correct, "拨打客服电话");
		Intent dial = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + correct.getString(R.string.service_phone_number), dial.getDataString());
	}

	@Test
	public void galleryPickAfterCameraFallbackSendsPickedPhoto() throws Exception {
		// With the store full the camera can't get an image row. The camera is cancelled, and the
		// gallery photo must still upload.
		Media.full = true;
		CorrectOil correct = openCorrectOil();
		tap(correct, "添加照片");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(correct).getNextStartedActivityForResult();
		shadowOf(correct).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		tap(correct, "添加照片");
		takePhoto(correct, 1);

		type(correct, "换了新价牌");
		tap(correct, "提交");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> correct.isFinishing());
		assertEquals(160, uploadedJpegWidth(lastFeedback()));
	}

	@Test
	public void invoiceFromCameraUploadsReencodedPhoto() throws Exception {
		signIn("13800000016");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		tap(main, "晒发票");
		takePhoto(main, 0);
		Intent next = AppRunner.nextStarted();
		// The photo path reaches UploadTicket as its PIC extra.
		assertEquals(photo.getPath(), next.getStringExtra(UploadTicket.PIC));
		UploadTicket upload = AppRunner.<UploadTicket>open(next).get();
		assertNotNull(((ImageView) upload.findViewById(R.id.thumb)).getDrawable());

		type(upload, "加油发票");
		tap(upload, "提交");
		AppRunner.waitFor(() -> upload.isFinishing());
		assertEquals("上传发票完成", ShadowToast.getTextOfLatestToast());
		Map<String, Object> sent = lastFeedback();
		assertEquals("Invoice", sent.get("type"));
		assertEquals("加油发票", sent.get("text"));
		assertEquals(OilServer.user("13800000016").get("username"), sent.get("user"));
		assertEquals("the photo, re-encoded", 160, uploadedJpegWidth(sent));

		tap(main, "晒发票");
		takePhoto(main, 1);
		assertEquals(photo.getPath(), AppRunner.nextStarted().getStringExtra(UploadTicket.PIC));

		// a pick that has no file path opens the form without a photo
		tap(main, "晒发票");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://other.app/7")));
		// A uri outside the media authority yields no file path, so PIC is null.
		assertNull(AppRunner.nextStarted().getStringExtra(UploadTicket.PIC));

		// the system recreates the home screen while the camera is open
		tap(main, "晒发票");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		// The result goes to the recreated activity, so the pending capture must survive
		// recreation and still give the photo path.
		shadowOf(home.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(photo.getPath(), AppRunner.nextStarted().getStringExtra(UploadTicket.PIC));
	}
}
