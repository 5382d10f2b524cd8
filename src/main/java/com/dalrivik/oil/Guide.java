/*
 * Shows three guide images in a Gallery, and only the last page shows the button that calls go. go
 * sets the guide preference so LaunchActivity skips this screen later, opens ChooseCity and
 * finishes. The progress dialog made in onCreate is closed in onDestroy.
 */
package com.dalrivik.oil;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalrivik.oil.activity.ChooseCity;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

public class Guide extends BaseActivity {

	private Gallery oneByOneGallery;
	/**
	 * The array order is the page order, and the button shows only on the final entry.
	 */
	private int[] datas = { R.drawable.guide_1, R.drawable.guide_2 ,R.drawable.guide_3};
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		
		oneByOneGallery = (Gallery) findViewById(R.id.pager);
		oneByOneGallery.setAdapter(new GuideAdapter());
		
		progressDialog = DialogUtils.initAZKDialog(this);
		
	}

	public void go(View v) {
		
		// The dialog shows while ChooseCity starts and is closed in onDestroy after finish.
		progressDialog.show();
		
		String guideKey = getString(R.string.pref_guide);
		
		// LaunchActivity reads the same key to decide whether to show this guide.
		AzkHelper.setBooleanPref(getApplicationContext(), guideKey, true);
		Intent intent = new Intent(getActivity(), ChooseCity.class);
		startActivity(intent);
		finish();
	}

	private class GuideAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.length;
		}

		@Override
		public Integer getItem(int position) {
			return datas[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no view to reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.guide_item, parent, false);
			}
			View btnGuideView = convertView.findViewById(R.id.btn_guide);
			ImageView guideView = (ImageView) convertView
					.findViewById(R.id.image);
			// Visibility is set in both branches because a reused view may still hold the last
			// page's state. With 3 images, only position 2 shows the button.
			if (position != getCount() - 1){
				btnGuideView.setVisibility(View.GONE);
			}else {
				btnGuideView.setVisibility(View.VISIBLE);
			}
			guideView.setImageResource(getItem(position));
			return convertView;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
	}

}
