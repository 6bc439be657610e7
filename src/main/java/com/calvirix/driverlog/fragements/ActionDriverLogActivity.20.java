package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.LogEntry.DriverStatus;
import com.calvirix.driverlog.calculateLogic.LogEntry.LogEntryType;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.BoundaryUtils;
import com.calvirix.driverlog.utils.BoundaryUtils.LatLng;
import com.calvirix.driverlog.utils.Lang;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.ArrayList;
import java.util.List;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

	static boolean exitProgram = false;

	AlertDialog currentDialog = null;
	private List<String> shippingDocument;

	/**
	 * One selectable entry in the state list: the log entry type plus an optional reason, where
	 * "Break" marks an off duty break.
	 */
	class StateItem {
		LogEntryType state;
		String reason = null;

		public LogEntryType getState() {
			return state;
		}

		public StateItem(LogEntryType pState) {
			state = pState;
		}

		public StateItem(LogEntryType pState, String reason) {
			state = pState;
			this.reason = reason;
		}

		/**
		 * Compared case-insensitively; a null reason is never a break.
		 */
		boolean isBreak() {
			return reason != null && reason.equalsIgnoreCase("Break");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			String result = "";
			// EMPTY shows as a blank row.
			if (state == LogEntryType.EMPTY)
				return result;

			// Under the bus rule, switch truck is labelled as switching vehicle.
			if (state == LogEntryType.SWITCH_TRUCK && PreferenceUtil.isBusRule())
				return Lang.toLocale(thisActivity, "Switch Vehicle").toUpperCase();

			return Lang.toLocale(thisActivity, state.lowerString()).toUpperCase();
		}

		public void stateItemAction() {
			Logger.i("Change state", String.format("Driver select %s state", state.toString()));
			if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
				// Under the new Canada rules, with no engine unit connected, a driver in personal
				// use or yard moves cannot pick a duty state, fueling or inspection, and can log
				// out only from statuses other than yard moves.
				if (!UnitConnectorBase.isUnitConnectedBase() && (state.isDriverState() || state == LogEntryType.FUELING
						|| state == LogEntryType.INSPECTION || (state == LogEntryType.LOGOUT && getCurrentDriverStatus() == DriverStatus.YARD_MOVES))) {
					if (getCurrentDriverStatus() == DriverStatus.AUTHORIZED_PERSONAL_USE) {
						showAlert(thisActivity.getString(R.string.note),
								thisActivity.getString(R.string.cannot_change_personal_use_state_without_ecm));
						return;
					} else if (getCurrentDriverStatus() == DriverStatus.YARD_MOVES) {
						showAlert(thisActivity.getString(R.string.note),
								thisActivity
										.getString(state == LogEntryType.LOGOUT
												? R.string.cannot_logout_on_yard_moves_without_ecm
												: R.string.cannot_change_yard_moves_state_without_ecm));
						return;
					}
				}
			}
			// Stays null for every state except on duty, so the state dialog gets no follow-up
			// action in those cases.
			Runnable action = null;
			switch (state) {

			case EMPTY:
				return;
			case STATE_ON_DUTY:
				action = new OnDutyAction();
				break;
			case STATE_ADVERSE_DRIVING:
				// Adverse driving is refused while a deferral is active; otherwise it falls
				// through to the common state change with no follow-up action.
				if (calculateTimers.isDeferral()) {
					showAlert(thisActivity.getString(R.string.attention),
							thisActivity.getString(R.string.adverse_driving_when_deferral));
					return;
				}
				break;

			case FUELING:
				// Fueling is only logged from on duty not driving; from any other status the
				// driver is first taken to on duty and the fueling dialog runs afterwards.
				if (getCurrentDriverStatus() != LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
					showNewStateInfoDialog(LogEntryType.STATE_ON_DUTY,
							thisActivity.getString(R.string.on_duty_before_fueling_title), "Fueling", new Runnable() {
								@Override
								public void run() {
									showFuelingDialog();
								}
							});
				} else {
					showFuelingDialog();
				}
				return;
			case INSPECTION:
				// Same rule as fueling: inspection needs on duty not driving first.
				if (getCurrentDriverStatus() != LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
					showNewStateInfoDialog(LogEntryType.STATE_ON_DUTY,
							thisActivity.getString(R.string.on_duty_before_inspection_title), "Inspection", new Runnable() {
								@Override
								public void run() {
									showInspectionDialog();
								}
							});

				} else {
					showInspectionDialog();

				}
				return;
			case COMMENT:
				showNewStateInfoDialog(state, thisActivity.getString(R.string.driver_note), null);
				return;
			case SUBMIT:
				showSubmitMessage();
				return;
			case LOGOUT:
				// A force-online license needs a network connection to log out; without one the
				// driver only gets a toast.
				if (LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).isForceOnline() && !thisActivity.isNetworkAvailable()) {
					showToast(String.format(thisActivity.getString(R.string.no_network_for), thisActivity.getString(R.string.logout)));
				} else {
					showLogoutAlert(null);
				}
				return;
			case SWITCH_TRUCK:
				// The order matters: a status that needs an odometer capture blocks the switch
				// first, then a recorded co-driver must be removed, and only then is the truck
				// dialog shown.
				if (getCurrentDriverStatus().isNeedCaptureOdometer()) {
					showCantSwitchingVehiclesAlert();
				} else if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
					showRemoveCoDriverBeforeSwitchingVehiclesAlert();
				} else {
					showChangeTruckDialog();
				}
				return;
			case SWITCH_TRAILER:
				showChangeTrailerDialog();
				return;
			case ADD_MANIFEST:
				showAddManifetDialog();
				return;
			case EXIT:
				exitProgram();
				return;
			case AUTHORIZED_PERSONAL_USE:
				if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules() && !UnitConnectorBase.isUnitConnectedBase()) {
					showAlert(thisActivity.getString(R.string.cant_enter_personal_use_title),
							thisActivity.getString(R.string.cannot_change_personal_use_state_without_ecm));
					return;
				} else if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
					// Today's personal use distance is converted per country before it is compared
					// with the daily maximum, which the message reports in km.
					if (Utils.odometerPerCountry(calculateTimers.getPersonalUseMilesToday()) > calculateTimers.getMaxPersonalUseInDay()) {
						showAlert(thisActivity.getString(R.string.personal_ude_exceeds_title),
								thisActivity.getString(R.string.personal_ude_exceeds_message)
										+ calculateTimers.getMaxPersonalUseInDay() + " km.");
						return;
					}
				}
				// Reaching this break means the personal use checks passed and the shared state
				// change below runs.
				break;
			case YARD_MOVES:
				if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules() && !UnitConnectorBase.isUnitConnectedBase()) {
					showAlert(thisActivity.getString(R.string.cant_enter_yard_move_title),
							thisActivity.getString(R.string.cannot_change_yard_moves_state_without_ecm));
					return;
				} else if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
					// If GPS gives no location the facility check is skipped and yard moves stay
					// allowed.
					Location curLocation = ActionDetailActivity.getmGPS().getLocation(false);
					if (curLocation != null) {
						ArrayList<LatLng[]> facilities = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getFacilities();
						// Yard moves are only allowed inside one of the licensed facilities
						boolean inYard = false;
						// A null or empty facility list leaves inYard false, so yard moves are
						// refused everywhere.
						if (facilities != null) {
							for (LatLng[] facility : facilities) {
								if (BoundaryUtils.PointIsInRegion(curLocation.getLatitude(), curLocation.getLongitude(), facility)) {
									inYard = true;
									break;
								}
							}
						}
						if (!inYard) {
							showAlert(thisActivity.getString(R.string.cant_enter_yard_move_title),
									thisActivity.getString(R.string.cannot_change_yard_moves_state_out_of_yard));
							return;
						}
					}
				}
				break;
			case AG_SOURCE_SET:
				// The result comes back to onActivityResult under this request code.
				startActivityForResult(new Intent(thisActivity, AgSourcesActivity.class), 40002);
				return;
			default:
				break;
			}

			// Ignore selecting the current state, except switching between off duty and break
			if (getCurrentDriverStatus().getLogEntryType().id() != state.id()
					|| (getCurrentDriverStatus() == DriverStatus.OFF_DUTY && isBreak())
					|| (getCurrentDriverStatus() == DriverStatus.OFF_DUTY_BREAK && !isBreak())) {
				// The primary driver cannot change state while the vehicle is moving
				if (!isPrimaryDriver() || ActionDetailActivity.getmGPS().getSpeed(false) <= 0) {
					showNewStateInfoDialog(state, null, reason, action);
				}
			}
		}
	}

	/**
	 * Values for OnDutyAction.reason.
	 */
	class OnDutyReasons {
		public static final int ROAD_SIDE_INSPECTION = 0;
		public static final int FUELING = 1;
		public static final int LOADING = 2;
		public static final int UNLOADING = 3;
		public static final int BREAKDOWN = 4;
		public static final int PRE_TRIP_INSPECTION = 5;
		public static final int POST_TRIP_INSPECTION = 6;
	}

	public class OnDutyAction implements Runnable {

		/**
		 * -1 means no reason was chosen, so neither overweight prompt appears.
		 */
		public int reason = -1;

		@Override
		public void run() {
			// Only unloading while on the overweight cargo type offers a switch to property, and
			// only loading while not on overweight offers a switch to overweight; any other reason
			// does nothing.
			if (PreferenceUtil.isOverweightRuleEnabled()) {
				if (reason == OnDutyReasons.UNLOADING && PreferenceUtil.getCurrentCagroType() == Rules.CargoType.OVERWEIGHT.getId()) {

					// Not cancelable, so the driver must choose either to keep the overweight rule
					// or to switch.
					currentDialog = new AlertDialog.Builder(thisActivity)
							.setTitle(thisActivity.getString(R.string.switch_to_overweight_title))
							.setMessage(R.string.dlg_switch_to_property_message).setCancelable(false)
							.setNegativeButton(getString(R.string.continue_overweight_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Driver clicked on Continue Overweight Rule");
								}
							}).setPositiveButton(getString(R.string.switch_to_property_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Switch to Property Rule");

									int cargotype = Rules.CargoType.PROPERTY.getId();
									Vehicle veh = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getVehicleByTruckNumber(PreferenceUtil.getLastTruckNumber());
									// The field order here is cargo, manifest, tractor, plate,
									// trailers, haul type and co-driver, the same as in the
									// overweight branch below.
									String otherInfo = "";

									otherInfo = ActionLoginActivity.addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(cargotype).getName());
									if (shippingDocument != null && shippingDocument.size() > 0) {
										String shipNumbers = TextUtils.join(" ", shippingDocument);
										// Document numbers are joined by spaces and cut to 40
										// characters; for example "A1", "B2" and "C3" give "A1 B2
										// C3".
										otherInfo = ActionLoginActivity.addFieldToOtherText("Manifest", otherInfo, shipNumbers.substring(0, Math.min(shipNumbers.length(), 40)));
									}
									otherInfo = ActionLoginActivity.addFieldToOtherText("Tractor", otherInfo, PreferenceUtil.getLastTruckNumber());
									if (veh != null && veh.PlateNumber != null)
										otherInfo = ActionLoginActivity.addFieldToOtherText("PlateNumber", otherInfo, veh.PlateNumber);
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer1", otherInfo, PreferenceUtil.getLastTrailer1Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer2", otherInfo, PreferenceUtil.getLastTrailer2Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Drive", otherInfo, calculateTimers.isShortHaul() ? "Short Haul" : "Long Haul");
									otherInfo = ActionLoginActivity.addFieldToOtherText("Co Driver ID", otherInfo, PreferenceUtil.getLastCoID());

									// The new cargo type is saved before the change is logged as a
									// switch truck entry carrying the vehicle details.
									PreferenceUtil.setCurrentCagroType(cargotype);
									addNewLogEntry(LogEntryType.SWITCH_TRUCK, otherInfo, null, null, null, null, 2, false, null);
								}
							}).setIcon(R.drawable.ic_launcher).create();
					currentDialog.setIcon(R.drawable.ic_launcher);
					currentDialog.show();
				}
				if (reason == OnDutyReasons.LOADING && PreferenceUtil.getCurrentCagroType() != Rules.CargoType.OVERWEIGHT.getId()) {

					currentDialog = new AlertDialog.Builder(thisActivity)
							.setTitle(thisActivity.getString(R.string.switch_to_overweight_title))
							.setMessage(R.string.dlg_switch_to_overweight_message).setCancelable(false)
							.setNegativeButton(getString(R.string.continue_property_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Driver clicked on Continue Overweight Rule");
								}
							}).setPositiveButton(getString(R.string.switch_to_overweight_rule), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.i("Loading", "Switch to Overweight Rule");

									int cargotype = Rules.CargoType.OVERWEIGHT.getId();
									Vehicle veh = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId()).getVehicleByTruckNumber(PreferenceUtil.getLastTruckNumber());
									String otherInfo = "";

									otherInfo = ActionLoginActivity.addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(cargotype).getName());
									if (shippingDocument != null && shippingDocument.size() > 0) {
										String shipNumbers = TextUtils.join(" ", shippingDocument);
										otherInfo = ActionLoginActivity.addFieldToOtherText("Manifest", otherInfo, shipNumbers.substring(0, Math.min(shipNumbers.length(), 40)));
									}
									otherInfo = ActionLoginActivity.addFieldToOtherText("Tractor", otherInfo, PreferenceUtil.getLastTruckNumber());
									if (veh != null && veh.PlateNumber != null)
										otherInfo = ActionLoginActivity.addFieldToOtherText("PlateNumber", otherInfo, veh.PlateNumber);
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer1", otherInfo, PreferenceUtil.getLastTrailer1Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Trailer2", otherInfo, PreferenceUtil.getLastTrailer2Number());
									otherInfo = ActionLoginActivity.addFieldToOtherText("Drive", otherInfo, calculateTimers.isShortHaul() ? "Short Haul" : "Long Haul");
									otherInfo = ActionLoginActivity.addFieldToOtherText("Co Driver ID", otherInfo, PreferenceUtil.getLastCoID());

									PreferenceUtil.setCurrentCagroType(cargotype);
									addNewLogEntry(LogEntryType.SWITCH_TRUCK, otherInfo, null, null, null, null, 2, false, null);
								}
							}).setIcon(R.drawable.ic_launcher).create();
					currentDialog.setIcon(R.drawable.ic_launcher);
					currentDialog.show();
				}
			}
		}

	}

}
