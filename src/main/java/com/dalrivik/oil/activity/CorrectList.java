/*
 * Shows feedback of type "Price" from Api.FEEDBACKS in a paged XListView with pull-to-refresh and
 * load-more. onRefresh resets page to 1, while onLoadMore and loadMore advance it, and each path
 * calls doTask to ask for that page with Api.PER_PAGE rows. isRefresh and isMore block a second
 * request of the same kind until end calls onLoad to clear them, and isMore also tells doSuccess
 * to append rows instead of replacing them. firstTask stays false until a non-empty page arrives;
 * until then each request shows the progress dialog and an empty result shows the empty view.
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

public class CorrectList extends BaseListActivity implements XListView.IXListViewListener {

	private DalrivikTask feedbackTask;
	private FeedbackAdapter feedbackAdapter;

	private Dialog progressDialog;

	private View emptyView;
	private XListView mListView;

	private boolean isRefresh;
	private boolean isMore;
	private int page = 1;
	private boolean firstTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.correct_list);

		progressDialog = DialogUtils.initAZKDialog(this);
		initListviews();
		doTask();
	}

	private void initListviews() {

		mListView = (XListView) getListView();
		emptyView = findViewById(R.id.empty);
		// Load-more stays off until a full page has arrived.
		mListView.setPullLoadEnable(false);
		feedbackAdapter = new FeedbackAdapter(new ArrayList<Feedback>(), this);
		mListView.setAdapter(feedbackAdapter);
		mListView.setXListViewListener(this);
	}

	/**
	 * Does the same as onLoadMore for a clicked view containing more_progressbar, and also makes
	 * that progress bar visible.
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
		BaseAsyncTask.cancelTask(feedbackTask);
		feedbackTask = new DalrivikTask(this, abstractHttpCallback);
		if (!firstTask) {
			feedbackTask.setDialog(progressDialog);
		}
		feedbackTask.setErrorHandler(true);
		feedbackTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("doSuccess");
			FeedbackParser feedbackParser = new FeedbackParser();
			try {
				feedbackParser.parse(new JSONArray(returnString));
				final ArrayList<Feedback> arrayList = feedbackParser.getArrayList();
				final int dataLen = arrayList.size();
				AzkHelper.showLog("dataLen:" + dataLen);
				if (isMore) {
					feedbackAdapter.addAll(arrayList);
				} else {
					feedbackAdapter.replaceAll(arrayList);
				}

				// Once a non-empty page has been seen, a later empty result, such as a refresh
				// that returns nothing, no longer shows the empty view.
				if (!firstTask && dataLen == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}

				if (!firstTask && dataLen > 0) {
					firstTask = true;
				}

				// Only a full page suggests more may follow: with a PER_PAGE of 10, ten rows
				// enable load-more and seven disable it.
				if (dataLen != 0 && dataLen == Api.PER_PAGE) {
					mListView.setPullLoadEnable(true);
				} else {
					mListView.setPullLoadEnable(false);
				}

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public void doError(int statusCode, String returnString) {
			// A failed load-more steps the page back, so the next one asks for it again.
			if (isMore) {
				page--;
			}
			ErrorHandler.showHttpToast(CorrectList.this, returnString, statusCode);
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.FEEDBACKS).with("type", "Price").with("per_page", Api.PER_PAGE)
					.with("page", page).go();
		}

		// Clearing the flags here is what reopens onRefresh and onLoadMore; without it both guards
		// would block every later request.
		@Override
		public void end() {
			super.end();
			reset();
		}

		private void reset() {
			onLoad();
		}

	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Positions include the list's header views, so these are subtracted; with one header,
			// position 1 maps to adapter item 0. Any failure here is only logged.
			final OilStation oilStation = (OilStation) feedbackAdapter.getItem(position - getListView().getHeaderViewsCount());
			Intent intent = new Intent(this, OilStationDetail.class);
			intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
			startActivity(intent);
		} catch (Exception e) {
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： " + e);
		}
	}

	/**
	 * Stops both the refresh and the load-more indicators and clears both guard flags, whichever
	 * one started the request.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
		isRefresh = false;
		isMore = false;
	}

	@Override
	public void onRefresh() {
		if (!isRefresh) {
			isRefresh = true;
			page = 1;
			doTask();
		}
	}

	@Override
	public void onLoadMore() {
		if (!isMore) {
			isMore = true;
			page++;
			AzkHelper.showLog("page: " + page);
			doTask();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(feedbackTask);
		DialogUtils.closeDialog(progressDialog);
	}

	@Override
	public void onBackPressed() {
		// When this activity is embedded in a parent activity, the back press goes to the parent
		// so that it handles navigation.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
