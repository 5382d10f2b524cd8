/*
 * Drives the "my feedback" history tabs and the app feedback form against the stub server. Each
 * test starts a fresh server and signs a member up. It then posts feedback straight over the app's
 * HTTP client with send, so the server holds known records before any screen opens. Tab screens
 * are opened by hand from the tab specs and read through the list adapter, unwrapped from the
 * header/footer wrapper. The last test checks the contact map and the submitted form for the user,
 * phone and device details.
 */
package com.dalrivik.oil;

import static com.dalrivik.oil.FeedbackUploadTest.signIn;
import static com.dalrivik.oil.FeedbackUploadTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrivik.oil.activity.Feedback;
import com.dalrivik.oil.activity.FeedbackTabhost;
import com.dalrivik.oil.activity.Mine;
import com.dalrivik.oil.activity.More;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.util.AzkHelper;
import com.umeng.fb.UMFeedbackService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** My feedback history, and app feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackHistoryTest {

	/**
	 * A fresh server for each test keeps one test's feedback out of another test's lists and
	 * counts.
	 */
	@Before
	public void setUp() {
		AppRunner.freshServer();
	}

	/** Sends feedback as the signed-in user, as CorrectOil, AddOilStation and UploadTicket do. */
	private static void send(String url, String text, File image) throws Exception {
		// Each kind of feedback gets the same fields here. The text goes in as both "text" and
		// "name", and the station id is always 101.
		MultipartEntity form = new MultipartEntity();
		form.addPart("text", new StringBody(text, StandardCharsets.UTF_8));
		form.addPart("name", new StringBody(text, StandardCharsets.UTF_8));
		form.addPart("station_id", new StringBody("101"));
		// Only a non-null image adds a file part, so the new-station and invoice records in the
		// first test carry no photo.
		if (image != null) {
			form.addPart("image", new FileBody(image, "image/png"));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(form);
		// Consuming the entity frees the shared client's connection for the next send. The
		// response body is not checked.
		EntityUtils.consume(Http.getHttpClient().execute(post).getEntity());
	}

	/**
	 * A tab's screen, opened from its intent as the tab host would (Robolectric's TabHost keeps the
	 * tabs but starts no screens), once its first page has arrived.
	 */
	private static Activity tab(FeedbackTabhost tabs, String tag, String label) {
		// The tag finds the spec. The indicator's title must equal the label before the spec's
		// content intent is opened as a screen.
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		assertEquals(label, text(shadowOf(spec).getIndicatorAsView(), R.id.title));
		Activity screen = AppRunner.open(shadowOf(spec).getContentAsIntent()).get();
		// Waits for the first page of rows, so callers can read row 0 straight away.
		AppRunner.waitFor(() -> rows(list(screen)).getCount() > 0);
		return screen;
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(android.R.id.list);
	}

	private static ListAdapter rows(ListView list) {
		// Unwrapping drops the header and footer views, so counts and items refer to feedback rows
		// only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// A hidden field gives null, which lets a test assert that a row shows no reply.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static int icon(View row) {
		// Status icons are told apart by the resource id their drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void historyListsEachKindWithStatusReplyAndPhoto() throws Exception {
		signIn("13800000023");
		File photo = new File("stubs/server/data/files/station_101.png");
		send(Api.CORRECT_OIL, "现价7.50", photo);
		send(Api.ADD_OIL_STATION, "新开的站", null);
		send(Api.UPDATE_TICKET, "发票一张", null);
		// Given the order of the sends, review "1" marks the correction accepted with a reply, and
		// review "2" marks the new-station report not accepted with an empty reply. The invoice
		// stays unreviewed and should show as processing.
		OilServer.review("1", "已采纳", "谢谢，价格已更新");
		OilServer.review("2", "未采纳", "");

		// History is opened the way a user reaches it, from the Mine screen, and the screen it
		// starts is taken as the tab host.
		Mine mine = Robolectric.buildActivity(Mine.class).setup().get();
		tap(mine, "我的反馈");
		FeedbackTabhost tabs = AppRunner.openNext();

		ListView list = list(tab(tabs, "correct", "纠错"));
		View row = rows(list).getView(0, null, list);
		assertEquals("现价7.50", text(row, R.id.station_name));
		assertEquals("已采纳", text(row, R.id.status));
		assertEquals(R.drawable.ic_accepted, icon(row));
		assertEquals("谢谢，价格已更新", text(row, R.id.reply));
		ImageView image = row.findViewById(R.id.image);
		// The photo arrives in the background, so the test waits for a drawable before it checks
		// visibility.
		AppRunner.waitFor(() -> image.getDrawable() != null);
		assertEquals(View.VISIBLE, image.getVisibility());

		list = list(tab(tabs, "add_oil", "添加油站"));
		row = rows(list).getView(0, null, list);
		assertEquals("新开的站", text(row, R.id.station_name));
		assertEquals(R.drawable.ic_not_accepted, icon(row));
		// An empty reply leaves the reply field hidden.
		assertNull("no reply", text(row, R.id.reply));
		assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());

		list = list(tab(tabs, "ticket", "发票"));
		row = rows(list).getView(0, null, list);
		assertEquals("发票一张", text(row, R.id.station_name));
		assertEquals("处理中", text(row, R.id.status));
		assertEquals(R.drawable.ic_processing, icon(row));
		// Each tab lists only its own kind, so the invoice tab holds just the one record.
		assertEquals(1, rows(list).getCount());
	}

	@Test
	public void loadMoreAppendsNextPageAndPullRefreshReloadsFirst() throws Exception {
		signIn("13800000024");
		// One more than a page: the first load shows PER_PAGE rows and leaves exactly one for
		// load-more.
		for (int i = 1; i <= Api.PER_PAGE + 1; i++) {
			send(Api.UPDATE_TICKET, "发票" + i, null);
		}
		FeedbackTabhost tabs = Robolectric.buildActivity(FeedbackTabhost.class).setup().get();
		Activity tickets = tab(tabs, "ticket", "发票");
		ListView list = list(tickets);
		assertEquals(Api.PER_PAGE, rows(list).getCount());

		// The last list position is the footer, and its first child carries the load-more label.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals("查看更多", ((TextView) ((ViewGroup) footer).getChildAt(0)).getText().toString());
		// A load-more that fails is asked for again by the next one.
		OilServer.stop();
		assertTrue(footer.performClick());
		AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		OilServer.start();
		assertTrue(footer.performClick());
		AppRunner.waitFor(() -> rows(list).getCount() == Api.PER_PAGE + 1);
		// Rows come newest first, so the oldest invoice, 发票1, is the one left for the second page.
		assertEquals("发票1", ((com.dalrivik.oil.model.Feedback) rows(list).getItem(Api.PER_PAGE)).getText());

		send(Api.UPDATE_TICKET, "最新发票", null);
		long now = SystemClock.uptimeMillis();
		// A downward drag from y 10 to y 400 over 200 ms is a pull to refresh. The reload keeps
		// only the first page, so the count drops back to PER_PAGE with the new invoice on top.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 400, 0));
		AppRunner.waitFor(() -> rows(list).getCount() == Api.PER_PAGE);
		assertEquals("最新发票", ((com.dalrivik.oil.model.Feedback) rows(list).getItem(0)).getText());
	}

	@Test
	public void appFeedbackGetsContactsAndFormPostsTextWithDetails() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		signIn("13800000029");
		// The stored mobile is what the form later sends as "mobile". The SIM line number,
		// readable once the permissions are granted, is expected as the contact phone.
		AzkHelper.getApp(app).setMobile("13800000029");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13900000029");
		String username = (String) OilServer.user("13800000029").get("username");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(main, "更多");
		More more = AppRunner.openNext();
		tap(more, "意见反馈");
		// Opening app feedback from More is expected to fill the contact map with the server
		// username and the SIM number.
		assertEquals(username, UMFeedbackService.getContactMap().get("name"));
		assertEquals("13900000029", UMFeedbackService.getContactMap().get("phone"));

		// The form is built directly rather than from a started intent.
		Feedback form = Robolectric.buildActivity(Feedback.class).setup().get();
		tap(form, "提交");
		// Empty text is refused before sending: a toast appears and the server records nothing.
		AppRunner.settle();
		assertEquals("还没有填写您的反馈意见", ShadowToast.getTextOfLatestToast());
		assertEquals(0, OilServer.appFeedbacks().size());

		((EditText) form.findViewById(R.id.text)).setText("希望增加杭州的油站");
		tap(form, "提交");
		// A successful post finishes the form, and the server's record carries the text, mobile,
		// user, OS and app version.
		AppRunner.waitFor(() -> form.isFinishing());
		assertEquals("我们已收到您的反馈，感谢您对我们的支持！", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = OilServer.appFeedbacks().get(0);
		assertEquals("希望增加杭州的油站", sent.get("content"));
		assertEquals("13800000029", sent.get("mobile"));
		assertEquals(username, sent.get("user"));
		assertEquals("android", sent.get("os_name"));
		assertEquals(Build.VERSION.RELEASE, sent.get("os_version"));
		assertEquals(AzkHelper.getApplicationVersionString(app), sent.get("app_version"));
	}
}
