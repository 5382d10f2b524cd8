/*
 * Lists oil stations near the device. onCreate starts a location fix through the shared client and
 * arms a 15-second timeout; whichever finishes first (a usable fix, a failed fix code or the
 * timeout) cancels the other path and runs doTask with the current coordinates. Results are
 * requested page by page: page holds the page to ask for, and isRefresh and isMore mark a
 * pull-refresh or load-more in progress. end() clears both flags through onLoad when each request
 * finishes. doSuccess appends or replaces the adapter contents and enables pull-to-load only after
 * a full page.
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
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.adapter.NearbyAdapter;
import com.dalrivik.oil.base.BaseListActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.ErrorHandler;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.parser.OilStationParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.IOException;
import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONArray;

/**
 * 附近
 *
 */
public class Nearby extends BaseListActivity implements XListView.IXListViewListener {
	
	/**
	 * The same object as getListView(), cast so the pull-refresh and load-more calls are
	 * available.
	 */
	private XListView mListView;
	
	private View emptyView;
	
	private Dialog progressDialog;
	
	/**
	 * One-based page sent to the server; incremented before a load-more request and stepped back
	 * if it fails.
	 */
	private int page = 1;
	
	/**
	 * Guard flags so a second refresh or load-more gesture is ignored until onLoad clears them.
	 */
	private  boolean isRefresh;
	private  boolean isMore;
	

	private NearbyAdapter nearbyAdapter;
	private DalrivikTask nearbyTask;
	
	/**
	 * False until the first load that returns at least one station. While false, requests show the
	 * progress dialog and an empty result shows the empty view.
	 */
	private boolean firstTask;
	
	
	//baidu 
	private LocationClient mLocationClient;
	private BDLocationListener myListener ;
	
	/**
	 * Default coordinates sent when no fix arrives; replaced by the fix on success.
	 */
	private  double lastLat=31.2010839;
	private  double lastLng=121.583509;
	private final String BAIDU="baidu";
	
	/**
	 * Milliseconds before timeupHandler gives up on the location fix.
	 */
	private int gpsTimeout=15000;
	
	private Handler handler=new Handler();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby);
		progressDialog=DialogUtils.initAZKDialog(this);
		
		initListviews();
		
		 // The location client is owned by the application object, so this screen only starts,
		 // stops and registers on it.
		 mLocationClient=AzkHelper.getApp(this.getActivity()).mLocationClient;
		 myListener = new MyLocationListener();
		
		 startBaiduGps();
		 
		 // The timeout is armed after the fix starts; every success or failure path below removes
		 // it so doTask is not run twice.
		 handler.postDelayed(timeupHandler, gpsTimeout);
		
	}
	
	private void startBaiduGps(){
		// 仅在尚未启动时启动
		if(mLocationClient!=null&&!mLocationClient.isStarted()){
			AzkHelper.showLog(BAIDU, "startBaiduGps");
			mLocationClient.start();
			
			if(progressDialog!=null){
				progressDialog.show();
			}
			mLocationClient.registerLocationListener( myListener );    //注册监听函数
		}
	}
	private void stopBaiduGps(){
		// The listener is unregistered together with the stop, so a shared client started again
		// elsewhere does not call this activity.
		if(mLocationClient !=null&&mLocationClient.isStarted()){
			AzkHelper.showLog(BAIDU, "stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener( myListener );
			
		}
	}
	
	 class MyLocationListener implements BDLocationListener {
	
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			AzkHelper.showLog(BAIDU,"onReceiveLocation");
			if(location!=null){
				// Location types below 162 are treated as a usable fix; any other value is handled
				// as a failure.
				if(location.getLocType()<162){
					AzkHelper.showLog(BAIDU,"onReceiveLocation: "
							+location.getLocType()+", "
							+ location.getLatitude() +" "
							+ location.getLongitude());
					
					// A fix without an address asks for another fix; the timeout still runs, so
					// this retry is bounded by gpsTimeout.
					if(TextUtils.isEmpty(location.getAddrStr())){
						mLocationClient.requestLocation();
					}else{
						
						AzkHelper.showLog(BAIDU,"location.getAddrStr(): "+location.getAddrStr());
						
						handler.removeCallbacks(timeupHandler);
						
						 // The coordinates are stored before doTask because doHttp reads lastLat
						 // and lastLng when the request runs.
						 lastLat=location.getLatitude();
						 lastLng=location.getLongitude();
						 doTask();
						 setAddress(location);
						 
						 stopBaiduGps();
					}
					
				}else{
					AzkHelper.showToast(getActivity(), 
							"定位失败了: "+location.getLocType());
					stopBaiduGps();
					
					handler.removeCallbacks(timeupHandler);
					
					locateFailedHandler();
				}
			}
		}
	}
	
	
	private Runnable timeupHandler=new Runnable() {
		
		@Override
		public void run() {
			// Skips the fallback when the activity is already finishing, so no request starts for
			// a closing screen.
			if(!getActivity().isFinishing()){
				AzkHelper.showLog("gps读取超时");
				stopBaiduGps();
				locateFailedHandler();
			}
			
		}
	};
	/**
	 * Loads stations around the last known coordinates (the defaults if no fix ever arrived) and
	 * shows the failure text.
	 */
	private void locateFailedHandler(){
		
		doTask();
		
		setAddress();
	}
	
	private void setAddress(){
		ProgressBar mLoading=(ProgressBar) findViewById(R.id.loading_locate);
		
		TextView mLocate=(TextView) findViewById(R.id.locate);
		mLocate.setText("获取地理位置失败了");
		mLocate.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
	}
	private void setAddress(BDLocation location){
		
		TextView mLocate=(TextView) findViewById(R.id.locate);
		// Shows the address when present, otherwise "latitude, longitude".
		mLocate.setText(location.getAddrStr() != null ?location.getAddrStr(): (location.getLatitude()+ ", " + location.getLongitude()));
		
		
		ProgressBar mLoading=(ProgressBar) findViewById(R.id.loading_locate);
		mLocate.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
	}
	
	private void initListviews() {
		
		mListView = (XListView) getListView();
		
		emptyView=findViewById(R.id.empty);

		// 设置是否上拉载入
		mListView.setPullLoadEnable(false);
		
		nearbyAdapter = new NearbyAdapter(new ArrayList<OilStation>(), this);
		mListView.setAdapter(nearbyAdapter);

		// 使用本类作为上拉下拉事件的监听
		mListView.setXListViewListener(this);
	}

	/**
	 * Click handler for a more button; it does what onLoadMore does and also shows the progress
	 * bar inside the clicked view.
	 */
	public void loadMore(View v) {
		if (!isMore) {
			page++;
			isMore = true;
			ProgressBar mProgressBar = (ProgressBar) v
					.findViewById(R.id.more_progressbar);
			mProgressBar.setVisibility(View.VISIBLE);
			
			doTask();
		}
	}

	
	/**
	 * Cancels any request in flight first, so only the newest page's response reaches doSuccess.
	 */
	private void doTask() {
		BaseAsyncTask.cancelTask(nearbyTask);
		nearbyTask=new DalrivikTask(this, abstractHttpCallback);
		// The progress dialog is attached only until firstTask becomes true; later refreshes and
		// pages rely on the list's own indicators.
		if(!firstTask){
			nearbyTask.setDialog(progressDialog);
		}
		// Turns on the task's error handling, which routes failures to doError below.
		nearbyTask.setErrorHandler(true);
		nearbyTask.execute("");
	}

	
	private DalrivikTask.AbstractHttpCallback abstractHttpCallback=new DalrivikTask.AbstractHttpCallback() {
		
		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("doSuccess");
			OilStationParser oilStationParser=new OilStationParser();
			
			try {	
				
				// The parser fills its list from the array; a malformed body throws and is
				// reported through doError.
				oilStationParser.parse(new JSONArray(returnString));
				ArrayList<OilStation> oilArrayList=oilStationParser.getArrayList();
				
				int dataLen=oilArrayList.size();
				
				AzkHelper.showLog("dataLen:"+dataLen);
				//如果是加载更多则使用addAll，否则使用replaceAll
				if(isMore){
					nearbyAdapter.addAll(oilArrayList);
				}else{
					nearbyAdapter.replaceAll(oilArrayList);
				}
				
				if((!firstTask)&&dataLen==0){
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
				
				if((!firstTask)&&dataLen>0){
					firstTask=true;
				}
				
				
				// 更新上拉加载更多的状态
				if(dataLen==0||dataLen!=Api.PER_PAGE){
					mListView.setPullLoadEnable(false);
				}else{
					mListView.setPullLoadEnable(true);
				}
				
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
				// A response that cannot be parsed is reported like an HTTP error, with status 200
				// and the raw body.
				doError(200, returnString);
			}
		}

		@Override
		public void doError(int statusCode, String returnString) {
			// A failed load-more steps the page back, so the next one asks for the same page.
			if(isMore){
				page--;
			}
			ErrorHandler.showHttpToast(getActivity(), returnString, statusCode);
		}

		@Override
		public Response doHttp(String... args) throws IOException {
			// Sends the current page and coordinates; page, lastLat and lastLng must be set before
			// doTask.
			return Http.get(Api.NEARBY)
					.with("per_page",Api.PER_PAGE)
					.with("page",page)
					.with("lat",lastLat)
					.with("lng",lastLng)
					.go();
		}

		@Override
		public void end() {
			super.end();
			// Runs after success and error alike, so the refresh and load-more flags are always
			// cleared for the next gesture.
			reset();
		}
		
		private void reset(){
			onLoad();
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		try {
			// 考虑到有header的情况
			OilStation oilStation = (OilStation) nearbyAdapter.getItem(position
					- getListView().getHeaderViewsCount());
			Intent intent = new Intent(this, OilStationDetail.class);
			intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
			startActivity(intent);
		} catch (Exception e) {
			// Any failure here, such as a tap on a header row, is logged and the click does
			// nothing.
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： "+ e);
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");

		// Clearing both flags here is what re-enables the refresh and load-more gestures.
		isRefresh = false;
		isMore = false;
	}

	// 每次下拉刷新
	@Override
	public void onRefresh() {
		// Refresh restarts at page 1 and cancels a load-more in flight, so the result replaces the
		// list.
		if (!isRefresh) {
			isRefresh = true;
			isMore = false;
			page = 1;
			
			doTask();
		}
	}

	// 每次上拉加载更多
	@Override
	public void onLoadMore() {
		// The page is advanced before the request, and doError undoes it if the request fails.
		if (!isMore) {
			isMore = true;
			page++;
			AzkHelper.showLog("page: "+page);
			doTask();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared location client and removes the pending timeout, so neither calls into
		// this activity after it is destroyed.
		stopBaiduGps();
		handler.removeCallbacks(timeupHandler);
		BaseAsyncTask.cancelTask(nearbyTask);
		
		DialogUtils.closeDialog(progressDialog);
	}
	

	
}
