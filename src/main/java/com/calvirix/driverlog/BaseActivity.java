/*
 * Base activity that gives the app's screens shared helpers: a context-validity check,
 * phone-versus-tablet detection, a once-a-day warning in onResume when automatic network time is
 * off, and several AlertDialog and ProgressDialog builders. Background work runs on plain threads,
 * and results return to the UI through runOnUiThread or the shared Handler. Log-entry edits and
 * driver-id lookups go to currentFragment when it is a WLIBaseLogActivity, so subclasses must keep
 * that field pointing at the fragment being shown.
 */
package com.calvirix.driverlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.RNYLocationManager;
import com.calvirix.driverlog.utils.ToastCompat;
import com.calvirix.driverlog.utils.Utils;

public class BaseActivity extends FragmentActivity {
	public static final boolean debugMode = false;
	public static final boolean forceUseCanada = false;
	public static final boolean clearValidation = false;

	/**
	 * Created while the activity is constructed on the main thread, so anything posted to it, such
	 * as the self-closing error dialog, runs on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Read by addEditListLogEntry and getCurrentDriverId; while it is null or another fragment
	 * type, edits are dropped and the driver id comes from elsewhere.
	 */
	protected Fragment currentFragment = null;
	/**
	 * When set, this wins over the fragment's id and the stored last id.
	 */
	protected String currentDriverId = null;

	/**
	 * A finishing Activity, or a destroyed one on API 17+, is always invalid. Otherwise the result
	 * is true only for a non-null context whose fragment is either null or attached and not being
	 * removed. Non-Activity contexts skip the Activity checks.
	 */
	public static boolean isContextValid(Context context, Fragment fragment) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isFinishing())
				return false;
			// Activity.isDestroyed exists only from API 17, hence the version guard.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
				return false;
		}
		if (context != null && (fragment == null || fragment.isAdded() && !fragment.isRemoving()))
			return true;
		return false;
	}

	/**
	 * Works in density-independent pixels after the orientation swap. Example: 1080x1920 px at
	 * density 3 gives 640x360 dp, and 360 < 540 makes it a phone. A 2560x1600 px screen at density
	 * 2 gives 1280x800 dp and is not a phone. Only the phone result is written to preferences; a
	 * false result leaves the stored flag as it was.
	 */
	public boolean isPhoneMode(DisplayMetrics outMetrics) {
		int width = outMetrics.widthPixels, height = outMetrics.heightPixels;
		// make width the longer side and height the shorter one
		if (width < height) {
			int t = height;
			height = width;
			width = t;
		}

		float dpHeight = height / outMetrics.density;
		float dpWidth = width / outMetrics.density;

		if (dpHeight < 540 || dpWidth < 900) {
			PreferenceUtil.setPhoneMode(true);
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/***** Remote config ****/
	FirebaseRemoteConfig mFirebaseRemoteConfig;

	/**
	 * Fetches remote values with a cache expiry of 60000 seconds. Fetched values take effect only
	 * through activateFetched, which runs only when the fetch succeeds.
	 */
	void remoteConfig() {
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);
		mFirebaseRemoteConfig.fetch(60000L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					ToastCompat.makeText(BaseActivity.this, "Fetch Succeeded - ",
							Toast.LENGTH_SHORT).show();
					mFirebaseRemoteConfig.getString("authServer");
					mFirebaseRemoteConfig.activateFetched();
				} else {
					ToastCompat.makeText(BaseActivity.this, "Fetch Failed",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Replaces the application-wide location manager with one bound to this activity. Listening is
	 * then restarted through the application's getter, so the setter must run first.
	 */
	public void initLocationManager() {
		DriverLogApplication.setInstanceLocationManager(new RNYLocationManager(this));
		DriverLogApplication.getLocationManager().restartListen();
	}

	/**
	 * Preference key holding the epoch-millisecond time of the last automatic-time check.
	 */
	static String KEY_TIME_MESSAGE = "timeErrorGivenMessage";

	@Override
	protected void onResume() {
		super.onResume();

		// show message about time if need
		long last = PreferenceUtil.getLong(KEY_TIME_MESSAGE);
		// Runs when no time has been stored (value 0 or less) or the stored time is not today, so
		// the check happens at most once per calendar day on API 17+. The timestamp is saved
		// before the setting is read, so a missing setting is not retried until the next day.
		if (last <= 0 || !DateUtils.isToday(last)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				PreferenceUtil.setLong(KEY_TIME_MESSAGE, System.currentTimeMillis());
				try {
					// A value of 0 means automatic network time is off. The dialog's only button
					// opens the system date settings.
					if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) == 0)
						ShowAlertDialogWithoutCancel(
								getString(R.string.attention_auto_time_title),
								getString(R.string.attention_auto_time_message),
								getString(R.string.ok),
								new Runnable() {
									public void run() {
										startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
									}

								});
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	protected void openKeyboard(EditText edit) {
		InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * When no view has focus, an unattached View stands in so there is still a view to take a
	 * window token from.
	 */
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v == null) {
			v = new View(BaseActivity.this);
		}
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * The OK button moves focus back to theView when one is given; exceptions from requestFocus
	 * are ignored.
	 */
	public void showAlert(String title, String msg, final View theView) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (theView != null)
					try {
						theView.requestFocus();
					} catch (Exception e0) {
					}
			}
		});
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.show();
	}

	// shows an error dialog that closes itself after 3 seconds
	public void showAlert(final String message, final Runnable done) {
		// Posting through the handler lets this be called from a background thread. The dialog
		// cannot be cancelled by the user, and done runs after the dismiss attempt even if that
		// attempt threw.
		handler.post(new Runnable() {
			public void run() {
				final AlertDialog alert = new AlertDialog.Builder(BaseActivity.this)
						.setTitle("Error")
						.setMessage(message).setCancelable(false)
						.create();
				alert.show();
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							alert.dismiss();
						} catch (Exception e) {
						}
						if (done != null)
							done.run();
					}
				}, 3000);
			}
		});
	}

	/**
	 * A button is added only for each non-null Runnable. With both null the dialog has no buttons
	 * and, being non-cancelable, stays open.
	 */
	public void ShowAlertDialog(String title, String msg, final Runnable ok, final Runnable cancel) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false);
		if (ok != null)
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ok.run();
				}
			});
		if (cancel != null)
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel.run();
				}
			});
		alert.create().show();
	}

	/**
	 * msg is parsed as HTML. The negative button is always present, labelled textNegative or, when
	 * that is null or empty, R.string.cancel. A null neg makes that button simply close the
	 * dialog.
	 */
	public void ShowAlertDialogCustom(String title, String msg, String textPositive, final Runnable ok, String textNegative, final Runnable neg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(msg)).setCancelable(false);
		if (ok != null)
			alert.setPositiveButton(textPositive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ok.run();
				}
			});
		alert.setNegativeButton(Utils.isNullOrEmpty(textNegative) ? getString(R.string.cancel) : textNegative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (neg != null)
					neg.run();
			}
		});
		alert.create().show();
	}

	/**
	 * With a null ok there is no button, and the non-cancelable dialog stays open.
	 */
	public void ShowAlertDialogWithoutCancel(String title, String msg, String textPositive, final Runnable ok) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false);
		if (ok != null)
			alert.setPositiveButton(textPositive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ok.run();
				}
			});
		alert.create().show();
	}

	/**
	 * Uses the view_message layout: msg fills the main text, and the sub-text view is hidden when
	 * subText is null or empty. The button rules match ShowAlertDialogCustom.
	 */
	public void showAlertDialogCustomMessage(String title, String msg, String subText, String textPositive, final Runnable ok, String textNegative, final Runnable neg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(title).setCancelable(false);
		View view = getLayoutInflater().inflate(R.layout.view_message, null, false);
		TextView textView = (TextView) view.findViewById(R.id.tv_mesage);
		TextView sub = (TextView) view.findViewById(R.id.tv_sub_text);

		textView.setText(msg);
		if (Utils.isNullOrEmpty(subText)) {
			sub.setVisibility(View.GONE);
		} else {
			sub.setText(subText);
			sub.setVisibility(View.VISIBLE);
		}
		alert.setView(view);
		if (ok != null)
			alert.setPositiveButton(textPositive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ok.run();
				}
			});
		alert.setNegativeButton(Utils.isNullOrEmpty(textNegative) ? getString(R.string.cancel) : textNegative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (neg != null)
					neg.run();
			}
		});
		alert.create().show();
	}

	/**
	 * Does nothing if the activity is finishing or destroyed. async runs on a new thread, so it
	 * must not touch views directly. The spinner is dismissed on the UI thread afterwards, but an
	 * exception thrown by async ends the thread before that dismiss is posted.
	 */
	public void doAsyncWithProgress(final String massage, final Runnable async) {
		if (!isFinishing() && !isDestroyed()) {
			final ProgressDialog progress = ProgressDialog.show(this, "", massage);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					async.run();
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								progress.dismiss();
							} catch (Exception e) {
							}
						}
					});
				}
			});
			thread.start();
		}
	}

	public boolean validEmail(String email) {
		String expression = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$";
		return email.matches(expression);
	}

	/**
	 * Sleeps on a fresh thread and then runs action on the UI thread; an interrupt during the
	 * sleep skips the action.
	 */
	protected void postDeley(final Runnable action, final int milliseconds) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(milliseconds);
					runOnUiThread(action);
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	public void addEditListLogEntry(String driverId,
			LogEntry editedEntry, LogEntry.LogEntryType newState,
			String otherInfo, String city, String state,
			long eventTime, Double odometer, String driverComment) {

		// Edits reach only a WLIBaseLogActivity fragment. Switching to cycle 1 or 2 also sends the
		// recalculate broadcast after the fragment has stored the entry.
		if (currentFragment != null && currentFragment instanceof WLIBaseLogActivity) {
			WLIBaseLogActivity activity = (WLIBaseLogActivity) currentFragment;
			activity.addEditListLogEntry(driverId, editedEntry, newState, otherInfo, city, state, eventTime, odometer, driverComment);
			if (newState == LogEntry.LogEntryType.SWITCH_TO_CYCLE_1
					|| newState == LogEntry.LogEntryType.SWITCH_TO_CYCLE_2) {
				Intent intent = new Intent("com.calvirix.driverlog.action_recalculate");
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Order of lookup: the explicit field first, then the current log fragment, then the last id
	 * saved in preferences.
	 */
	public String getCurrentDriverId() {
		if (currentDriverId != null)
			return currentDriverId;
		else if (currentFragment != null && currentFragment instanceof WLIBaseLogActivity)
			return ((WLIBaseLogActivity) currentFragment).getCurrentDriverId();
		else
			return PreferenceUtil.getLastID();

	}
}
