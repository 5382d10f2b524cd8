/*
 * Routes the app on launch without a layout of its own. If the guide preference is unset it opens
 * Guide; otherwise it opens ChooseCity when no city is saved, or Splash when one is. It then
 * finishes so Back does not return here.
 */
package com.dalrivik.oil;

import android.content.Intent;
import android.os.Bundle;

import com.dalrivik.oil.activity.ChooseCity;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.StringUtils;

/**
 * 首选此Activity，再前往指定的Activity
 */
public class LaunchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		String guideKey = getString(R.string.pref_guide);
		
		if (! AzkHelper.getBooleanPref(getApplicationContext(), guideKey)) {
			Intent guideIntent = new Intent(this, Guide.class);
			startActivity(guideIntent);
		}else {
			String city = AzkHelper.getStringPref(getApplicationContext(), "city");
			if(StringUtils.isEmpty(city)){
				Intent intent = new Intent(getActivity(), ChooseCity.class);
				startActivity(intent);
			}else{
				Intent splashIntent = new Intent(this, Splash.class);
				startActivity(splashIntent);
			}
		}

		// Runs after every branch, so this activity never stays on the back stack.
		finish();
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
