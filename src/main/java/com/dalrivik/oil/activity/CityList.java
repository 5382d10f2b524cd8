/*
 * Shows the city_list layout; when updateCity receives a tapped view, it returns that view's tag
 * as the "city" extra with RESULT_OK and closes, sending no request itself.
 */
package com.dalrivik.oil.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;

/**
 * 选择地区
 */
public class CityList extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
	}

	public void updateCity(View v) {
		Intent data = new Intent();
		data.putExtra("city", v.getTag() + "");
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
