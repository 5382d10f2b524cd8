/*
 * Shows the about layout and fills the version text with the installed versionName.
 */
package com.dalrivik.oil.activity;

import android.os.Bundle;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.util.AzkHelper;

/**
 * 关于：应用名与版本，返回按钮由 BaseActivity.goBack 处理
 */
public class About extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// If the package lookup fails, getApplicationVersionString returns an empty string, so the
		// text reads just 当前版本v.
		AzkHelper.getTextView(this, R.id.version).setText("当前版本v"+ AzkHelper.getApplicationVersionString(getApplicationContext()));
	}
}
