/*
 * Lists stations near a point passed in by the map screen, or a default coordinate, in a
 * pull-to-refresh list with paging. Every request goes through one shared callback that reads
 * page, lastLat and lastLng when sending. isRefresh and isMore mark which gesture started a
 * request, decide whether results replace or extend the list, and are cleared when the task ends.
 * Loads show the progress dialog until one returns items; after that only the list's own
 * indicators show.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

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

import java.io.IOException;
import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class OilMapList extends BaseListActivity implements XListView.IXListViewListener{
	
	private DalrivikTask nearbyTask;
	private XListView mListView;
	/**
	 * 1-based page to fetch; reset to 1 on refresh, advanced on load-more and stepped back when
	 * that load fails.
	 */
	private int page=1;
	
	private Dialog progressDialog;
	private NearbyAdapter nearbyAdapter;
	
	private boolean isRefresh;
	private boolean isMore;
	/**
	 * Starts false and turns true after the first response with items; from then on the dialog is
	 * skipped and the empty view stays hidden even for an empty response.
	 */
	private boolean firstTask;
	
	private View emptyView;
	
	private double lastLat=31.2010839;
	private double lastLng=121.583509;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oil_map_list);
		
		// Falls back to the field defaults when the caller passed no coordinates.
		lastLat = getIntent().getDoubleExtra("lat", lastLat);
		lastLng = getIntent().getDoubleExtra("lng", lastLng);
		
		progressDialog = DialogUtils.initAZKDialog(this);
		
		mListView =(XListView)getListView();
		emptyView = findViewById(R.id.empty);
		
		// Load-more stays off until a response returns items, so an empty list cannot be paged.
		mListView.setPullLoadEnable(false);
		
		nearbyAdapter = new NearbyAdapter(new ArrayList<OilStation>(),this);
		mListView.setAdapter(nearbyAdapter);
		mListView.setXListViewListener(this);
		
		doTask();
	}
	
	private void doTask(){
		BaseAsyncTask.cancelTask(nearbyTask);
		nearbyTask = new DalrivikTask(this,abstractHttpCallback);
		if(!firstTask)nearbyTask.setDialog(progressDialog);
		nearbyTask.setErrorHandler(true);
		nearbyTask.execute("");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(nearbyTask);
		DialogUtils.closeDialog(progressDialog);
	}
	
	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {
		
		@Override
		public void doSuccess(String returnString){
			AzkHelper.showLog("doSuccess");

			OilStationParser oilStationParser = new OilStationParser();
			try {
				JSONArray jsonArray = new JSONArray(returnString);
				oilStationParser.parse(jsonArray);
				ArrayList<OilStation> arrayList = oilStationParser.getArrayList();
				int dataLen = arrayList.size();
				
				AzkHelper.showLog("dataLen:"+dataLen);
				
				if(isMore){
					nearbyAdapter.addAll(arrayList);
				}else{
					nearbyAdapter.replaceAll(arrayList);
				}
				
				if(firstTask || dataLen>0){
					emptyView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.VISIBLE);
				}
				
				if(!firstTask && dataLen>0){
					firstTask = true;
				}
				
				if (dataLen == 0) {
	    	    	mListView.setPullLoadEnable(false);
	    	    }else{
	    	    	mListView.setPullLoadEnable(true);
	    	    }
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
				doError(200, returnString);
			}
		}
		
		@Override
		public void doError(int statusCode, String returnString) {
			// A failed load-more steps the page back, so the next one asks for the same page.
			if(isMore)page--;
			ErrorHandler.showHttpToast(getActivity(), returnString, statusCode);
		}
		
		@Override
		public void end() {
			super.end();
			reset();
		}
		
		private void reset() {
			onLoad();
		}
		
		@Override
		public Response doHttp(String... params) throws IOException{
			return Http.get(Api.NEARBY)
					.with("per_page", Api.PER_PAGE)
					.with("page", page)
					.with("lat", lastLat)
					.with("lng", lastLng)
					.go();
		}
	};
	
	/**
	 * Stops both list indicators and clears isRefresh and isMore; after this a new refresh or
	 * load-more is accepted.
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
		// Repeated pulls are ignored while a refresh is pending. A load-more in flight is
		// cancelled, so the result replaces the list.
		if(!isRefresh){
			isRefresh = true;
			isMore = false;
			page = 1;
			doTask();
		}
	}

	@Override
	public void onLoadMore() {
		// Further load-more gestures are ignored until the current one ends.
		if(!isMore){
			isMore = true;
			// page is advanced before the request, since doHttp reads it when sending; doError
			// steps it back.
			++page;
			AzkHelper.showLog("page: "+page);
			doTask();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The list position counts header rows, so they are subtracted to get the adapter
			// index, e.g. position 1 with one header gives item 0.
			OilStation oilStation = (OilStation)nearbyAdapter.getItem(position-getListView().getHeaderViewsCount());
			if(oilStation==null){
				AzkHelper.showToast(this, "null");
			}else{
				Intent intent = new Intent(OilMapList.this, OilStationDetail.class);
				intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
				startActivity(intent);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： "+ e);
		}
	}
	
	public void goMap(View v){
		Intent intent = new Intent(OilMapList.this, OilMap.class);
		// CLEAR_TOP with SINGLE_TOP returns to a map screen already in the task and closes this
		// list above it, instead of stacking a second map.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
}
