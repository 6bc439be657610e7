package com.calvirix.driverlog;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that implements the {@link ActionListFragment.Callbacks}
 * interface for item selections.
 */
public class ActionListActivity extends Activity implements
		ActionListFragment.Callbacks {

	/**
	 * Only calls the base implementation; no layout or fragment is attached here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void initStart() {
	}
	
	/**
	 * Callback method from {@link ActionListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
	}
}
