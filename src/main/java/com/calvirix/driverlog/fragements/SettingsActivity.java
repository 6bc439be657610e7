/*
 * Shows the settings screen built from R.xml.preferences and keeps each preference's summary line
 * in step with the value stored in the default SharedPreferences. onCreateView caches the host
 * activity and the preferences, fills the summaries through the update methods and sets the
 * device-connection switches from PreferenceUtil. For admins it also starts a one-second timer
 * that shows queued SyncServerData messages as toasts. While resumed, the fragment listens for
 * stored changes, re-runs the matching update, makes switching on one connection type clear the
 * others, and sends broadcasts to start the device service.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be hosted by ActionDetailActivity, because onResume casts getActivity() to that type.
 */
public class SettingsActivity extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Host activity cached in onCreateView; the click handler, the timer task and the change
     * listener all use it after that.
     */
    Activity thisActivity;
    /**
     * Set in onCreateView before any update method runs; updateField, updateTimeZone,
     * updateGroupID and the two URI methods all read from it.
     */
    SharedPreferences sharedPrefs;
    /**
     * Created with the fragment so that cancel() in startUpdateTimer and onDestroyView always has
     * a Timer to act on; startUpdateTimer replaces it because a cancelled Timer cannot take new
     * tasks.
     */
    Timer updateTimeTimer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        getActivity().setTheme(R.style.AppTheme);

        findPreference("sleeper_berth_pref");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The activity and preferences are cached here, before the update calls below, because
        // those calls depend on them.
        thisActivity = getActivity();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The checkConnection entry acts as a button rather than as a stored value.
        Preference button = findPreference("checkConnection");

        // tapping the button runs a server sync
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts a sync from the last ID held by PreferenceUtil; returning true marks the
                // click as handled.
                SyncServerData sProgram = new SyncServerData(thisActivity, PreferenceUtil.getLastID());
                sProgram.action(null);
                return true;
            }
        });


        // The license-server entry stays only for WLI admins and is removed from the screen for
        // everyone else; the null check covers a preference layout without that entry.
        Preference p = findPreference("license_server_uri");

        if (p != null) {
            if (PreferenceUtil.isWLIAdmin()) {
                updateWLILicenseUri();
            }
            else {
                getPreferenceScreen().removePreference(p);
            }
        }

        // Each update call reads the current value and writes the summary;
        // onSharedPreferenceChanged makes the same calls again when a value changes.
        updateWLIUri();

        updateGroupID();

        updateField("carrier", "carrier name", null);

        updateField("address", "main office address", null);

        updateField("company_logo", "company logo", null);

        updateTimeZone();

        updateGetChangeToOnDutyStateTime();

        updateField("change_to_driving_after_min", "change to driving state after time","Change to Driving state after moving for more then %s minute(s).");

        updateGetAutoChangeDriveStateSpeed();

        updateSpeedLimit();

        updateDisableGuiStart();

        updateField("gps_send_interval_min", "send location interval while driving", "Every %s min.");

        updateField("gps_stop_interval_min", "send location interval while in Stop", "Every %s min.");

        updateField("warn_time_min", "time warning before violation","Warning when less then %s minutes before violation.");

        updateField("warn_popup_dialog_time_min", "time popup before violation","Popup message when less then %s minutes before violation.");

        updateField("wli_bluelink_connect_device", "BlueLink device ID","Only connect to BlueLink devices that contain \"%s\" in their ID");

        // Only admins get the timer that turns queued sync messages into toasts.
        if (PreferenceUtil.isAdmin()) {
            startUpdateTimer();
        }

        // The connection switches take their checked state from PreferenceUtil's getters.
        SwitchPreference blueLinkPref = (SwitchPreference) findPreference("wli_bluelink_connect");

        boolean bC = PreferenceUtil.shouldConnectBlueLink();

        blueLinkPref.setChecked(bC);

        SwitchPreference blePref = (SwitchPreference) findPreference("wli_stxble_connect");

        blePref.setChecked(PreferenceUtil.shouldConnectStxBle());

        SwitchPreference piccoloPref = (SwitchPreference) findPreference("wli_piccolo_connect");

        piccoloPref.setChecked(PreferenceUtil.shouldConnectPiccolo());


        SwitchPreference piccoloWifiPref = (SwitchPreference) findPreference("wli_piccolo_wifi_direct_connect");

        piccoloWifiPref.setChecked(PreferenceUtil.shouldConnectPiccoloWiFidirect());

        SwitchPreference piccoloUsbPref = (SwitchPreference) findPreference("wli_piccolo_usb_connect");

        piccoloUsbPref.setChecked(PreferenceUtil.shouldConnectPiccoloUsb());


        // The BlueLink limit switch can be used only while the STX BLE or BlueLink switch is on;
        // with both off it is also forced off.
        SwitchPreference blueLinkStep2Limit = (SwitchPreference) findPreference("wli_bluelink_limit_connection");
        blueLinkStep2Limit.setEnabled(blePref.isChecked() || blueLinkPref.isChecked());
        if (!blePref.isChecked() && !blueLinkPref.isChecked()) {
            blueLinkStep2Limit.setChecked(false);
        }

        return v;
    }

    /**
     * Cancels any running timer, then schedules a task to run after 100 ms and every 1000 ms after
     * that. The task runs on the Timer thread, so it posts to the UI thread before showing a
     * toast. Each tick polls at most one message, so five queued messages take about five seconds
     * to appear.
     */
    private void startUpdateTimer() {
        updateTimeTimer.cancel();
        updateTimeTimer = new Timer();
        updateTimeTimer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Nothing is shown once the program reports that it is exiting.
                        if (ActionDriverLogActivity.programIsExiting())
                            return;

                        if (SyncServerData.messageQueue.size() > 0) {
                            String msg = SyncServerData.messageQueue.poll();
                            ActionDriverLogActivity.showToast(thisActivity, msg);
                        }
                    }
                });

            }

        }, 100, 1000);

    }

    /**
     * The summary uses the minutes from PreferenceUtil. For example, 30 gives "Suggest change to
     * On-Duty state after not driving for 30 min.", while zero or a negative value reads as
     * disabled.
     */
    public void updateGetChangeToOnDutyStateTime() {
        int ms = PreferenceUtil.getChangeToOnDutyStateTime();

        EditTextPreference edp = (EditTextPreference) findPreference("change_to_on_duty_after_min");
        String summary = "Suggest change to On-Duty state after not driving for " + ms + " min.";
        if (ms <= 0) {
            summary = "Suggest change to On-Duty state - disabled";
        }

        edp.setSummary(summary);
    }

    /**
     * The summary shows the mph threshold from PreferenceUtil; for example, 45 gives "Once over:
     * 45mph - auto change to Drive State".
     */
    public void updateGetAutoChangeDriveStateSpeed() {
        int sl = PreferenceUtil.getAutoChangeDriveStateSpeed();

        EditTextPreference edp = (EditTextPreference) findPreference("auto_change_to_drive_state");
        edp.setSummary("Once over: " + sl + "mph - auto change to Drive State");
    }

    /**
     * For example, 55 gives "Current speed limit: 55mph".
     */
    public void updateSpeedLimit() {
        int sl = PreferenceUtil.getSpeedLimit();

        EditTextPreference edp = (EditTextPreference) findPreference("speed_limit");
        edp.setSummary("Current speed limit: " + sl + "mph");
    }

    /**
     * For example, 5 gives "GUI disabled when moving past: 5mph".
     */
    public void updateDisableGuiStart() {
        int sl = PreferenceUtil.getDisableGuiStart();

        EditTextPreference edp = (EditTextPreference) findPreference("disable_gui_start");
        edp.setSummary("GUI disabled when moving past: " + sl + "mph");
    }

    /**
     * The stored value itself becomes the summary. A blank value falls back to the descriptive
     * text, and an absent key yields that same text through the getString default.
     */
    public void updateTimeZone() {
        String key = "time_zone";
        String summary = "Time zone to be used in time values display";
        String v = sharedPrefs.getString(key, summary);

        if ((v != null) && (v.trim().length() != 0)) {
            summary = v;
        }

        ListPreference edp = (ListPreference) findPreference(key);
        edp.setSummary(summary);

    }

    /**
     * Builds the summary for a text preference: the stored value, or that value inserted into
     * format when one is given; for example, "5" with "Every %s min." gives "Every 5 min.". A
     * blank value keeps "Tap to edit " plus the description. That text is also the getString
     * default, so an absent key gives the same text, which passes the blank check and, with a
     * format, is itself inserted into it. The key must name an EditTextPreference because of the
     * cast.
     */
    public void updateField(String key, String description, String format) {

        String summary = "Tap to edit " + description;
        String v = sharedPrefs.getString(key, summary);

        if ((v != null) && (v.trim().length() != 0)) {
            if (format != null) {
                summary = String.format(format, v);
            }
            else {
                summary = v;
            }
        }

        EditTextPreference edp = (EditTextPreference) findPreference(key);
        edp.setSummary(summary);
    }

    /**
     * Same pattern as updateField with no format: the stored group ID is shown, or the tap-to-edit
     * text when the value is blank or absent.
     */
    public void updateGroupID() {
        String key = "group_id";
        String defValue = "Tap to edit Group ID";

        String v = sharedPrefs.getString(key, defValue);

        String summary = defValue;

        if ((v != null) && (v.trim().length() != 0)) {
            summary = v;
        }

        EditTextPreference edp = (EditTextPreference) findPreference(key);
        edp.setSummary(summary);
    }

    /**
     * Shows the stored license server address, or the tap-to-set text when the value is null,
     * blank or absent.
     */
    public void updateWLILicenseUri() {
        String key = "license_server_uri";
        String defValue =  "Tap to set License server address";
        String summary = sharedPrefs.getString(key, defValue);

        if ((summary == null) || (summary.trim().length() == 0)) {
            summary = defValue;
        }

        EditTextPreference edp = (EditTextPreference) findPreference(key);
        edp.setSummary(summary);
    }

    /**
     * Shows the stored server address, or the tap-to-set text when the value is null, blank or
     * absent.
     */
    public void updateWLIUri() {
        String key = "wli_server_uri";
        String defValue =  "Tap to set server address";
        String summary =  sharedPrefs.getString(key, defValue);

        if ((summary == null) || (summary.trim().length() == 0)) {
            summary = defValue;
        }

        EditTextPreference edp = (EditTextPreference) findPreference(key);
        edp.setSummary(summary);
    }

    /**
     * Receives each stored change while registered (onResume to onPause) and dispatches on the
     * key, either to refresh that preference's summary or to apply the switch rules. Keys not
     * listed here are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("carrier")) {
            updateField("carrier", "carrier name", null);
        }
        else if (key.equals("address")) {
            updateField("address", "main office address", null);
        }
        else if (key.equals("company_logo")) {
            updateField("company_logo", "company logo", null);

            // After the logo summary refreshes, the host activity is passed to
            // ActionDetailActivity.checkLogoChanged.
            ActionDetailActivity.checkLogoChanged(thisActivity);
        }
        else if (key.equals("wli_server_uri")) {
            updateWLIUri();
        }
        else if (key.equals("group_id")) {
            updateGroupID();
        }
        else if (key.equals("access_pass")) {
            // no summary to update
        }
        else if (key.equals("time_zone")) {
            updateTimeZone();

            PreferenceUtil.clearTimeZone();
        }
        else if (key.equals("speed_limit")) {
            updateSpeedLimit();
        }
        else if (key.equals("disable_gui_start")) {
            updateDisableGuiStart();
        }
        else if (key.equals("license_server_uri")) {
            updateWLILicenseUri();
        }
        else if (key.equals("change_to_on_duty_after_min")) {
            updateGetChangeToOnDutyStateTime();
        }
        else if (key.equals("auto_change_to_drive_state")) {
            updateGetAutoChangeDriveStateSpeed();
        }
        else if (key.equals("gps_send_interval_min")) {
            updateField("gps_send_interval_min", "send location interval while driving", "Every %s min.");
        }
        else if (key.equals("gps_stop_interval_min")) {
            updateField("gps_stop_interval_min", "send location interval while in Stop", "Every %s min.");
        }
        else if (key.equals("warn_time_min")) {
            updateField("warn_time_min", "time warning before violation","Warning when less then %s minutes before violation.");
        }
        else if (key.equals("warn_popup_dialog_time_min")) {
            updateField("warn_popup_dialog_time_min", "time popup before violation","Popup message when less then %s minutes before violation.");
        }
        else if (key.equals("change_to_driving_after_min")) {
            updateField("change_to_driving_after_min", "change to driving state after time","Change to Driving state after moving for more then %s minute(s).");
        }
        else if (key.equals("wli_bluelink_connect_device")) {
            updateField("wli_bluelink_connect_device", "BlueLink device ID","Only connect to BlueLink devices that contain \"%s\" in their ID");
        }
        else if (key.equals("wli_bluelink_connect")) {
            // Turning BlueLink on clears the other four connection switches, leaving only this one
            // on. setChecked stores each cleared value, so this listener runs again under those
            // keys when a value actually changes. Only start_device_service is broadcast here,
            // without the connect action that the other switches send.
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            if (spp.isChecked()) {
                SwitchPreference ble = (SwitchPreference) findPreference("wli_stxble_connect");
                SwitchPreference pic = (SwitchPreference) findPreference("wli_piccolo_connect");
                SwitchPreference picwf = (SwitchPreference) findPreference("wli_piccolo_wifi_direct_connect");
                SwitchPreference picusb = (SwitchPreference) findPreference("wli_piccolo_usb_connect");

                ble.setChecked(false);
                pic.setChecked(false);
                picwf.setChecked(false);
                picusb.setChecked(false);
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
            }

            // Here the limit switch follows this switch's own state: it is enabled while BlueLink
            // is on, and disabled and unchecked when BlueLink is off.
            SwitchPreference blueLinkStep2Limit = (SwitchPreference) findPreference("wli_bluelink_limit_connection");
            blueLinkStep2Limit.setEnabled(spp.isChecked());
            if (!spp.isChecked()) {
                blueLinkStep2Limit.setChecked(false);
            }

        }
        else if (key.equals("wli_stxble_connect")) {
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            // Turning STX BLE on clears the other four connection switches. It then broadcasts
            // both the device-service start and the connect action.
            if (spp.isChecked()) {
                SwitchPreference pic = (SwitchPreference) findPreference("wli_piccolo_connect");
                SwitchPreference bl = (SwitchPreference) findPreference("wli_bluelink_connect");
                SwitchPreference picwf = (SwitchPreference) findPreference("wli_piccolo_wifi_direct_connect");
                SwitchPreference picusb = (SwitchPreference) findPreference("wli_piccolo_usb_connect");

                pic.setChecked(false);
                bl.setChecked(false);
                picwf.setChecked(false);
                picusb.setChecked(false);

                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.comnnect_to_unit"));
            }

            // The limit switch follows the STX BLE switch here in the same way as in the BlueLink
            // branch.
            SwitchPreference blueLinkStep2Limit = (SwitchPreference) findPreference("wli_bluelink_limit_connection");
            blueLinkStep2Limit.setEnabled(spp.isChecked());
            if (!spp.isChecked()) {
                blueLinkStep2Limit.setChecked(false);
            }
        }
        else if (key.equals("wli_piccolo_connect")) {
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            // The three Piccolo branches clear the other four switches and send both broadcasts,
            // but they do not set the limit switch themselves.
            if (spp.isChecked()) {
                SwitchPreference ble = (SwitchPreference) findPreference("wli_stxble_connect");
                SwitchPreference bl = (SwitchPreference) findPreference("wli_bluelink_connect");
                SwitchPreference picwf = (SwitchPreference) findPreference("wli_piccolo_wifi_direct_connect");
                SwitchPreference picusb = (SwitchPreference) findPreference("wli_piccolo_usb_connect");

                ble.setChecked(false);
                bl.setChecked(false);
                picwf.setChecked(false);
                picusb.setChecked(false);

                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.comnnect_to_unit"));
            }
        }
        else if (key.equals("wli_piccolo_wifi_direct_connect")) {
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            if (spp.isChecked()) {
                SwitchPreference pic = (SwitchPreference) findPreference("wli_piccolo_connect");
                SwitchPreference bl = (SwitchPreference) findPreference("wli_bluelink_connect");
                SwitchPreference ble = (SwitchPreference) findPreference("wli_stxble_connect");
                SwitchPreference picusb = (SwitchPreference) findPreference("wli_piccolo_usb_connect");

                pic.setChecked(false);
                bl.setChecked(false);
                ble.setChecked(false);
                picusb.setChecked(false);

                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.comnnect_to_unit"));
            }
        }
        else if (key.equals("wli_piccolo_usb_connect")) {
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            if (spp.isChecked()) {
                SwitchPreference pic = (SwitchPreference) findPreference("wli_piccolo_connect");
                SwitchPreference bl = (SwitchPreference) findPreference("wli_bluelink_connect");
                SwitchPreference ble = (SwitchPreference) findPreference("wli_stxble_connect");
                SwitchPreference picwf = (SwitchPreference) findPreference("wli_piccolo_wifi_direct_connect");

                pic.setChecked(false);
                bl.setChecked(false);
                ble.setChecked(false);
                picwf.setChecked(false);

                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.comnnect_to_unit"));
            }
        }
        else if (key.equalsIgnoreCase("texas_hos")) {
            // The two Texas rule switches exclude each other: turning one on turns the other off,
            // while turning one off leaves the other as it is.
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            SwitchPreference texasOilHos = (SwitchPreference) findPreference("texas_oil_hos");

            if (spp.isChecked()) {
                texasOilHos.setChecked(false);
            }

        }
        else if (key.equalsIgnoreCase("texas_oil_hos")) {
            SwitchPreference spp = (SwitchPreference) findPreference(key);

            SwitchPreference texasHos = (SwitchPreference) findPreference("texas_hos");

            if (spp.isChecked()) {
                texasHos.setChecked(false);
            }

        }

    }

    /**
     * Sets the host's caption and registers for changes. The unregister in onPause keeps the
     * listener active only while this screen is resumed, so the two calls must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();

        ActionDetailActivity a = (ActionDetailActivity)getActivity();
        a.setCaption(getResources().getString(R.string.settings));

        // Set up a listener for preference changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the preference change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onDestroyView() {
        // Stops the message timer before the view goes away, so no later tick posts a toast for
        // this screen.
        updateTimeTimer.cancel();
        super.onDestroyView();
    }


}
