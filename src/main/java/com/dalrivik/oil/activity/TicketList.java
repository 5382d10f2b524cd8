/*
 * Shows a paged list of feedback entries of type Invoice, with pull to refresh and load more.
 * onRefresh, onLoadMore and loadMore adjust page and the flags, then doTask cancels any running
 * request and starts a new one. Its callback replaces or appends rows, toggles the empty view, and
 * enables load more only when a full page comes back. end calls onLoad, which stops the list
 * animations and clears both flags so the next gesture is accepted. The progress dialog is used
 * only until the first non-empty result.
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

public class TicketList extends BaseListActivity implements
		XListView.IXListViewListener {

	/**
	 * Pages are 1-based. Refresh resets to 1, and load more increments before the request and
	 * steps back when it fails.
	 */
	private int page = 1;

	private FeedbackAdapter feedbackAdapter;// 适配器
	private XListView mListView;
	private View emptyView;
	private DalrivikTask feedbackTask;
	private Dialog progressDialog;

	/**
	 * isMore and isRefresh block a second request of the same kind until onLoad clears them.
	 */
	private boolean isMore;// 是否上拉加载更多
	private boolean isRefresh;// 是否下拉刷新
	
	/**
	 * False until a page with data arrives. While it is false, doTask shows the dialog and an
	 * empty result shows the empty view. Once it is true, neither happens again.
	 */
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
		mListView = ((XListView) getListView());
		emptyView = findViewById(R.id.empty);

		// Load more stays off until a full page has arrived.
		mListView.setPullLoadEnable(false);

		feedbackAdapter = new FeedbackAdapter(
				new ArrayList<Feedback>(), this);
		mListView.setAdapter(feedbackAdapter);
		mListView.setXListViewListener(this);
	}

	/**
	 * Does what onLoadMore does, and also shows the progress bar inside the clicked view.
	 */
	public void loadMore(View v) {
		if (!isMore) {
			
			page++;
			isMore = true;
			
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.more_progressbar);
			progressBar.setVisibility(View.VISIBLE);

			doTask();
		}

	}

	private void doTask() {
		// Cancelling the previous task keeps one request in flight, so a refresh and a load more
		// can't both write to the adapter.
		BaseAsyncTask.cancelTask(feedbackTask);
		
		feedbackTask = new DalrivikTask(this, abstractHttpCallback);
		
		if(!firstTask){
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

				ArrayList<Feedback> arrayList = feedbackParser.getArrayList();

				int dataLen = arrayList.size();
				
				AzkHelper.showLog("dataLen:" + dataLen);
				
				// Load more appends the new rows; a refresh or the first load replaces the list.
				if (isMore) {
					feedbackAdapter.addAll(arrayList);
				} else {
					feedbackAdapter.replaceAll(arrayList);
				}
				
				// After the first non-empty page the empty view stays hidden, even when a later
				// refresh returns nothing.
				if(!firstTask && dataLen == 0){
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
				
				if(!firstTask && dataLen > 0){
					firstTask = true;
				}

				// A page shorter than Api.PER_PAGE is treated as the last one. For example, with
				// 10 per page, 10 rows enable load more and 7 or 0 disable it.
				if (dataLen == 0 || dataLen != Api.PER_PAGE) {
					mListView.setPullLoadEnable(false);
				} else {
					mListView.setPullLoadEnable(true);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public void doError(int statusCode, String returnString) {
			// A failed load more steps the page back, so the next one asks for it again.
			if (isMore) {
				page--;
			}
			ErrorHandler.showHttpToast(TicketList.this, returnString, statusCode);
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			// The page number is read when the request is built, so it reflects the increment or
			// reset done just before doTask.
			return Http.get(Api.FEEDBACKS)
					.with("type", "Invoice")
					.with("per_page", Api.PER_PAGE)
					.with("page", page)
					.go();
		}

		@Override
		public void end() {
			super.end();

			// Runs for success and error alike, so the list animations always stop and the flags
			// are cleared.
			reset();
		}

		private void reset() {
			TicketList.this.onLoad();
		}

	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			OilStation oilStation = (OilStation) feedbackAdapter.getItem(position - getListView().getHeaderViewsCount());
			Intent intent = new Intent(this, OilStationDetail.class);
			intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
			startActivity(intent);
		} catch (Exception e) {
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： " + e);
		}

	}

	/**
	 * Stops both list animations, stamps the refresh time and clears both flags so the next
	 * refresh or load more is accepted.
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
		// A refresh sets page back to 1. With isMore false, the callback then replaces the list
		// instead of appending.
		if (!isRefresh) {
			isRefresh = true;

			page = 1;

			doTask();

		}
	}

	@Override
	public void onLoadMore() {
		// page is incremented before the request. doError steps it back if the request fails.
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
		// 优化ActivityGroup模式的返回按钮操作
		if(getParent() != null){
			getParent().onBackPressed();
		}else{
			super.onBackPressed();
		}
	}
}
