/*
 * Builds and runs the modal dialogs for adding or editing a driver's log entry and for answering a
 * dispatcher's change to the log. showNewStateInfoDialog inflates one form, shows or hides its
 * parts by entry type, and fills it from the edited entry or from the allowed time window. On OK
 * it checks the input and passes the result to the activity's addEditListLogEntry. The open
 * dialogs, the picker, the login detail tokens and the flags are kept in static fields, so opening
 * a new form replaces them and each open resets the flags. showEditRequest shows the dispatcher's
 * version beside the original; agree or disagree writes both entries and EDIT_ENTRY records to the
 * database, then broadcasts a recalculate intent.
 */
package com.calvirix.driverlog.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirix.driverlog.BaseActivity;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.CalculateTimers.Tuple;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;
import com.calvirix.driverlog.dateTimePicker.BoundDateTimePickerDialog;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.fragements.ActionDriverLogActivity;
import com.calvirix.driverlog.fragements.ActionLoginActivity;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity.InsertType;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity.MinMaxTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Holds only static members. It also uses the spinner, regions and adapter inherited from
 * EditHandlerBase, which initNewStateComponent prepares for each form.
 */
public class EditHandler extends EditHandlerBase {

	/**
	 * The picker opened by Change Start Time. It is set to null for every new form, so OK only
	 * reads a picker opened from this form.
	 */
	static BoundDateTimePickerDialog dateTimedlg;
	/**
	 * Whether OK must require city and state. It is set true on each open and false for COMMENT
	 * entries.
	 */
	static boolean showCityState;
	/**
	 * The open add/edit form. OK and Cancel set it to null, which also ends the speed watcher
	 * loop.
	 */
	static AlertDialog editStateDialog;
	static AlertDialog loginDetailsDialog;
	/**
	 * Set only when the details sub-dialog is confirmed. Only then does OK rebuild the other info
	 * from infoMap instead of keeping the edited entry's text.
	 */
	static boolean loginDetailsChanged;
	/**
	 * Name/value tokens of a login or switch truck entry's other info. The details sub-dialog
	 * reads and updates them, and OK serializes them.
	 */
	static ArrayList<CalculateTimers.Tuple<String, String>> infoMap = new ArrayList<CalculateTimers.Tuple<String, String>>();
	/**
	 * The dispatcher edit dialog. Each of its three buttons dismisses it and sets this to null.
	 */
	static AlertDialog editRequestDialog;
	/**
	 * Records the entry type of the most recently opened form.
	 */
	static LogEntryType cycleType;
	
	/**
	 * Opens the form with time 0, so the start time comes from the edited entry or from the
	 * minMaxTime window.
	 */
	public static void showNewStateInfoDialog(final String driverId,
			final ActionDetailActivity activity,
			final LogEntryType entryType, final LogEntry editedEntry,
			final MinMaxTime minMaxTime) {
		showNewStateInfoDialog(driverId, activity, entryType, editedEntry, minMaxTime, 0);
	}
	
	public static void showNewStateInfoDialog(final String driverId,
			final BaseActivity activity,
			final LogEntryType entryType, final LogEntry editedEntry,
			final MinMaxTime minMaxTime, long time) {
		
		// The window in which the entry may be placed. It sets the default start time and the
		// picker bounds.
		long min = minMaxTime.minTime;
		long max = minMaxTime.maxTime;
		
		Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater factory = activity.getLayoutInflater();
		View newStateView = factory.inflate(
				R.layout.dlg_edit_state_details, null);
		final TextView comment = (TextView) newStateView.findViewById(R.id.state_comment);
		final EditText driverComment = (EditText) newStateView.findViewById(R.id.et_driver_comment);
		// Admin users see the comment field labelled as a dispatcher comment.
		if (PreferenceUtil.isAdmin()) {
			driverComment.setHint(activity.getString(R.string.dispatcher_comment));
		}
		final AutoCompleteTextView city = (AutoCompleteTextView) newStateView
				.findViewById(R.id.state_city);
		final AutoCompleteTextView state = (AutoCompleteTextView) newStateView
				.findViewById(R.id.state_state);

		Utils.setStatesFiledAutoComplete(state);

		ViewGroup viewCityState = (ViewGroup) newStateView
				.findViewById(R.id.textual_city_state_linear);
		initNewStateComponent(activity, newStateView, entryType, editedEntry, minMaxTime);

		// Reset on every open because the flag is static and an earlier COMMENT form may have
		// cleared it.
		showCityState = true;
		viewCityState.setVisibility(View.VISIBLE);

		final TextView textTime = (TextView) newStateView
				.findViewById(R.id.textTime);

		final TextView odoTxt = (TextView) newStateView
				.findViewById(R.id.odometerText);
		final EditText odo = (EditText) newStateView
				.findViewById(R.id.odometer);

		final Button changeStartTime = (Button) newStateView
				.findViewById(R.id.changeStartTime);
		final Button btnLoginDetails = (Button) newStateView
				.findViewById(R.id.edit_login_details);
		
		final EditText addManifest = (EditText) newStateView
				.findViewById(R.id.add_manifest);
		final LinearLayout addManifestFrame = (LinearLayout) newStateView
				.findViewById(R.id.manifest_frame);
		
		final LinearLayout switchTrailerFrame = (LinearLayout) newStateView
				.findViewById(R.id.trailer_frame);

		final EditText trailer1 = (EditText) newStateView
				.findViewById(R.id.trailer1);
		final EditText trailer2 = (EditText) newStateView
				.findViewById(R.id.trailer2);
		cycleType = entryType;
		// For cycle switches the start time cannot be changed. Under Canada rules an edited entry
		// shows a disabled spinner naming its cycle: SWITCH_TO_CYCLE_2 selects position 0, any
		// other type position 1.
		if (entryType == LogEntryType.SWITCH_TO_CYCLE_1 ||
				entryType == LogEntryType.SWITCH_TO_CYCLE_2) {
			changeStartTime.setVisibility(View.GONE);
			
			if (editedEntry != null && PreferenceUtil.isCurrentCanadaRule()) {
				jobTypeRegion.setVisibility(View.VISIBLE);
				adapter = ArrayAdapter.createFromResource(
						activity, R.array.cycle_type_list,
						R.layout.state_spinner_text);

				adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
				jobTypeSpinner.setAdapter(adapter);
				jobTypeSpinner.setSelection(editedEntry.getEntryType() == LogEntryType.SWITCH_TO_CYCLE_2 ? 0 : 1);
				jobTypeSpinner.setEnabled(false);
				preSpinText.setText("Switch To");
			} else {
				jobTypeRegion.setVisibility(View.GONE);
			}
			comment.setVisibility(View.VISIBLE);
			driverComment.setVisibility(View.VISIBLE);
			
		} else if (entryType.id() == LogEntryType.COMMENT.id()) {
			// COMMENT entries show no location or odometer, and OK then does not require city and
			// state.
			showCityState = false;
			comment.setVisibility(View.GONE);
			viewCityState.setVisibility(View.GONE);
			odoTxt.setVisibility(View.GONE);
			odo.setVisibility(View.GONE);
		} 
		
		if (entryType.id() == LogEntryType.ADD_MANIFEST.id()) {
			comment.setVisibility(View.GONE);
			addManifestFrame.setVisibility(View.VISIBLE);
			if (editedEntry != null && editedEntry.getOtherInfo() != null) {
				// The manifest is read back from the "Manifest:<value>" form written on OK. All
				// the text after the first colon is shown, e.g. "Manifest:A:B" shows "A:B".
				String parts[] = editedEntry.getOtherInfo().split(":", 2);
				if (parts.length > 1) {
					addManifest.setText(parts[1].trim());
				}
			}
		}
		else {
			addManifestFrame.setVisibility(View.GONE);
		}

		// The trailers come from the parsed other info. OK parses the same text again and replaces
		// only Trailer1 and Trailer2 before writing it back.
		if (entryType.id() == LogEntryType.SWITCH_TRAILER.id()) {
			comment.setVisibility(View.GONE);
			switchTrailerFrame.setVisibility(View.VISIBLE);
			if (editedEntry != null) {
				if (!Utils.isNullOrEmpty(editedEntry.getOtherInfo())) {
					OtherInfo otherInfo = OtherInfo.parse(editedEntry.getOtherInfo());
					trailer1.setText(otherInfo.Trailer1);
					trailer2.setText(otherInfo.Trailer2);
				}
			}
		} else
		{
			switchTrailerFrame.setVisibility(View.GONE);
		}
		
		// Cleared on each open so that a confirm in an earlier form cannot make this form's OK
		// rebuild the other info.
		loginDetailsChanged = false;
		boolean isLogin = entryType.id() == LogEntryType.LOGIN.id();
		boolean isSwitchTruck = entryType.id() == LogEntryType.SWITCH_TRUCK
				.id();

		// Login and switch truck entries take their details from the sub-dialog instead of a
		// comment. Editing fills infoMap from the entry's other info; adding starts with it empty.
		if (isLogin || isSwitchTruck) {
			comment.setVisibility(View.GONE);
			driverComment.setVisibility(View.GONE);
			btnLoginDetails.setVisibility(View.VISIBLE);

			if (editedEntry != null) {
				infoMap = CalculateTimers.breakToTokens(editedEntry
						.getOtherInfo());
			} else {
				infoMap.clear();
			}
			
			if (isLogin) {
				btnLoginDetails.setText("Edit Login Details");
			}
			else {
				btnLoginDetails.setText("Edit Switch Truck Details");
			}
		} 
		else {
			btnLoginDetails.setVisibility(View.GONE);
			infoMap.clear();
		}

		// The title is "Edit " or "Add " followed by the entry type's lower-case name.
		String editText = "";
		if (editedEntry != null) {
			editText = "Edit ";
		} else {
			editText = "Add ";
		}

		// Cleared so that OK uses a picker result only if the picker was opened from this form.
		dateTimedlg = null;
		// The buttons get null listeners here and their real ones in onShow. A listener set on the
		// button itself keeps the dialog open when a check fails and returns early.
		builder.setView(newStateView)
				.setTitle(editText + entryType.lowerString())
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.ok,
						null)
				.setNegativeButton(R.string.cancel,
						null);

		editStateDialog = builder.create();
		editStateDialog.setCanceledOnTouchOutside(false);

		// All times shown and picked use the configured time zone, not the device default.
		Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());

		// The start time is chosen in this order: the edited entry's time, then a positive time
		// passed in, then an end of the window.
		if (editedEntry != null) {
			time = editedEntry.getTime();
			c.setTimeInMillis(time);
			
			String otherInfo = editedEntry.getOtherInfo();
			
			// Preselects the spinner from the text before the first ", " of the other info if the
			// adapter holds that item; for example, "X, Y" selects "X". This can replace the cycle
			// selection made above.
			if (otherInfo != null && otherInfo.length() > 0 && adapter != null) {
				String[] otherInfoElements = otherInfo.split(", ", 2);
				if (otherInfoElements != null && otherInfoElements.length > 0) {
					int spinerPosition = adapter.getPosition(otherInfoElements[0]);
					if (spinerPosition >= 0) {
						jobTypeSpinner.setSelection(spinerPosition);
						if (otherInfoElements.length > 1) {
							String rest = otherInfoElements[1];
						}
					}
				}
			}
			
			city.setText(editedEntry.getCity());
			state.setText(editedEntry.getState());
			// An odometer of zero or less leaves the field empty.
			if (editedEntry.getOdometer() > 0)
				odo.setText(Utils.odometerToString(editedEntry.getOdometer()));
			textTime.setText("Start: "+BoundDateTimePickerDialog.getLongDateString(c));
		}
		else if (time > 0) {
			c.setTimeInMillis(time);
			textTime.setText("Start: "+BoundDateTimePickerDialog.getLongDateString(c));
		}
		else {
			// With no entry and no given time, ADD_AFTER places the new entry at the window start
			// and other insert types place it at the end. For example, min 1000 and max 5000 give
			// 1000 or 5000.
			long mid = (max-min)/2;
			if (editedEntry == null) {
				if (minMaxTime.insertType == InsertType.ADD_AFTER) {
					c.setTimeInMillis(min);
					time = min;
				}
				else {
					c.setTimeInMillis(max);
					time = max;
				}
			}
			else {
				c.setTimeInMillis(max);
				time = max;
			}
			textTime.setText("Start: "+BoundDateTimePickerDialog.getLongDateString(c));
		}

		// Opens the login or switch truck details sub-dialog, filled from the current infoMap
		// tokens.
		btnLoginDetails.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater factory = activity.getLayoutInflater();
				View loginInfoView = factory.inflate(
						R.layout.dlg_edit_login_info, null);

				builder.setView(loginInfoView)
						.setTitle(isLogin?"Login Details":"Switch Truck Details")
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.ok,
								null)
						.setNegativeButton(R.string.cancel,
								null);

				loginDetailsDialog = builder.create();
				loginDetailsDialog.setCanceledOnTouchOutside(false);

				final EditText manifest = (EditText) loginInfoView
						.findViewById(R.id.manifest);
				final EditText truck = (EditText) loginInfoView
						.findViewById(R.id.truck);
				final EditText traker1 = (EditText) loginInfoView
						.findViewById(R.id.traker1);
				final EditText traker2 = (EditText) loginInfoView
						.findViewById(R.id.traker2);
				final EditText coDriver = (EditText) loginInfoView
						.findViewById(R.id.coDriver);
				final EditText coDriverID = (EditText) loginInfoView
						.findViewById(R.id.coDriverID);
				final Spinner haulType = (Spinner) loginInfoView
						.findViewById(R.id.haulType);

				// Tokens are matched by name ignoring case. A Drive value of "Long Haul" selects
				// position 0; any other value selects position 1.
				for (Tuple<String, String> aTuple : infoMap) {
					String op = aTuple.name;
					String val = aTuple.value;
					if (op.compareToIgnoreCase("manifest") == 0) {
						manifest.setText(val);
					} else if (op.compareToIgnoreCase("tractor") == 0) {
						truck.setText(val);
					} else if (op.compareToIgnoreCase("trailer1") == 0) {
						traker1.setText(val);
					} else if (op.compareToIgnoreCase("trailer2") == 0) {
						traker2.setText(val);
					} else if (op.compareToIgnoreCase("Co Driver") == 0) {
						coDriver.setText(val);
					} else if (op.compareToIgnoreCase("Co Driver ID") == 0) {
						coDriverID.setText(val);
					} else if (op.compareToIgnoreCase("Drive") == 0) {
						if (val.compareToIgnoreCase("Long Haul") == 0)
							haulType.setSelection(0);
						else
							haulType.setSelection(1);
					}
				}

				// As in the main form, OK is wired in onShow. The fields are copied into infoMap
				// only on OK, so Cancel leaves the tokens unchanged.
				loginDetailsDialog.setOnShowListener(new OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						Button btnOK = loginDetailsDialog
								.getButton(AlertDialog.BUTTON_POSITIVE);
						btnOK.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setTouple("manifest", manifest.getText()
										.toString());
								setTouple("tractor", truck.getText()
										.toString());
								setTouple("trailer1", traker1.getText()
										.toString());
								setTouple("trailer2", traker2.getText()
										.toString());
								setTouple("Co Driver", coDriver.getText()
										.toString());
								setTouple("Co Driver ID", coDriverID
										.getText().toString());
								String hType = (String) haulType
										.getSelectedItem();
								setTouple("Drive", hType);

								// Marks infoMap as the source for the main form's other info when
								// its OK runs.
								loginDetailsChanged = true;
								loginDetailsDialog.dismiss();
								loginDetailsDialog = null;
							}

							// Updates the first token whose name matches ignoring case, even to an
							// empty value, and appends a new token only for a non-empty value. For
							// example, clearing trailer2 sets its value to "", and the main OK
							// then skips it.
							public void setTouple(String key, String value) {
								String vl = value.trim();
								for (Tuple<String, String> aTuple : infoMap) {
									if (key.compareToIgnoreCase(aTuple.name) == 0) {
										aTuple.value = vl;
										return;
									}
								}
								if (vl.length() > 0) {
									Tuple<String, String> newT = new Tuple<String, String>(
											key, vl);
									infoMap.add(newT);
								}
							}
						});

						Button btnCANCEL = loginDetailsDialog
								.getButton(AlertDialog.BUTTON_NEGATIVE);

						btnCANCEL.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								loginDetailsDialog.dismiss();
								loginDetailsDialog = null;
							}
						});
					}
				});

				loginDetailsDialog.show();
			}
		});

		// Final copies of the window bounds for the picker listener.
		final long fmin = min;
		final long fmax = max;
		changeStartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Creates a new picker on each click. The main OK reads its date only if it was
				// not canceled.
				dateTimedlg = new BoundDateTimePickerDialog(activity);
				Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
				// The picker starts at the edited entry's time, or 1 ms before the window end for
				// a new entry.
				calendar.setTimeInMillis((editedEntry != null ? editedEntry
						.getTime() : (fmax - 1)));

				Calendar cMin = Calendar.getInstance(PreferenceUtil.getTimeZone());
				// The bounds are widened to include the start value. With min 1000, max 5000 and
				// no entry, the start is 4999 and the bounds are 1000..5000; an entry at 6000
				// makes the upper bound 6001.
				if (fmin >= calendar.getTimeInMillis())
					cMin.setTimeInMillis(calendar.getTimeInMillis() - 1);
				else
					cMin.setTimeInMillis(fmin);

				Calendar cMax = Calendar.getInstance(PreferenceUtil.getTimeZone());
				if (fmax <= calendar.getTimeInMillis())
					cMax.setTimeInMillis(calendar.getTimeInMillis() + 1);
				else
					cMax.setTimeInMillis(fmax);

				String lowerString = entryType.lowerString() + " start: ";

				// The bounds are written into the caller's minMaxTime object, which is then passed
				// to the picker.
				minMaxTime.cMin = cMin;
				minMaxTime.cMax = cMax;

				dateTimedlg.setDateTime(calendar, minMaxTime, lowerString,
						textTime);
				dateTimedlg.show();
			}
		});
		
		// The start time chosen above. OK uses it when there is neither a picker result nor an
		// edited entry.
		final long setTime = time;
		editStateDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// The speed watcher runs only when the form is for the last stored driver ID,
				// compared ignoring case.
				final String drId = driverId;
				if (drId.equalsIgnoreCase(PreferenceUtil
								.getLastID())) {
					// Close the dialogs once the vehicle starts moving
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Checks every 300 ms while the form is showing. Once the GPS speed is
							// above zero it dismisses the form and any open details dialog. The
							// loop ends when editStateDialog is set to null or no longer showing.
							AlertDialog watched;
							while ((watched = editStateDialog) != null
									&& watched
											.isShowing())
								try {
									Thread.sleep(300);
									if (ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
										watched.dismiss();
										AlertDialog details = loginDetailsDialog;
										if (details != null)
											details.dismiss();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
					});
					thread.start();
				}

				Button btnOK = editStateDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				btnOK.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						String commentText = driverComment.getText().toString().trim();

						LogEntryType targetEntryType = entryType;
						String otherInfo = "";
						// The spinner is read only while it is on screen. For a cycle switch, the
						// saved type is the opposite of the cycle the form was opened with.
						if (jobTypeSpinner.isShown()) {
							if (entryType == LogEntryType.SWITCH_TO_CYCLE_1 ||
								entryType == LogEntryType.SWITCH_TO_CYCLE_2) {
								targetEntryType = (entryType == LogEntryType.SWITCH_TO_CYCLE_1) ? LogEntryType.SWITCH_TO_CYCLE_2 :
									LogEntryType.SWITCH_TO_CYCLE_1;
							} else {
								int index = jobTypeSpinner.getSelectedItemPosition();
								
								if (entryType.id() != LogEntryType.STATE_ON_DUTY.id()
										) {
									// Position 0 counts as no choice. For any type except
									// STATE_ON_DUTY it shows an alert built from that item's text
									// and keeps the form open.
									if (index == 0) {
										EditHandler.showAlert(activity, "Value Missing", "Please " + jobTypeSpinner.getSelectedItem().toString(), newStateView);
										jobTypeSpinner.setFocusable(true);
										jobTypeSpinner.setFocusableInTouchMode(true);
										try {jobTypeSpinner.requestFocus(); } catch (Exception e) {}
										return;
									} else {
										jobTypeSpinner.getAdapter().getCount();
									}
									
								}
								// A chosen item is stored as "Reason:<item>". On-duty with
								// position 0 stores nothing.
								if (index > 0)
									otherInfo = "Reason:" + jobTypeSpinner.getSelectedItem().toString();
								else
									otherInfo = "";
							}
						}
						String cityStr = city.getText().toString();
						String stateStr = state.getText().toString();

						// City and state must both be non-empty. StatesMap.formatState normalizes
						// the state and must return a non-empty value; the normalized text
						// replaces the field and is what gets saved.
						if (showCityState) {

							if (cityStr == null || cityStr.length() == 0) {
								city.setError("City entry must be set");
								return;
							}
							if (stateStr == null || stateStr.length() == 0) {
								state.setError("State entry must be set");
								return;
							} else {
								stateStr = StatesMap.formatState(stateStr);
								if (Utils.isNullOrEmpty(stateStr)) {
									state.setText("");
									state.setError(activity.getString(R.string.state_invalid_state));
									return;
								} else {
									state.setText(stateStr);
								}
							}
						}

						// The trimmed comment must be 4 to 60 characters unless only AOBRD
						// applies or the entry is a login or switch truck, e.g. "ok" is rejected.
						if (!PreferenceUtil.isAOBRDOnly() && !isLogin && !isSwitchTruck) {
							if (commentText.length() < 4 || commentText.length() > 60) {
								driverComment.setError("Your comment must be between 4 and 60 characters");
								try {
									driverComment.requestFocus(); } catch (Exception e) {}
								return;
							}
						}
						
						// Converts the odometer text with Utils.odometerFromString.
						double theOdometer = Utils.odometerFromString(odo.getText()
								.toString());
						// The time on OK is chosen in this order: an opened, uncanceled picker,
						// then the edited entry's time, then setTime.
						long result = setTime;
						if (dateTimedlg != null && !dateTimedlg.isCanceled()) {
							Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
							c.setTime(dateTimedlg.getDate());
							result = c.getTimeInMillis();
						} else if (editedEntry != null) {
							result = editedEntry.getTime();
						}

						// The manifest is stored untrimmed as "Manifest:<text>". Empty text raises
						// an alert whose OK refocuses the field.
						if (entryType.id() == LogEntryType.ADD_MANIFEST.id()) {
							String manifestValue = addManifest.getText().toString();
							if (manifestValue == null || manifestValue.length() == 0) {
								EditHandler.showAlert(activity, "Missing Input", "Manifest entry must be set", 
										addManifest);
								return;
							}
							otherInfo = "Manifest:" + manifestValue;
						} else if (isLogin || isSwitchTruck) {
							// Without a confirmed details dialog, an edit keeps its stored other
							// info. With one, the text is rebuilt from every non-empty token, in
							// infoMap order.
							if (loginDetailsChanged) {
								otherInfo = "";
								Iterator<Tuple<String, String>> iter = infoMap
										.iterator();
								while (iter.hasNext()) {
									Tuple<String, String> aTuple = iter.next();
									String op = aTuple.name;
									String val = aTuple.value;
									if (val != null && val.length() > 0) {
										otherInfo = ActionLoginActivity
												.addFieldToOtherText(op,
														otherInfo, val);
									}
								}
							} else {
								if (editedEntry != null) {
									otherInfo = editedEntry.getOtherInfo();
								}
							}
							// Only new login entries get the extra login fields for this driver
							// appended.
							if (editedEntry == null) {
								if (isLogin) {
									otherInfo = ActionLoginActivity
											.addOtherLoginEntries(otherInfo,
													driverId);
								}
							}
						} 
						
						// Trailer 1 is required. The existing other info, or "" for a new entry,
						// is parsed and only the two trailers are replaced. A null parse leaves
						// the form open with no message.
						if (entryType.id() == LogEntryType.SWITCH_TRAILER.id()) {
							if (Utils.isNullOrEmpty(trailer1.getText().toString())) {
								trailer1.setError("Trailer entry must be set");
								return;
							}
							OtherInfo otoherInfo = 
									OtherInfo.parse(editedEntry == null ? "" : editedEntry.getOtherInfo());
							if (otoherInfo == null)
								return;
							otoherInfo.Trailer1 = trailer1.getText().toString();
							otoherInfo.Trailer2 = trailer2.getText().toString();
							otherInfo = otoherInfo.getOtherInfo();
						
						}
						
						// The type passed to the activity is always the one the form was opened
						// with. A changed type travels only on the edited entry itself.
						LogEntryType entryTypeRes = entryType;
						// A visible new-state region means a type was picked in spinnerNewState,
						// and that type is written onto the edited entry.
						if (newStateRegion.getVisibility() == View.VISIBLE) {
							editedEntry.setEntryType((LogEntryType)spinnerNewState.getSelectedItem());	
						}
						
						// The cycle flip worked out above is applied only when an existing entry
						// is edited.
						if (editedEntry != null) {
							if (entryType == LogEntryType.SWITCH_TO_CYCLE_1 ||
									entryType == LogEntryType.SWITCH_TO_CYCLE_2) {
								editedEntry.setEntryType(targetEntryType);
							}
						}
						
						LogEntry pPreviousEntry =  minMaxTime.previousEntry;
						
						// editedEntry is null for an add. The activity receives the checked city,
						// state, other info, time, odometer and comment.
						activity.addEditListLogEntry(driverId, editedEntry, entryTypeRes,
								otherInfo, cityStr, stateStr, 
								result,
								theOdometer, commentText);
						// Setting the field to null also ends the speed watcher loop.
						editStateDialog.dismiss();
						editStateDialog = null;
					}
				});

				Button btnCANCEL = editStateDialog
						.getButton(AlertDialog.BUTTON_NEGATIVE);

				btnCANCEL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel discards all input; infoMap and the flags are reset on the next
						// open.
						editStateDialog.dismiss();
						editStateDialog = null;
					}
				});
			}
		});

		editStateDialog.show();
	}

	/**
	 * Builds an unsaved LogEntry for the driver at the given time. It is stamped with the last
	 * truck number, the current engine hours, a fresh unique origTime, origin 2 and HOS status 1.
	 * A null city, state, other info or odometer leaves that field unset.
	 */
	public static LogEntry addNewLogEntry(String driverId, LogEntryType entryType, String otherInfo, long time, String city,
			String state, Double odometer) {
		LogEntry logger = new LogEntry(entryType);

		logger.setDriverID(driverId);
		logger.setTruckId(PreferenceUtil.getLastTruckNumber());
		logger.setOrigin(2);
		logger.setHosStatus(1);
		logger.setEngHoures(UnitConnectorBase.getLastEngHours());
		logger.setTime(time);
		
		logger.setOrigTime(PreferenceUtil.getCurrentUniqueTime());
		if (city != null) {
			logger.setCity(city);
		}
		if (state != null) {
			logger.setState(state);
		}
		if (otherInfo != null) {
			logger.setOtherInfo(otherInfo);
		}

		if (odometer != null) {
			logger.setOdometer(odometer);
		}

		return logger;
	}

	/**
	 * Builds an EDIT_ENTRY record for the same driver. Its time is the target entry's origTime and
	 * its deleted flag is the one given, while it gets its own fresh origTime. The caller sets its
	 * HOS status.
	 */
	static public LogEntry createUpdateEntry(LogEntry entry, boolean isDeleted) {
		LogEntry upd = new LogEntry();

		upd.setEntryType(LogEntryType.EDIT_ENTRY);
		upd.setDriverID(entry.getDriverID());
		upd.setTruckId(PreferenceUtil.getLastTruckNumber());
		upd.setTime(entry.getOrigTime());
		upd.setIsDeleted(isDeleted);
		upd.setOrigTime(PreferenceUtil.getCurrentUniqueTime());

		return upd;
	}

	/**
	 * Shows a dispatcher's added or edited entry next to the original (softCopy, which is null for
	 * an add). The driver can agree, disagree or close the dialog without deciding.
	 */
	public static void showEditRequest(final Activity _context,
			final LogEntry softCopy, final LogEntry editedEntry, final boolean isPrimaryDriver) {
		SimpleDateFormat sdf = BoundDateTimePickerDialog.dateFormat;
		LayoutInflater factory = _context.getLayoutInflater();
		final View dlgLayout = factory.inflate(
				R.layout.dlg_dispatcher_edit, null);
		final boolean isAdd = softCopy == null;
		final View newStateRegion = dlgLayout.findViewById(R.id.new_state_layout);
		final View citystateRegion = dlgLayout.findViewById(R.id.citystate_layout);
		
		TextView setAsDefaultText = (TextView) dlgLayout.findViewById(R.id.dispatcher_edit_head);
		TextView newState = (TextView) dlgLayout.findViewById(R.id.dispatcher_new_state);
		TextView lblOriginalTime = (TextView) dlgLayout.findViewById(R.id.lbl_source_time);
		TextView lblNewTime = (TextView) dlgLayout.findViewById(R.id.lbl_edited_time);
		TextView lblDescription = (TextView) dlgLayout.findViewById(R.id.lbl_description);
		
		View layoutSource = dlgLayout.findViewById(R.id.source_layout);
		// Times are formatted from a calendar set to the configured time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(PreferenceUtil.getTimeZone());
		if (isAdd) {
			setAsDefaultText.setText("The Dispatcher has " +
					"added to your log a new '"
					+ editedEntry.getEntryType().toString() + "'.");
			layoutSource.setVisibility(View.GONE);
		} else {
			// Rows for unchanged values are hidden: the time row when both times match, and the
			// new state row when the types match.
			if (softCopy.getTime() == editedEntry.getTime()) {
				dlgLayout.findViewById(R.id.timeLayout).setVisibility(View.GONE);
			}
			setAsDefaultText.setText("The Dispatcher has " +
					"edited your '"
					+ softCopy.getEntryType().toString() + "'.");
			layoutSource.setVisibility(View.VISIBLE);
			c.setTimeInMillis(softCopy.getTime());
			lblOriginalTime.setText(sdf.format(c.getTime()));

			if (softCopy.getEntryType() != editedEntry.getEntryType()) {
				newStateRegion.setVisibility(View.VISIBLE);
				newState.setText(editedEntry.getEntryType().toString());
			}
			else {
				newStateRegion.setVisibility(View.GONE);
			}
		}

		c.setTimeInMillis(editedEntry.getTime());
		lblNewTime.setText(sdf.format(c.getTime()));
		
		lblDescription.setText(editedEntry.getDriverComment());

		// For manifests, the original value (edits only) and the new value are parsed from each
		// entry's other info and shown side by side.
		if (editedEntry.getEntryType() == LogEntryType.ADD_MANIFEST) {
			View man = dlgLayout.findViewById(R.id.manifest_layout);
			man.setVisibility(View.VISIBLE);
			
			TextView manifestOriginal = (TextView) dlgLayout.findViewById(R.id.manifestOriginalTxt);
			TextView manifestEdited = (TextView) dlgLayout.findViewById(R.id.manifestTxt);
			
			if (!isAdd) {
				OtherInfo otherInfo = OtherInfo.parse(softCopy.getOtherInfo());
				manifestOriginal.setText(otherInfo.Manifest);
			}
			
			OtherInfo otherInfo = OtherInfo.parse(editedEntry.getOtherInfo());
			manifestEdited.setText(otherInfo.Manifest);
		} else if (editedEntry.getEntryType() == LogEntryType.SWITCH_TRAILER) {
			View trailerLayout = dlgLayout.findViewById(R.id.trailer_layout);
			trailerLayout.setVisibility(View.VISIBLE);
			View trailer2Layout = dlgLayout.findViewById(R.id.trailer2_layout);
			OtherInfo otherInfo = OtherInfo.parse(editedEntry.getOtherInfo());
			
			TextView originalTrailer1 = null;
			TextView originalTrailer2 = null;
			TextView editedTrailer1 = (TextView) dlgLayout.findViewById(R.id.trailerEditet1);
			TextView editedTrailer2 = (TextView) dlgLayout.findViewById(R.id.trailerEditet2);
			
			OtherInfo originalInfo = null;
			if (!isAdd) {
				originalTrailer1 = (TextView) dlgLayout.findViewById(R.id.trailerOriginal1);
				originalTrailer2 = (TextView) dlgLayout.findViewById(R.id.trailerOriginal2);
				originalInfo = OtherInfo.parse(softCopy.getOtherInfo());
				originalTrailer1.setText(originalInfo.Trailer1);
				originalTrailer2.setText(originalInfo.Trailer2);
			} 
			editedTrailer1.setText(otherInfo.Trailer1);
			editedTrailer2.setText(otherInfo.Trailer2);
			// For an edit, the second trailer row is hidden when it is unchanged.
			if (originalInfo != null) {
				if (originalInfo.Trailer2.equals(otherInfo.Trailer2)) {
					trailer2Layout.setVisibility(View.GONE);
				}
			}
		}
		if (!isAdd) {
			final String originalCity = softCopy.getCity();
			final String originalState = softCopy.getState();
			final String editedCity = editedEntry.getCity();
			final String editedState = editedEntry.getState();
			// The city/state comparison is hidden only when both city and state are unchanged; the
			// original values are still written to their fields.
			if (originalCity.equals(editedCity) &&
					originalState.equals(editedState)) {
				citystateRegion.setVisibility(View.GONE);
			}
	
			TextView cityOriginal = (TextView) dlgLayout.findViewById(R.id.cityOriginalField);
			TextView stateOriginal = (TextView) dlgLayout.findViewById(R.id.stateOriginalField);
			
			cityOriginal.setText(originalCity);
			stateOriginal.setText(originalState);
		}
		else {
			View original = dlgLayout.findViewById(R.id.citystate_original_layout);
			original.setVisibility(View.GONE);
		}
		TextView cityEditText = (TextView) dlgLayout.findViewById(R.id.cityEditedField);
		TextView stateEditText = (TextView) dlgLayout.findViewById(R.id.stateEditedField);
		
		cityEditText.setText(editedEntry.getCity());
		stateEditText.setText(editedEntry.getState());
		
		// Not cancelable, so the dialog closes only through its buttons or the speed watcher.
		AlertDialog.Builder builder = new AlertDialog.Builder(_context)
				.setCancelable(false)
				.setTitle(_context.getString(R.string.dispatcher_edit_agreement));
		
		// Real listeners are attached in onShow so that each button runs its own database writes
		// before dismissing.
		builder.setNegativeButton(_context.getString(R.string.disagree), null);
		builder.setPositiveButton(_context.getString(R.string.agree), null);
		builder.setNeutralButton(_context.getString(R.string.cancel), null);
		
		builder.setView(dlgLayout);

		editRequestDialog = builder.create();

		editRequestDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface _dialog) {
				
				// Only for the primary driver: checks every 300 ms and dismisses the dialog once
				// the GPS speed is above zero, without writing anything.
				if (isPrimaryDriver) {
					// Close the dialog once the vehicle starts moving
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							AlertDialog watched;
							while ((watched = editRequestDialog) != null
									&& watched
											.isShowing())
								try {
									Thread.sleep(300);
									if (ActionDetailActivity.getmGPS().getSpeed(false) > 0) {
										watched.dismiss();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
					});
					thread.start();
				}
				
				
					Button btnAgree = editRequestDialog
							.getButton(AlertDialog.BUTTON_POSITIVE);

					Button btnDisagree = editRequestDialog
							.getButton(AlertDialog.BUTTON_NEGATIVE);

					Button btnCancel = editRequestDialog
							.getButton(AlertDialog.BUTTON_NEUTRAL);

					// Agree marks the original deleted with HOS status 2 and gives the
					// dispatcher's entry status 1, saving each. Then one EDIT_ENTRY record per
					// entry is added with its new deleted flag and status. Each status is set
					// before the record reads it back.
					btnAgree.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LogEntryDatabaseHandler db = ActionDriverLogActivity.getInstance().getDatabaseHandler();
							
							if (!isAdd) {
								softCopy.setIsDeleted(true);
								softCopy.setHosStatus(2);
								db.updateLogger(softCopy);
							}

							editedEntry.setHosStatus(1);
							db.updateLogger(editedEntry);
													
							if (!isAdd)
							{
								LogEntry updEntryFirst = createUpdateEntry(softCopy, true);
								updEntryFirst.setHosStatus(softCopy.getHosStatus());
								db.addLogger(updEntryFirst, null);
							}
							
							LogEntry updEntry = createUpdateEntry(editedEntry, false);
							updEntry.setHosStatus(editedEntry.getHosStatus());
							db.addLogger(updEntry, null);
							
							// Timers are refreshed and a recalculate broadcast is sent only after
							// all database writes.
							ActionDriverLogActivity.getInstance().updateTimersText("editRequestDialog");
							_context.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
							
							editRequestDialog.dismiss();
							editRequestDialog = null;
						}
					});

					// Disagree does the reverse: the original is restored as not deleted with its
					// status kept, and the dispatcher's entry gets status 4 and is marked deleted.
					// Matching EDIT_ENTRY records follow.
					btnDisagree.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LogEntryDatabaseHandler db = ActionDriverLogActivity.getInstance().getDatabaseHandler();

							if (!isAdd)
							{
								softCopy.setIsDeleted(false);
								db.updateLogger(softCopy);
							}
							editedEntry.setHosStatus(4);
							editedEntry.setIsDeleted(true);
							db.updateLogger(editedEntry);
							
							if (!isAdd)
							{
								LogEntry updEntryFirst = createUpdateEntry(softCopy, false);
								updEntryFirst.setHosStatus(softCopy.getHosStatus());
								db.addLogger(updEntryFirst, null);
							}

							LogEntry updEntry = createUpdateEntry(editedEntry, true);
							updEntry.setHosStatus(editedEntry.getHosStatus());
							db.addLogger(updEntry, null);
							ActionDriverLogActivity.getInstance().updateTimersText("btnDisAgree");
							
							_context.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
							
							editRequestDialog.dismiss();
							editRequestDialog = null;
						}
					});

					// Cancel writes nothing to the database and leaves both entries as they were.
					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							editRequestDialog.dismiss();
							editRequestDialog = null;
						}
					});
				}
			});
		editRequestDialog.show();
	}

	/**
	 * Shows a modal OK alert that outside touches cannot close. Pressing OK moves focus to theView
	 * when one is given, ignoring any exception from the focus request.
	 */
	static public void showAlert(Activity activity, String title, String msg, final View theView) {
	       AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	        
	        // Setting Dialog Title
	        alertDialog.setTitle(title);
	        alertDialog.setMessage(msg);
	        alertDialog.setCanceledOnTouchOutside(false);
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	if (theView != null) {
	            		try {
	            			theView.requestFocus();
	            		} catch (Exception e) {}
	            	}
	            }
	        });
	        alertDialog.setIcon(R.drawable.ic_launcher);
	        alertDialog.show();
	    }
}
