/*
 * Hosts three feedback tabs, each running its own list activity inside the TabHost. onCreate
 * builds the tabs through addTab, which inflates a tab_feedback indicator carrying the label.
 * goBack closes the whole host, and with it every tab's activity.
 */
package com.dalrivik.oil.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrivik.oil.R;

/**
 * 我的反馈：纠错、添加油站、发票三个标签页，分别承载 CorrectList、AddOilList、TicketList。
 * 子页面按返回键时调用 getParent().onBackPressed()，由本页关闭。
 */
@SuppressWarnings("deprecation")
public class FeedbackTabhost extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_tabhost);

		// Tabs appear in the order they are added, and the first one added (纠错) is the tab shown
		// at start.
		TabHost tabHost = getTabHost();
		addTab(tabHost, "correct", "纠错", CorrectList.class);
		addTab(tabHost, "add_oil", "添加油站", AddOilList.class);
		addTab(tabHost, "ticket", "发票", TicketList.class);
	}

	private void addTab(TabHost tabHost, String tag, String label, Class<?> activityClass) {
		// The indicator is inflated against the tab widget with attachToRoot false, so it gets the
		// widget's layout params while TabHost does the attaching.
		View indicator = getLayoutInflater().inflate(R.layout.tab_feedback, tabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.title)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, activityClass)));
	}

	/**
	 * 返回
	 */
	public void goBack(View v) {
		finish();
	}
}
