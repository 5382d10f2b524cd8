/*
 * Shows a ranked list of oil stations and opens a detail screen for the tapped one. onCreate
 * installs an empty adapter and starts a fetch. The callback supplies a GET to Api.TOP through
 * doHttp, parses the response text in doSuccess as a JSON array of OilStation objects, and swaps
 * them into the adapter. The task and the progress dialog are held in fields so that a new fetch
 * or onDestroy can cancel the running task and close the dialog.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.adapter.TopAdapter;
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

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class Top extends BaseListActivity {
	/**
	 * Holds only the latest fetch; doTask and onDestroy cancel through this field.
	 */
	private DalrivikTask dalrivikTask;
	private TopAdapter topAdapter;
	private Dialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top);
		progressDialog = DialogUtils.initAZKDialog(this);
		// Starts empty so the list has an adapter before any data arrives; doSuccess later fills
		// it with replaceAll.
		topAdapter = new TopAdapter(new ArrayList<>(), this);
		setListAdapter(topAdapter);
		doTask();

	}

	private void doTask() {
		// Cancelling before reassigning keeps a single fetch running and leaves the field naming
		// the task that onDestroy must stop.
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(this, abstractHttpCallback);
		dalrivikTask.setDialog(progressDialog);
		dalrivikTask.execute("");

	}

	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {

		public void doSuccess(String returnString) {
			OilStationParser oilhelp = new OilStationParser();
			try {
				// The body must be a JSON array; a parse failure lands in the catch below and the
				// list keeps its earlier rows.
				oilhelp.parse(new JSONArray(returnString));
				ArrayList<OilStation> arrayList = oilhelp.getArrayList();
				int dataLen = arrayList.size();
				AzkHelper.showLog("dataLen:" + dataLen);
				// The empty view is attached only once the first response is in, so the empty
				// message does not show while the first load is pending.
				if (getListView().getEmptyView() == null) {
					View emptyView = findViewById(R.id.empty);
					getListView().setEmptyView(emptyView);
				}
				topAdapter.replaceAll(arrayList);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		public void end() {
			super.end();
		};

		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.TOP).with("n", 10).go();
		}

	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The list position counts header rows, so they are subtracted to get the adapter
			// index; with one header, position 3 maps to item 2.
			OilStation currentBean = (OilStation) topAdapter
					.getItem(position - getListView().getHeaderViewsCount());
			Intent intent = new Intent(Top.this, OilStationDetail.class);
			// Passing the station as an object extra requires OilStation to be Serializable or
			// Parcelable.
			intent.putExtra(OilStationDetail.SERAILNAME, currentBean);
			startActivity(intent);
		} catch (Exception e) {
			AzkHelper.showErrorLog("OilStation onListItemClick 错误： " + e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a fetch that is still running when the screen closes, then closes the dialog that
		// the task may be showing.
		BaseAsyncTask.cancelTask(dalrivikTask);
		DialogUtils.closeDialog(progressDialog);
	}


}
