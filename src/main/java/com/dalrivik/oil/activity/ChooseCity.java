/*
 * Posts the city stored in a tapped view's tag to Api.UPDATE_CITY. On success it saves the city as
 * the "city" preference and as the app's tag, then returns to MainActivity.
 * FLAG_ACTIVITY_CLEAR_TOP together with SINGLE_TOP removes the screens above an existing
 * MainActivity and hands it the intent, and the city_changed extra set to true reports the change.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrivik.oil.MainActivity;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

import java.io.IOException;

public class ChooseCity extends BaseActivity {

	private Dialog rabbitDialog;
	private DalrivikTask updateCityTask;

	public static final String city_changed = "city_changed";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_city);
		rabbitDialog = DialogUtils.initAZKDialog(this);
	}

	public void updateCity(View v) {
		BaseAsyncTask.cancelTask(updateCityTask);
		updateCityTask = new DalrivikTask(this, updateCityCallback);
		updateCityTask.setDialog(rabbitDialog);
		// The tag becomes params[0]; a view without a tag throws here before any request starts.
		updateCityTask.execute(v.getTag().toString());
	}

	private DalrivikTask.AbstractHttpCallback updateCityCallback = new DalrivikTask.AbstractHttpCallback() {

		// Written in doHttp and read in doSuccess; because one callback instance serves every
		// task, it holds the city of the latest request.
		private String city;

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.setStringPref(getApplicationContext(), "city", city);
			AzkHelper.getApp(getActivity()).setTag(city);

			goMain();
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			city = params[0];
			return Http.post(Api.UPDATE_CITY).with("city", city).go();
		}
	};

	private void goMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(city_changed, true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		BaseAsyncTask.cancelTask(updateCityTask);
		DialogUtils.closeDialog(rabbitDialog);
		super.onDestroy();
	}
}
