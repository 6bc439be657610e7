package com.calvirix.driverlog.fragements;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.WLIService;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.List;

/**
 * Fragment hosting the driver's log actions. Every activity it starts reports back through
 * onActivityResult: 40001 for a truck or trailer change, 40002, and ACTIVITY_UNIDENTIFIED (40003).
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
	
	BroadcastReceiverBase rnyLocationReceiver;
	BroadcastReceiverBase reCalculateReceiver;
	
	private List<String> shippingDocument;
	
	Button resetCycleBtn;
	/**
	 * Static, so the flag is shared by every instance and outlives this fragment until the process
	 * ends.
	 */
	static boolean exitProgram = false;
	

	boolean canDoReset;
	
	AlertDialog currentDialog;
	
    private int ACTIVITY_UNIDENTIFIED = 40003;
    
    private boolean clickedOnResetCycle = false;

    boolean switchToLogin;
    
    long nextResetTime;

	boolean isReplaceTruckShown;

    long stateManualResetTimeTime;
    
    Runnable removeAgSourceCancelHandler;

    public boolean cycleResetWasDone;

	/**
	 * The primary driver clears both stored ids and unregisters both receivers before fragment 2
	 * is shown. A co-driver clears only the co-driver id and stops its looper. Each unregister has
	 * its own try so a failure in one cannot skip the other or the fragment switch.
	 */
	public void switchToLogin() {

        switchToLogin=false;
		if (isPrimaryDriver()) {
			
			// clean logged info
			PreferenceUtil.setLastID("");
			PreferenceUtil.setLastCoID("");
			try {
				if (reCalculateReceiver!=null)
					reCalculateReceiver.unRegister();
			}catch(Exception e){
				
			}
            try {
                if (rnyLocationReceiver!=null)
                    rnyLocationReceiver.unRegister();
            }catch(Exception e){

            }
			thisActivity.setFragement(2);
		}
		else {
			PreferenceUtil.setLastCoID("");
			if (DriverLogApplication.getApp().looperCoDriver!=null)
				DriverLogApplication.getApp().looperCoDriver.stop();
			thisActivity.setFragement(1);
		}
	}

	/**
	 * A primary driver ends the whole process. Stop failures are swallowed so that the log is
	 * still closed and System.exit still runs. A co-driver only drops the co-driver id and returns
	 * to fragment 1 while the process keeps running.
	 */
	public void exitProgram() {
		exitProgram = true;
		if (isPrimaryDriver()) {
			try {
				if (UnitConnectorBase.getInstance()!=null)
					UnitConnectorBase.getInstance().stopService();
				Intent i = new Intent(thisActivity, WLIService.class);
				thisActivity.stopService(i);
				thisActivity.finish();
			} catch (Exception e) {
			}
			Logger.closeLog();
			System.exit(0);
		}
		else {
			PreferenceUtil.setLastCoID("");
			thisActivity.setFragement(1);
		}
	}
	

	@Override
	public void doLogout(final Double odometer,final int origin) {

		
		Logger.v(thisActivity, "driverStatus", "Drver Logout");
		
		// A logout carries the given odometer and origin and no other details.
		addNewLogEntry(LogEntry.LogEntryType.LOGOUT, null, null, null, null,odometer,origin,false,null);

	}


	/**
	 * Dialogs are only shown while the fragment is attached and visible and the activity is alive.
	 * Showing one on a finishing or destroyed activity fails.
	 */
	public void showResetCycleMessage() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		if (PreferenceUtil.isCurrentCanadaRule()) {

			showResetCycleMessageForCanada();
			
		} 
		else {

			AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
			alertDialog.setTitle(thisActivity.getString(R.string.cycle_reset));
			String message = String.format(thisActivity.getString(R.string.click_on_the_reset_button_to_use_the_s_hours_off_duty_as_cycle_reset)
					, calculateTimers.getCycleResetTimeSec()/3600L);
			alertDialog.setMessage(message);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					thisActivity.getString(R.string.reset),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// These flags are set before the entry is added, so that code reacting
							// to the CYCLE_RESET entry already sees the reset as done.
							canDoReset = false;
							clickedOnResetCycle = true;
							cycleResetWasDone = true;
							nextResetTime=0;
							// otherInfo becomes "Start:<short date>, KEY:<millis>". If no start
							// time could be calculated (date 0 or less), it is null. For example,
							// 1700000000000 gives "...", RESET_START_INFO_KEY + ":1700000000000".
							long date = claculateStartResetTime();
							String otherInfo = date>0
							?"Start:"+getShortDate(date)
							+", "+CalculateTimers.RESET_START_INFO_KEY+":"+date
							:null;
							addNewLogEntry(LogEntry.LogEntryType.CYCLE_RESET,otherInfo, null, null,null,2);
							stateManualResetTimeTime = System.currentTimeMillis();
							resetCycleBtn.setVisibility(Button.GONE);
						}
					});

			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, thisActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
	
						}
			});
			
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.show();
		}

	}

	public void showResetCycleMessageForCanada() {
		String title = thisActivity.getString(R.string.switch_cycle);

		String message = String.format(thisActivity.getString(R.string.click_on_the_switch_button_to_switch_cycle),
				calculateTimers.getIsLongCycle() ? 1 : 2);
		String buttonTextSwitch = calculateTimers.getIsLongCycle()
			? String.format("%s 1\n%s", thisActivity.getString(R.string.switch_to_cycle), thisActivity.getString(R.string.reset_for_cycle1))
			: String.format("%s 2\n%s", thisActivity.getString(R.string.switch_to_cycle), thisActivity.getString(R.string.reset_for_cycle2));

		String buttonTextStay = !calculateTimers.getIsLongCycle()
			? String.format("%s 1\n%s", thisActivity.getString(R.string.stay_cycle), thisActivity.getString(R.string.reset_for_cycle1))
			: String.format("%s 2\n%s", thisActivity.getString(R.string.stay_cycle), thisActivity.getString(R.string.reset_for_cycle2));

		AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTextSwitch, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				canDoReset = false;
				cycleResetWasDone = true;
				nextResetTime = 0;

				// With no known status there is no off-duty start to calculate, so the reset is
				// timed from now.
				long date = getCurrentDriverStatus() == LogEntry.DriverStatus.UNKNOWN ?
					System.currentTimeMillis() : claculateStartResetTime();

				String otherInfo = date > 0
					? "Start:" + getShortDate(date) + ", " + CalculateTimers.RESET_START_INFO_KEY + ":" + date
					: null;
				// The entry names the cycle being switched to. A long cycle produces
				// SWITCH_TO_CYCLE_1 and a short one produces SWITCH_TO_CYCLE_2.
				addNewLogEntry(
					calculateTimers.getIsLongCycle() ? LogEntry.LogEntryType.SWITCH_TO_CYCLE_1 : LogEntry.LogEntryType.SWITCH_TO_CYCLE_2,
					otherInfo, null, null, null, 2
				);
				stateManualResetTimeTime = System.currentTimeMillis();
				resetCycleBtn.setVisibility(Button.GONE);
	
				LogEntry log = new LogEntry();
				getGPSFromBg(log);

				// Ask for a recalculation
				thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttonTextStay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.show();

	}
	
	public void showAddManifetDialog() {
		if (isVisible() == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dlg_add_manifest, null);
		TextView headerText = (TextView) layout.findViewById(R.id.headerText);
		final EditText manifestField = (EditText) layout.findViewById(R.id.manifest);
		final CheckBox cbClearList = (CheckBox) layout.findViewById(R.id.cbClearList);
		View clearListContainer = (View) layout.findViewById(R.id.clearListContainer);
		
		clearListContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cbClearList.setChecked(!cbClearList.isChecked());
			}
		});
		
		// Use the Builder class for convenient dialog construction	
		 builder.setView(layout)
			       .setTitle(R.string.add_manifest)
			       .setIcon(R.drawable.ic_launcher)
			       .setPositiveButton(R.string.ok, null)
			       .setNegativeButton(R.string.cancel, null);
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(false);
		
		String text = "Enter a new manifest number:";
		headerText.setText(Html.fromHtml(text));
		currentDialog.setIcon(R.drawable.ic_launcher);
		// The button listeners are attached in onShow because getButton only returns the buttons
		// once the dialog is shown. Replacing the builder's default handler keeps the dialog open
		// when input is rejected; only an explicit dismiss closes it.
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
			    
				Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			    b.setOnClickListener(new View.OnClickListener() {
	
			            @Override
			            public void onClick(View view) {
			            	String manifest = manifestField.getText().toString();
			            	if (manifest==null || manifest.length()==0) {
	       						showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.manifest_entry_was_not_set), manifestField);
	       						return;
			            	}
			            	shippingDocument.add(manifest);

   							String itemInfo = "Manifest:"+manifest;
   						    // When the list is cleared, the CLEAR entry is written before the ADD
   						    // entry, so the new manifest survives the clear. The same pair is
   						    // repeated for the co-driver only when a co-driver id is stored.
   						    if (cbClearList.isChecked())
   						    	addNewLogEntry(LogEntry.LogEntryType.CLEAR_MANIFEST, itemInfo, null, null,null,2);
   							addNewLogEntry(LogEntry.LogEntryType.ADD_MANIFEST, itemInfo, null, null,null,2);
   							
   						    if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
   						    	
   						    	if (cbClearList.isChecked()) {
   						    		addNewLogEntry(LogEntry.LogEntryType.CLEAR_MANIFEST, itemInfo, null, null,null,
   						    			2, false, PreferenceUtil.getLastCoID());
   						    	}
	   							addNewLogEntry(LogEntry.LogEntryType.ADD_MANIFEST, itemInfo, null, null,null,
	   									2, false, PreferenceUtil.getLastCoID());
   						    }
   						    
			            	currentDialog.dismiss();
			            }
			        });
			    
				currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					
		            @Override
		            public void onClick(View v) {
		                currentDialog.dismiss();
		            }
		        });
			}
		});
		currentDialog.show();

	}
	
	public void showSubmitMessage() {
		if (isVisible() == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dlg_submit, null);
		TextView licenseText = (TextView) layout.findViewById(R.id.licenseText);
		final EditText pinField = (EditText) layout.findViewById(R.id.pin);
		
		// Use the Builder class for convenient dialog construction
		if (PreferenceUtil.isCurrentCanadaRule()) {
			// The Canada rule changes only the certification text and the button labels. The
			// validation and the SUBMIT entry are the same as in the other branch.
			licenseText.setText("I hereby certify that my data entries and my record of duty status for this 24-hour period are true and correct.");
		    builder.setView(layout)
						.setTitle(R.string.submitting_todays_log)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(thisActivity.getString(R.string.submit_canada), null)
						.setNegativeButton(R.string.cancel_submit_canada, null);
		}
		else {
			builder.setView(layout)
						.setTitle(R.string.submitting_todays_log)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(thisActivity.getString(R.string.submit), null)
						.setNegativeButton(R.string.cancel, null);
		}
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(false);
		currentDialog.setIcon(R.drawable.ic_launcher);
		
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
	            	public void onClick(View view) {
	            	String s = pinField.getText().toString();
					if (s == null || s.length() == 0) {
						showAlert(thisActivity.getString(R.string.missing_input),
							thisActivity.getString(R.string.password_entry_must_be_set),
							pinField);
	       				return;
					}
   					License lic = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));
					// Expiry is only checked after the pin fails. A failure on an expired license
					// shows the expiry message; any other failure reports a password mismatch. The
					// dialog stays open in both cases.
					if (!lic.isValid(s)) {
						if (lic.isExpired()) {
							Logger.i("Submit", "Submit failed: Software License Expiration");
							showAlert(thisActivity.getString(R.string.wrong_input),
								thisActivity.getString(R.string.license_expiration),
								pinField);
						}
						else {
							Logger.i("Submit", "Submit failed: Enter invalid password");
							showAlert(thisActivity.getString(R.string.wrong_input), 
								thisActivity.getString(R.string.password_entry_does_not_match_login_password), 
								pinField);
						}
       					return;
					}
					addNewLogEntry(LogEntry.LogEntryType.SUBMIT, null, null, null,null,2);
					currentDialog.dismiss();
	            }
	        });
			    
				Button bn = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				bn.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
		                currentDialog.dismiss();
		            }
		        });
			}
		});
		currentDialog.show();
	}
	
	public void showChangePasswd() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		(new AlertDialog.Builder(thisActivity))
				.setTitle(R.string.password_changed)
				.setMessage(
						R.string.password_was_changed_by_the_server_application_will_exit_now)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

					// Confirming always exits. For a co-driver, exiting means returning to
					// fragment 1.
					public void onClick(DialogInterface dialog, int which) {
								exitProgram();
					}
				})
				.setIcon(R.drawable.ic_launcher)
				.show();
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_UNIDENTIFIED) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle b = data.getExtras();
				if (b!=null) {
					long from = b.getLong("from");
					reCalculateViolation(from);
				}
			}
		}
		// change truck / trailer result
		if (requestCode == 40001) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				if (b==null) return;
				double newOdometer = b.getDouble("extra_odo", 0);
				String city = b.getString("extra_city", "");
				String state = b.getString("extra_state", "");
				String coDriverId = b.getString("extra_co_driver_id", "");
				String truckId = b.getString("extra_truck", "");
				String prevTruboId = b.getString("extra_prev_truck", "");
				String truckTrailerId = b.getString("extra_trailer1", "");
				String trailerId = b.getString("extra_trailer2", "");
				String manifest = b.getString("extra_manifest", "");
				String longShortHaul = b.getString("extra_long_short_haul", "");
				int mode = b.getInt("extra_mode", 0);
				Vehicle vehicle = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getVehicleByTruckNumber(truckId);
				String otherInfo = ActionLoginActivity.addFieldToOtherText("Manifest", "", manifest);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Tractor", otherInfo, truckId);
				// The plate is added only when the truck number matches a known vehicle with a
				// plate.
				if (vehicle!=null && vehicle.PlateNumber!=null)
					otherInfo = ActionLoginActivity.addFieldToOtherText("PlateNumber", otherInfo, vehicle.PlateNumber);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Prev Tractor", otherInfo, prevTruboId);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer1", otherInfo, truckTrailerId);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer2", otherInfo, trailerId);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Drive", otherInfo, longShortHaul);
				otherInfo = ActionLoginActivity.addFieldToOtherText("Co Driver ID", otherInfo, coDriverId);

				if (mode==1) {
					int cargoType = b.getInt("extra_cargo_type", 0);
					PreferenceUtil.setCurrentCagroType(cargoType);

					otherInfo = ActionLoginActivity.addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(cargoType).getName());

					addNewLogEntry(LogEntry.LogEntryType.SWITCH_TRUCK,otherInfo,null, city, state, newOdometer, 2,false,null);
					PreferenceUtil.getLastTruckNumber();
					PreferenceUtil.putLastTruckNumber(truckId);

					// This runs after the new truck number has been stored. It receives the
					// previous truck id from the result, not the stored value.
					LicenseManager.switchTruckActiveDriverHandler(prevTruboId, truckId, PreferenceUtil.getLastID());
					PreferenceUtil.putLastTrailer1Number(truckTrailerId);
					PreferenceUtil.putLastTrailer2Number(trailerId);
				}
				else if (mode==2) {
					addNewLogEntry(LogEntry.LogEntryType.SWITCH_TRAILER,otherInfo,null, city, state, newOdometer, 2,false,null);
					PreferenceUtil.putLastTrailer1Number(truckTrailerId);
					PreferenceUtil.putLastTrailer2Number(trailerId);
				}
				// The GPS service is restarted with the new truck id for both modes, and only for
				// the primary driver.
				if (isPrimaryDriver())
					thisActivity.restartWliGPSService(getCurrentDriverId(), truckId);
				isReplaceTruckShown=false;
            }
			else {
				// On cancel, or when no data is returned, the device service is forced to restart
				// instead.
				Intent intent = new Intent("com.calvirix.driverlog.start_device_service");
				intent.putExtra("forceRestart",true);
					thisActivity.sendBroadcast(intent);
			}

			// This runs whatever the result of the change screen was.
			if (isPrimaryDriver())
				checkUpdatedTruckNumber();
		}
		
		if (requestCode == 40002) {
			// Both steps run whatever the result code is. The driver is asked for a new state only
			// on RESULT_OK while the driver is still in AG_EXEMPTION_USE.
			checkAgExemption();
			updateAll(true);
			if (resultCode == Activity.RESULT_OK) {
				if (getCurrentDriverStatus()==LogEntry.DriverStatus.AG_EXEMPTION_USE){
					askDriverTheNewState("removeAgSource", null, removeAgSourceCancelHandler);
				}
			}
		}
	}

	public void showChangeTruckDialog() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		Intent intent = new Intent(thisActivity, ChangeTruckActivity.class);
		// Mode 1 selects a truck change. The result returns under request 40001 with the same
		// extra_mode.
		intent.putExtra("extra_mode", 1);
		startActivityForResult(intent, 40001);
	}
	
	public void showChangeTrailerDialog() {
		if (isAdded() == false || isVisible() == false
				|| thisActivity.isDestroyed() == true
				|| thisActivity.isFinishing() == true) {
			return;
		}
		Intent intent = new Intent(thisActivity, ChangeTruckActivity.class);
		// Mode 2 selects a trailer change and shares request 40001 with the truck change.
		intent.putExtra("extra_mode", 2);
		startActivityForResult(intent, 40001);
	}
}
