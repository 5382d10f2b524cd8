/*
 * Loads a JSON array of recommended apps from Api.SOFTWARE_RECOMMEND, turns each object into a
 * string map, and shows the maps in a grid through the inner AppAdapter. The activity and the
 * adapter share one ArrayList: doSuccess appends rows to it and then asks the adapter to redraw.
 * Tapping a cell opens a dialog showing the row's desc, or a default message. The dialog's
 * positive button passes the row's url to whatever handles ACTION_VIEW. onDestroy closes the
 * progress dialog and cancels the request.
 */
package com.dalrivik.oil.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppList extends BaseActivity {

	private Dialog progressDialog;
	private DalrivikTask dalrivikTask;
	private GridView gridView;
	private ArrayList<HashMap<String, String>> dataList;
	private AppAdapter appAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list);

		progressDialog = DialogUtils.initAZKDialog(this);

		// The request starts before dataList and appAdapter are assigned further down, and
		// doSuccess uses both, so they must be set by the time the result is delivered.
		doTask();

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The grid position indexes the adapter's list directly, and any exception
					// while building the dialog is only logged.
					HashMap<String, String> itemHashMap = appAdapter.getItem(position);
					final String url = itemHashMap.get("url");
					String desc = itemHashMap.get("desc");
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					if (TextUtils.isEmpty(desc)) {
						desc = "马上下载此应用";
					}
					builder.setMessage(desc).setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							AzkHelper.showLog("url: " + url);
							startActivity(downloadIntent);
						}
					}).setNegativeButton("取消", null).show();
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
				}
			}
		});
		dataList = new ArrayList<HashMap<String, String>>();
		appAdapter = new AppAdapter(dataList);
		gridView.setAdapter(appAdapter);
	}

	private void doTask() {
		// Cancels whatever task dalrivikTask still holds before replacing it, so only the newest
		// request for this screen is tracked and cancelled in onDestroy.
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(this, abstractHttpCallback);
		dalrivikTask.setDialog(progressDialog);
		dalrivikTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			try {
				final JSONArray jsonArray = new JSONArray(returnString);
				final int len = jsonArray.length();
				AzkHelper.showLog("len: " + len);
				// "image_thumb", "text" and "url" are required. getString throws on a missing key,
				// which ends the loop, and rows added before it stay in dataList and are shown.
				for (int i = 0; i < len; i++) {
					final JSONObject dataObject = jsonArray.getJSONObject(i);
					String imageUrl = dataObject.getString("image_thumb");
					String text = dataObject.getString("text");
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("image_thumb", imageUrl);
					hashMap.put("text", text);
					hashMap.put("url", dataObject.getString("url"));
					// isNull is true both for a missing key and for a JSON null, so such rows
					// carry no desc and a tap on them shows the default download message.
					if (!dataObject.isNull("desc")) {
						hashMap.put("desc", dataObject.getString("desc"));
					}
					dataList.add(hashMap);
				}
				// dataList is the same list the adapter already holds, so this mainly triggers
				// notifyDataSetChanged; with three objects in the response, the grid then reports
				// getCount() == 3.
				appAdapter.replaceAll(dataList);
			} catch (Exception e) {
				// replaceAll is skipped when parsing throws, so this call is what makes the rows
				// added before the failure appear.
				appAdapter.notifyDataSetChanged();
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public void end() {
			super.end();
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.SOFTWARE_RECOMMEND).with("v", "app_recomend_android").go();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
		BaseAsyncTask.cancelTask(dalrivikTask);
	}

	class AppAdapter extends BaseAdapter {

		/**
		 * Starts as the activity's dataList itself, not a copy, and replaceAll can point it at
		 * another list.
		 */
		private ArrayList<HashMap<String, String>> dataList;
		private ImageLoader imageLoader;

		public AppAdapter(ArrayList<HashMap<String, String>> dataList) {
			this.dataList = dataList;
			imageLoader = new ImageLoader(getActivity());
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public HashMap<String, String> getItem(int position) {
			return dataList.get(position);
		}

		public void replaceAll(ArrayList<HashMap<String, String>> data) {
			this.dataList = data;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A null convertView means no recycled cell is available, so a new one is inflated;
			// otherwise the old cell's views are reused and refilled.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.app_list_item, null);
			}

			final ImageView imageView = (ImageView) convertView.findViewById(R.id.app_icon);
			final TextView descTextView = (TextView) convertView.findViewById(R.id.app_text);

			HashMap<String, String> itemHashMap = getItem(position);

			if (itemHashMap.containsKey("image_thumb") && !TextUtils.isEmpty(itemHashMap.get("image_thumb"))) {
				imageLoader.DisplayImage(itemHashMap.get("image_thumb"), imageView);
			} else {
				// Clearing the drawable stops a recycled cell from showing the previous app's icon
				// when this row has no thumbnail.
				imageView.setImageDrawable(null);
			}

			if (itemHashMap.containsKey("text")) {
				descTextView.setText(itemHashMap.get("text"));
			}

			return convertView;
		}

	}

}
