/*
 * Shows a paged list of feedback entries of type Station, with pull-to-refresh and load-more
 * driven through XListView's listener. Refresh resets page to 1 and load-more increments it; both
 * go through doTask, which cancels the previous task before starting one whose doHttp reads the
 * current page. The callback appends when isMore is set and replaces the list otherwise, toggles
 * the empty view, and enables load-more only after a full page. Its end step clears both busy
 * flags through onLoad. The progress dialog is attached only until a load first returns rows.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalrivik.oil.R;
import com.dalrivik.oil.adapter.FeedbackAdapter;
import com.dalrivik.oil.base.BaseListActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.ErrorHandler;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.model.Feedback;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.parser.FeedbackParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class AddOilList extends BaseListActivity implements XListView.IXListViewListener {

	/**
	 * isRefresh and isMore keep a second refresh or load-more from starting while one is pending;
	 * onLoad clears both.
	 */
	private boolean isRefresh;
	private boolean isMore;
	private int page = 1;
	private FeedbackAdapter feedbackAdapter;
	private DalrivikTask feedbackTask;

	/**
	 * Becomes true after the first load that returns rows; until then each request shows the
	 * progress dialog and an empty result shows the empty view.
	 */
	private boolean firstTask;
	private XListView mListView;
	private View emptyView;

	private Dialog progressDialog;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.correct_list);

		progressDialog = DialogUtils.initAZKDialog(this);

		initListviews();
		doTask();
	}

	private void initListviews() {
		mListView = (XListView) getListView();
		emptyView = findViewById(R.id.empty);
		// Load-more starts disabled and is turned on only by a response that fills a whole page.
		mListView.setPullLoadEnable(false);

		feedbackAdapter = new FeedbackAdapter(new ArrayList<Feedback>(), this);
		mListView.setAdapter(feedbackAdapter);
		mListView.setXListViewListener(this);
	}

	/**
	 * isMore blocks repeat taps while a page is loading. page is raised before the request because
	 * doHttp reads it, and doError steps it back when the request fails.
	 */
	public void loadMore(View v) {
		if (!isMore) {
			page++;
			isMore = true;
			((ProgressBar) v.findViewById(R.id.more_progressbar)).setVisibility(View.VISIBLE);
			doTask();
		}
	}

	private void doTask() {
		// Any earlier task is cancelled before the field points at the new one, so onDestroy only
		// needs to cancel the latest.
		BaseAsyncTask.cancelTask(feedbackTask);
		feedbackTask = new DalrivikTask(this, abstractHttpCallback);
		if (!firstTask) {
			feedbackTask.setDialog(progressDialog);
		}
		feedbackTask.setErrorHandler(true);
		feedbackTask.execute("");
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Header rows count toward position, so subtracting them gives the adapter index; with
			// one header, position 1 maps to item 0.
			OilStation oilStation = (OilStation) feedbackAdapter.getItem(position - getListView().getHeaderViewsCount());

			Intent intent = new Intent(this, OilStationDetail.class);
			intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
			startActivity(intent);

		} catch (Exception e) {
			// Any exception while reading the item or starting the detail screen is logged instead
			// of propagating from the click.
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： " + e);
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
		isRefresh = false;
		isMore = false;
	}

	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override public void end() {
			super.end();
			reset();
		}

		private void reset() {
			onLoad();
		}

		@Override public void doSuccess(String returnString) {
			AzkHelper.showLog("doSuccess");

			FeedbackParser feedbackParser = new FeedbackParser();
			try {
				feedbackParser.parse(new JSONArray(returnString));
				ArrayList<Feedback> arrayList = feedbackParser.getArrayList();
				int dataLen = arrayList.size();
				AzkHelper.showLog("dataLen:" + dataLen);

				// isMore, set by loadMore or onLoadMore, decides between append and replace, so a
				// refresh always starts the list over.
				if (isMore) {
					feedbackAdapter.addAll(arrayList);
				} else {
					feedbackAdapter.replaceAll(arrayList);
				}

				// Once firstTask is true, an empty page (for example a load-more past the end)
				// hides the empty view instead of showing it.
				if (!firstTask && dataLen == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}

				if (!firstTask && dataLen > 0) {
					firstTask = true;
				}

				// Only a full page enables load-more.
				if (dataLen != 0 && dataLen == Api.PER_PAGE) {
					mListView.setPullLoadEnable(true);
				} else {
					mListView.setPullLoadEnable(false);
				}

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override public void doError(int statusCode, String returnString) {
			// A failed load-more steps the page back, so the next one asks for it again.
			if (isMore) {
				page--;
			}
			ErrorHandler.showHttpToast(AddOilList.this, returnString, statusCode);
		}

		@Override public Response doHttp(String... params) throws IOException {
			return Http.get(Api.FEEDBACKS).with("type", "Station").with("per_page", Api.PER_PAGE).with("page", page).go();
		}
	};

	public void onRefresh() {
		if (!isRefresh) {
			isRefresh = true;
			// Refresh always asks for page 1, whatever page load-more had reached.
			page = 1;
			doTask();
		}
	}

	public void onLoadMore() {
		if (!isMore) {
			isMore = true;
			// Unlike loadMore, no footer progress bar is shown; if the request fails, doError
			// steps page back.
			page++;
			AzkHelper.showLog("page: " + page);
			doTask();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(feedbackTask);
		// The dialog is closed as well as the task cancelled, since the task may have been showing
		// it.
		DialogUtils.closeDialog(progressDialog);
	}

	@Override public void onBackPressed() {
		// When hosted inside a parent activity, back is handed to the parent instead of closing
		// only this screen.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
