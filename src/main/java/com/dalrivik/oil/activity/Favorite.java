/*
 * Shows the user's favorite stations in a paged list with pull-to-refresh, and sends the current
 * coordinates with each request. onCreate starts the location client and a timeout. A usable fix,
 * a failed fix or the timeout then calls doTask, which runs a DalrivikTask. The callback's doHttp
 * builds the request from page, lastLat and lastLng, and doSuccess parses the JSON array into the
 * adapter. The isRefresh and isMore flags decide whether a result replaces or extends the list,
 * and end() clears them through onLoad.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalrivik.oil.R;
import com.dalrivik.oil.adapter.NearbyAdapter;
import com.dalrivik.oil.base.BaseListActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.parser.OilStationParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.LatLng;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.IOException;
import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class Favorite extends BaseListActivity implements XListView.IXListViewListener {

	private XListView mListView;
	private View emptyView;

	/**
	 * The page number starts at 1. Each load-more raises it, a failed load-more steps it back, and
	 * a refresh resets it to 1.
	 */
	private int page = 1;

	// 默认坐标
	private double lastLat = 31.2010839;
	/**
	 * doHttp sends these as lat and lng until a location fix replaces them, so a timeout or failed
	 * fix queries around this default point.
	 */
	private double lastLng = 121.583509;

	// 百度地图
	private LocationClient mLocationClient;
	private BDLocationListener myListener;
	private final String BAIDU = "baidu";
	// gps定位超时记时器
	private int gpsTimeout = 15000;
	/**
	 * Runs timeupHandler. Only this same Handler instance can remove it again.
	 */
	private Handler handler = new Handler();

	private Dialog progressDialog;

	/**
	 * These flags stop a second refresh or load-more from starting while one is running; onLoad
	 * clears both.
	 */
	private boolean isRefresh;
	private boolean isMore;

	private NearbyAdapter nearbyAdapter;

	/**
	 * Holds at most one request, because doTask cancels it before creating a replacement.
	 */
	private DalrivikTask nearbyTask;

	// 首次启动填充数据
	private boolean firstTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite_list);

		progressDialog = DialogUtils.initAZKDialog(this);

		// view initialize
		initListviews();

		// gps定位初始化
		mLocationClient = AzkHelper.getApp(getActivity()).mLocationClient;
		myListener = new MyLocationListener();

		startBaiduGps();
		// The timeout is posted after the client starts. If nothing removes it within gpsTimeout
		// ms, timeupHandler loads the list with whatever coordinates are stored.
		handler.postDelayed(timeupHandler, gpsTimeout);

	}

	// 开始gps定位
	private void startBaiduGps() {
		// If the client has already started, it is left alone, so this path never registers the
		// listener a second time.
		if (mLocationClient != null && !mLocationClient.isStarted()) {

			// gps定位
			AzkHelper.showLog(BAIDU, "startBaiduGps");

			mLocationClient.start();

			if (progressDialog != null) {
				progressDialog.show();
			}

			mLocationClient.registerLocationListener(myListener);
		}

	}

	// 关闭gps定位接口
	private void stopBaiduGps() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog(BAIDU, "stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(myListener);
		}
	}

	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {

			// The timeout is skipped while the activity is finishing, so a closing screen starts
			// no request.
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};

	/**
	 * A failed or timed-out fix still loads the list, using the current lastLat and lastLng.
	 */
	private void locateFailedHandler() {

		doTask();
	}

	private void initListviews() {
		mListView = (XListView) getListView();
		emptyView = findViewById(R.id.empty);


		// Pull-to-load stays off until doSuccess sees a full page.
		mListView.setPullLoadEnable(false);
		nearbyAdapter = new NearbyAdapter(
				new ArrayList<OilStation>(), this);
		mListView.setAdapter(nearbyAdapter);

		mListView.setXListViewListener(this);
	}

	/**
	 * Footer button handler that pages like onLoadMore and also shows the progress bar inside the
	 * clicked view. isMore ignores further clicks until onLoad clears it.
	 */
	public void loadMore(View v) {
		if (!isMore) {
			page++;
			isMore = true;

			((ProgressBar) v.findViewById(R.id.more_progressbar))
					.setVisibility(View.VISIBLE);
			doTask();
		}

	}

	private void doTask() {
		// An earlier request is cancelled first. Repeated calls from a location update, the
		// timeout or paging therefore leave a single task in nearbyTask.
		BaseAsyncTask.cancelTask(nearbyTask);
		nearbyTask = new DalrivikTask(this, abstractHttpCallback);

		// The blocking dialog is attached only until the first non-empty result arrives. Later
		// loads rely on the list's own indicators.
		if (!firstTask) {
			nearbyTask.setDialog(progressDialog);
		}
		nearbyTask.setErrorHandler(true);
		nearbyTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("doSuccess");
			OilStationParser nearbyStationParser = new OilStationParser();
			try {

				nearbyStationParser.parse(new JSONArray(returnString));
				ArrayList<OilStation> contentList = nearbyStationParser
						.getArrayList();
				int dataLen = contentList.size();
				AzkHelper.showLog("dataLen:" + dataLen);
				// A load-more appends its page. A refresh or location-driven load replaces the
				// whole list.
				if (isMore) {
					nearbyAdapter.addAll(contentList);
				} else {
					nearbyAdapter.replaceAll(contentList);
				}

				// The empty view can only appear before any data has loaded. Once firstTask is set
				// it stays hidden, even if a later page comes back empty.
				if (!firstTask && dataLen == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}

				if (!firstTask && dataLen > 0) {
					firstTask = true;
				}

				// A page shorter than Api.PER_PAGE is treated as the last one. For example, if
				// PER_PAGE were 10, a page of 10 rows enables pull-to-load, while 7 or 0 rows
				// disable it.
				if (dataLen == 0 || dataLen != Api.PER_PAGE) {
					mListView.setPullLoadEnable(false);
				} else {
					mListView.setPullLoadEnable(true);
				}

			} catch (Exception e) {
				// A parse failure is logged and handled as a failed request; the list keeps its
				// previous contents.
				AzkHelper.showErrorLog(e);
				doError(200, returnString);
			}
		}

		@Override
		public void doError(int statusCode, String returnString) {
			// A failed load-more steps the page back, so the next one asks for the same page.
			if (isMore) {
				page--;
			}
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			// page, lastLat and lastLng are read when doHttp runs, not captured when doTask
			// created the task.
			return Http.get(Api.FAVORITES)
					.with("per_page", Api.PER_PAGE).with("page", page)
					.with("lat", lastLat).with("lng", lastLng).go();
		}

		@Override
		public void end() {
			super.end();
			// reset stops the list's spinners and clears the refresh and load-more flags.
			reset();
		}

		private void reset() {
			onLoad();
		}

	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {

			// List positions count header rows, so the header count is subtracted to get the
			// adapter index.
			OilStation oilDetail = (OilStation) nearbyAdapter
					.getItem(position - getListView().getHeaderViewsCount());
			Intent detailIntent = new Intent(Favorite.this,
					OilStationDetail.class);
			detailIntent.putExtra(OilStationDetail.SERAILNAME, oilDetail);
			startActivity(detailIntent);
		} catch (Exception e) {
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： " + e);
		}

	}

	/**
	 * Returns the list to idle and clears both in-progress flags, so the next refresh or load-more
	 * can start.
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
		// page goes back to 1, and a load-more in flight is cancelled, so the result replaces the
		// list.
		if (!isRefresh) {
			isRefresh = true;
			isMore = false;
			page = 1;
			doTask();
		}
	}

	@Override
	public void onLoadMore() {
		if (!isMore) {
			// 翻页
			isMore = true;
			// The page is raised before the request is made; doError lowers it again if the load
			// fails.
			page++;
			AzkHelper.showLog("page: " + page);
			doTask();
		}
	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			AzkHelper.showLog(BAIDU, "onReceiveLocation");
			if (location != null) {

				// 定位类型为 63 或大于 162 时视为定位失败
				if (location.getLocType() == 63
						|| location.getLocType() > 162) {
					AzkHelper.showToast(getActivity(),
							"定位失败了: " + location.getLocType());

					stopBaiduGps();
					handler.removeCallbacks(timeupHandler);
					locateFailedHandler();
				} else {
					AzkHelper.showLog(
							BAIDU,
							"onReceiveLocation: " + location.getLocType() + ", "
									+ location.getLatitude() + " "
									+ location.getLongitude());

					// Type 65 updates the coordinates and loads at once without removing the
					// timeout. A later fix with an address may load again, and doTask then cancels
					// the earlier request.
					if (location.getLocType() == 65) {
						AzkHelper.showLog(BAIDU, "读取缓存location");
						lastLat = location.getLatitude();
						lastLng = location.getLongitude();

						doTask();
					}

					// A fix without an address string asks the client for another fix. Only a fix
					// with an address removes the timeout and stops the client.
					if (!TextUtils.isEmpty(location.getAddrStr())) {

						AzkHelper.showLog(BAIDU,
								"location.getAddrStr(): "
										+ location.getAddrStr());
						handler.removeCallbacks(timeupHandler);

						LatLng latlng_old = new LatLng(lastLat, lastLng);
						LatLng latlng_new = new LatLng(location.getLatitude(),
								location.getLongitude());
						double distance = LatLng.getDistance(latlng_old,
								latlng_new);
						// Reloads only when the new fix is more than 0.2 away from the stored
						// coordinates as measured by LatLng.getDistance. A fix matching the one
						// already used therefore does not query a second time.
						if (distance > 0.2) {
							AzkHelper.showLog(BAIDU, "跟缓存地址距离相差： "
									+ distance);

							lastLat = location.getLatitude();
							lastLng = location.getLongitude();

							doTask();
						}

						stopBaiduGps();
					} else {
						mLocationClient.requestLocation();
					}
				}

			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop locating, drop the timeout, cancel any request in flight, and close the dialog so
		// nothing outlives the activity.
		stopBaiduGps();
		handler.removeCallbacks(timeupHandler);
		BaseAsyncTask.cancelTask(nearbyTask);
		DialogUtils.closeDialog(progressDialog);
	}
}
