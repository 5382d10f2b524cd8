/*
 * Fetches a JSON array of brands from Api.BRANDS and inflates one brand_item row per object into
 * the brand_list container, showing and tagging each row with its name. goAddOilStation receives a
 * clicked row, returns its tag to the caller as the "name" extra with RESULT_OK, and closes the
 * screen. One progress dialog and one task are kept so onDestroy can close and cancel them.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandList extends BaseActivity {

	private Dialog progressDialog;
	private DalrivikTask dalrivikTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_list);
		progressDialog = DialogUtils.initAZKDialog(this);
		doTask();
	}

	public void goAddOilStation(View v) {
		Intent data = new Intent();
		// Appending "" turns the tag into a String, and a view with no tag yields the text "null".
		data.putExtra("name", v.getTag() + "");
		setResult(RESULT_OK, data);
		finish();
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
			try {
				final JSONArray jsonArray = new JSONArray(returnString);
				final ViewGroup wrapGroup = (ViewGroup) findViewById(R.id.brand_list);
				// Rows are added as each object is read; if one lacks name, getString throws, the
				// loop stops, and the rows already added remain.
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject dataObject = jsonArray.getJSONObject(i);
					View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.brand_item, null);
					TextView nameTextView = AzkHelper.getTextView(itemView, R.id.station_name);
					String brandName = dataObject.getString("name");
					nameTextView.setText(brandName);
					itemView.setTag(brandName);
					wrapGroup.addView(itemView);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.BRANDS).go();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
		BaseAsyncTask.cancelTask(dalrivikTask);
	}
}
