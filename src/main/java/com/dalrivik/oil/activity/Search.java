/*
 * Lets the user type or dictate a station name, takes a location fix, then searches for that name
 * near the stored coordinates and lists the matching stations. Pressing the editor action starts
 * locating. A good fix, a failed fix or the timeout each lead to doSearchTask, which runs the
 * request in a DalrivikTask whose callback parses the JSON into the list adapter. lastLat and
 * lastLng are shared between the location listener and doHttp, so a failed or timed-out fix
 * searches with whatever coordinates were stored before, which is 0 until the first good fix. One
 * progress dialog is shown when locating starts and is handed to the search task, while empty text
 * closes it instead.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import com.baidu.location.LocationClientOption;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Search extends BaseListActivity {
	
	private EditText mResultText;
	
	private NearbyAdapter nearbyAdapter;
	
	private Dialog dialog;
	/**
	 * Created while the activity is constructed, so it posts to the activity's thread; used for
	 * the GPS timeout and for the delayed keyboard.
	 */
	private Handler handler = new Handler();
	
	private LocationClient mLocationClient;
	private BDLocationListener myListener;
	private final String BAIDU = "baidu";
	/**
	 * Written only by a fix with a positive latitude and read by doHttp; values persist across
	 * searches.
	 */
	private double lastLng;
	private double lastLat;
	private View addOilView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);
		
		dialog = DialogUtils.initAZKDialog(this);
		
		mResultText = ((EditText) findViewById(R.id.result));
		addOilView = findViewById(R.id.add_oil);
		
		// Any editor action starts locating. Returning false leaves the default handling in place.
		// While the client is already started, startBaiduGps does nothing, so repeated presses
		// don't queue a second timeout.
		mResultText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent evt) {
				startBaiduGps();
				return false;
			}
		});
		
		TextView addOilTextView = (TextView)findViewById(R.id.add_oil2);
		SpannableStringBuilder addBuilder = new SpannableStringBuilder("我要添加");
		// The span runs from 0 to 4, which covers all four characters of the label.
		addBuilder.setSpan(new UnderlineSpan(), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		addOilTextView.setText(addBuilder);
		
		// The client belongs to the application object, so the options set below apply to that
		// shared instance.
		mLocationClient = AzkHelper.getApp(getActivity()).mLocationClient;
		
		LocationClientOption option = new LocationClientOption();
		option.setProdName(this.getString(R.string.app_name));
		mLocationClient.setLocOption(option);
		myListener = new MyLocationListener();
	}
	
	
	/**
	 * Shows the dialog, starts the client, registers the listener and schedules timeupHandler
	 * after gpsTimeout ms (10000, so 10 s). The isStarted guard keeps one timeout per locating
	 * attempt.
	 */
	private void startBaiduGps() {
		if(mLocationClient != null && !mLocationClient.isStarted()) {
			AzkHelper.showLog(BAIDU, "startBaiduGps");
			
			dialog.show();

			mLocationClient.start();
			mLocationClient.registerLocationListener(myListener);
			handler.postDelayed(timeupHandler, gpsTimeout);
		}
	}
	
	/**
	 * Undoes startBaiduGps and removes the pending timeout, so it can't fire after a fix has
	 * already been handled.
	 */
	private void stopBaiduGps() {
		if(mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog(BAIDU, "stopBaiduGps");
			
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(myListener);
			handler.removeCallbacks(timeupHandler);
		}
	}
	
	/**
	 * Field initializers run at construction, so this value is set before any startBaiduGps call
	 * even though it is declared below it.
	 */
	private int gpsTimeout = 10000;
	
	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {
			// Does nothing once the activity is finishing. Otherwise it searches with the stored
			// coordinates first and then stops the client.
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				
				locateFailedHandler();
				stopBaiduGps();
			}
		}

	};
	
	/**
	 * On a failed fix the search still runs, using the previous lastLat/lastLng.
	 */
	private void locateFailedHandler(){
		doSearchTask();
	}
	

	public void callMSC(View v) {
		RecognizerDialog isrDialog = new RecognizerDialog(this,
				"appid=YOUR_APP_ID");
		isrDialog.setEngine("poi", null, null);
		isrDialog.setListener(recoListener);
		isrDialog.show();
	}

	RecognizerDialogListener recoListener = new RecognizerDialogListener() {
		@Override
		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {

			// Joins every piece of this batch and appends it to the existing text, so dictation
			// adds to what was typed instead of replacing it. The cursor is then moved to the end.
			StringBuilder builder = new StringBuilder();
			for (RecognizerResult recognizerResult : results) {
				builder.append(recognizerResult.text);
			}

			mResultText.append(builder);
			AzkHelper.showLog("RecognizerDialogListener onResults: " + builder.toString());
			
			mResultText.setSelection(mResultText.length());
		}

		/**
		 * 听写结束时返回
		 * 
		 * @param error
		 *            错误信息
		 */
		@Override
		public void onEnd(SpeechError error) {
			AzkHelper.showLog("RecognizerDialogListener onEnd");
			
			// The keyboard is brought back 200 ms after recognition ends.
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					AzkHelper.showImm(mResultText, Search.this);
				}
			}, 200);
		}
	};
	
	class MyLocationListener implements BDLocationListener {
		/**
		 * @param location
		 *            定位结果
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			AzkHelper.showLog(BAIDU, "onReceiveLocation");
			
			if (location != null) {
				// A loc type of 63 or any value above 162 is handled as a failure: the search runs
				// with the old coordinates and locating stops.
				if(location.getLocType() == 63 || location.getLocType() > 162) {
					handler.removeCallbacks(timeupHandler);
					
					locateFailedHandler();
					stopBaiduGps();
				}else{
					// Only a positive latitude counts as a fix. For example, 0.0 triggers
					// requestLocation, and the dialog and the pending timeout stay active, so the
					// timeout still ends the wait if no usable reading arrives.
					if(location.getLatitude() > 0){
						lastLat = location.getLatitude();
						lastLng = location.getLongitude();
						doSearchTask();
						stopBaiduGps();
					}else{
						mLocationClient.requestLocation();
						//保持原来的dialog
					}
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}
	
	private DalrivikTask searchTask;
	
	private void doSearchTask(){
		// The text is read when the search starts, so edits made while locating are included.
		String searchText = mResultText.getText().toString();
		// Empty text sends no request and closes the dialog. A search still running is cancelled
		// before it is replaced, so only the latest result reaches the list.
		if (TextUtils.isEmpty(searchText)) {
			DialogUtils.closeDialog(dialog);
		} else {
			BaseAsyncTask.cancelTask(searchTask);
			
			searchTask = new DalrivikTask(this, searchCallback);
			searchTask.setDialog(dialog);
			searchTask.execute(searchText);
		}
	}

	/**
	 * On the first success the adapter is created and the empty view attached. Later results
	 * replace the adapter's contents. The add-station view is shown when at least one station
	 * comes back (for example 3) and hidden for 0. A parse failure is logged and shown as an HTTP
	 * toast with status 200.
	 */
	private DalrivikTask.AbstractHttpCallback searchCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {

			OilStationParser oilStationParser = new OilStationParser();

			try {
				oilStationParser.parse(new JSONArray(returnString));

				ArrayList<OilStation> arrayList = oilStationParser
						.getArrayList();

				if (nearbyAdapter == null) {
					nearbyAdapter = new NearbyAdapter(arrayList,
							getActivity());
					setListAdapter(nearbyAdapter);

					if (getListView().getEmptyView() == null) {
						View emptyView = findViewById(R.id.empty);
						getListView().setEmptyView(emptyView);
					}
				} else {
					nearbyAdapter.replaceAll(arrayList);
				}
				
				int dataLen = arrayList.size();
				if ((dataLen > 0) && (addOilView.getVisibility() == View.GONE)) {
					addOilView.setVisibility(View.VISIBLE);
				}
				
				if (dataLen == 0) {
					addOilView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
				ErrorHandler.showHttpToast(getActivity(), returnString, 200);
			}
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			// params[0] is the search text passed to execute. The coordinates are the last stored
			// fix, or 0 if there was never one.
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			getHashMap.put("name", params[0]);
			getHashMap.put("lat", lastLat);
			getHashMap.put("lng", lastLng);
			
			return 
					Http
					.get(Api.SEARCH)
					.with(getHashMap)
					.go();
		}
		
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The header count is subtracted to turn a list position into an adapter index. Any
			// failure is logged and the click is ignored.
			OilStation oilStation = (OilStation) nearbyAdapter
					.getItem(position - getListView().getHeaderViewsCount());
			Intent intent = new Intent(this, OilStationDetail.class);
			intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
			startActivity(intent);
		} catch (Exception e) {
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： " + e);
		}

	}
	
	public void goAddOil(View v) {
		Intent intent = new Intent(this, AddOilStation.class);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops locating, closes the dialog and cancels any running search when the screen goes
		// away.
		stopBaiduGps();
		
		DialogUtils.closeDialog(dialog);
		
		BaseAsyncTask.cancelTask(searchTask);
	}
	
}
