/*
 * Form for submitting a new oil station. Name, brand, city, address, price, note and coordinates
 * are posted together once the name is non-empty. The address can be filled from the app's
 * location client: getAddress starts it and arms a 15-second timeout. The listener then fills the
 * address and coordinates, asks again while the address string is empty, or reports failure, and
 * each ending path cancels the timeout and stops the client. Brand and city return from picker
 * activities through onActivityResult. Users who are not logged in choose between uploading as a
 * guest and going to Login first.
 */
package com.dalrivik.oil.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.StringUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.IOException;

public class AddOilStation extends BaseActivity {
	/**
	 * These request codes tell brand and city picker results apart in onActivityResult.
	 */
	public static final int BRAND_REQUEST_CODE = 77;
	public static final int CITY_REQUEST_CODE = 78;

	private Handler handler = new Handler();
	private LocationClient mLocationClient;
	private BDLocationListener myListener;
	private final String BAIDU = "baidu";
	/**
	 * 15 * 1000 = 15000 ms, the delay after which timeupHandler reports a failed lookup.
	 */
	private int gpsTimeout = 15 * 1000;

	private Dialog progressDialog;
	private DalrivikTask dalrivikTask;
	private String name;
	private EditText nameEditText;
	private EditText brandNameEditText;
	private EditText cityEditText;
	private EditText addressEditText;
	private EditText priceEditText;
	private EditText textEditText;

	/**
	 * lat and lng stay null until a fix with an address arrives; doHttp sends them as they are.
	 */
	private String lat;
	private String lng;
	private String city;
	private String address;
	private String text;
	private String price;
	private String brand_name;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_oil_station);
		progressDialog = DialogUtils.initAZKDialog(this);

		nameEditText = (EditText) findViewById(R.id.station_name);

		cityEditText = (EditText) findViewById(R.id.city);

		brandNameEditText = (EditText) findViewById(R.id.brand_name);

		addressEditText = (EditText) findViewById(R.id.station_address);

		priceEditText = (EditText) findViewById(R.id.price);

		textEditText = (EditText) findViewById(R.id.note);

		TextView standardPriceTextView = AzkHelper.getTextView(this, R.id.standard_price);
		// The local base price line is set only when a stored preference value exists; otherwise
		// the view keeps its layout text.
		String standard_price = AzkHelper.getStringPref(getApplicationContext(), "standard_price");
		if (!TextUtils.isEmpty(standard_price)) {
			standardPriceTextView.setText("本地基准:" + standard_price + "元/升");
		}

		mLocationClient = AzkHelper.getApp(getActivity()).mLocationClient;
		// The listener is registered in startBaiduGps and unregistered in stopBaiduGps, so it
		// receives fixes only while a lookup runs.
		myListener = new MyLocationListener();
	}

	public void getAddress(View v) {
		startBaiduGps();
		handler.postDelayed(timeupHandler, gpsTimeout);
	}

	private void startBaiduGps() {
		// The isStarted checks let start and stop be called repeatedly, so stopBaiduGps can run
		// from the listener, the timeout and onDestroy.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			AzkHelper.showLog(BAIDU, "startBaiduGps");
			mLocationClient.start();
			if (progressDialog != null) {
				progressDialog.show();
			}
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
		}
	}

	private void stopBaiduGps() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog(BAIDU, "stopBaiduGps");
			mLocationClient.stop();
			if (progressDialog != null) {
				// hide, unlike dismiss, keeps the dialog for reuse by the upload task; onDestroy
				// closes it.
				progressDialog.hide();
			}
			mLocationClient.unRegisterLocationListener(myListener);
		}
	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			AzkHelper.showLog(BAIDU, "onReceiveLocation");
			if (location == null) {
				return;
			}
			// Fix types of 63 or above 162 are treated as failures: the timeout is cancelled and
			// the failure is reported at once.
			if (location.getLocType() == 63 || location.getLocType() > 162) {
				AzkHelper.showToast(getActivity(), "定位失败了: " + location.getLocType());
				handler.removeCallbacks(timeupHandler);
				locateFailedHandler();
				return;
			}
			String addrString = location.getAddrStr();
			// A fix without an address requests another one and leaves the timeout armed, so
			// repeated empty addresses end at the 15-second limit.
			if (TextUtils.isEmpty(addrString)) {
				mLocationClient.requestLocation();
				return;
			}

			lat = location.getLatitude() + "";
			lng = location.getLongitude() + "";

			AzkHelper.showLog(BAIDU, "location.getAddrStr(): " + addrString);
			handler.removeCallbacks(timeupHandler);
			addressEditText.setText(addrString);
			stopBaiduGps();
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {
			// No failure toast is shown if the screen is already finishing.
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};

	private void locateFailedHandler() {
		AzkHelper.showToast(this, "获取当前地址失败");
		stopBaiduGps();
	}

	public void done(View v) {
		name = nameEditText.getText().toString();
		// An empty name ends the method without any message or request.
		if (!StringUtils.isEmpty(name)) {
			AzkApp azkApp = AzkHelper.getApp(this);
			if (!azkApp.isLogin()) {
				// "Guest upload" posts straight away; "Login" opens Login without submitting and
				// leaves the form filled.
				new AlertDialog.Builder(this).setTitle("注册为正式会员？").setMessage("你目前不是正式会员，成为正式会员可以获得勋章")
						.setPositiveButton("访客上传", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doTask();
							}
						}).setNegativeButton("登陆", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getActivity(), Login.class);
								startActivity(intent);
							}
						}).show();
			} else {
				doTask();
			}
		}
	}

	private void doTask() {
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(this, dalrivikCallback);
		dalrivikTask.setDialog(progressDialog);
		dalrivikTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showToast(getActivity(), "添加成功,等待审核");
			finish();
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			// Every field is reread here, so the request carries the values present when doHttp
			// runs, not when done was tapped.
			name = nameEditText.getText().toString();
			city = cityEditText.getText().toString();

			brand_name = brandNameEditText.getText().toString();
			address = addressEditText.getText().toString();

			price = priceEditText.getText().toString();
			text = textEditText.getText().toString();

			return Http.post(Api.ADD_OIL_STATION).with("name", name).with("city", city).with("brand_name", brand_name).with("address", address)
					.with("price", price).with("text", text).with("lat", lat).with("lng", lng).go();
		}
	};

	public void goBrands(View v) {
		Intent brands = new Intent(this, BrandList.class);
		startActivityForResult(brands, BRAND_REQUEST_CODE);
	}

	public void goChooseCity(View v) {
		Intent cities = new Intent(this, CityList.class);
		startActivityForResult(cities, CITY_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns a result other than OK, so data is read only when the result
		// is OK and the fields stay unchanged otherwise.
		if (resultCode == RESULT_OK) {
			if (requestCode == BRAND_REQUEST_CODE) {
				String brandName = data.getStringExtra("name");
				AzkHelper.showLog("name: " + brandName);
				brandNameEditText.setText(brandName);
			}

			if (requestCode == CITY_REQUEST_CODE) {
				String cityName = data.getStringExtra("city");
				cityEditText.setText(cityName);
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the client and removing the timeout keeps the listener and the runnable from
		// acting on this screen after it is destroyed.
		stopBaiduGps();
		handler.removeCallbacks(timeupHandler);
		DialogUtils.closeDialog(progressDialog);
		BaseAsyncTask.cancelTask(dalrivikTask);
	}
}
