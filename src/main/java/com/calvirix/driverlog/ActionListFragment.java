package com.calvirix.driverlog;

public class ActionListFragment {

	/**
	 * Implemented by the activity that hosts the list, to hear of item selections.
	 */
	public interface Callbacks {
		public void onItemSelected(String id);
	}
}
