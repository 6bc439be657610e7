package messagingmodule.wlius.com.interfaces;

/**
 * Implemented by the activity that hosts the messaging fragment, told which screen is shown.
 */
public interface OnFragmentInteractionListener {
	void onResume(int fragmentId);
}
