/*
 * Shows one action-bar tab per title in R.array.tabs. Whenever a tab is selected, the whole
 * content area is replaced with a FragmentAllCall built for that tab's position, and the position
 * is stored in the static currentTab.
 */
package com.dorrirex.autocallrecorder;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorrirex.autocallrecorder.fragment.FragmentAllCall;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Holds the last selected position (0 all, 1 incoming, 2 outgoing in ListCallAdapter). It is
	 * static, so a new activity instance does not reset it.
	 */
	public static int currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String title : getResources().getStringArray(R.array.tabs)) {
			// Adding the first tab to an empty bar selects it, so onTabSelected already runs for
			// position 0 during onCreate.
			bar.addTab(bar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		currentTab = tab.getPosition();
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, FragmentAllCall.newInstance(currentTab)).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
