/*
 * Holds one set of driver-log settings as public fields, fills them from fixed presets through
 * loadDemo or loadDev, and copies them into preferences. writeToPreference walks the public fields
 * by reflection and stores each int, boolean and String field under its own field name, so fields
 * must be assigned before it is called. The loaders assign only the fields they list. Anything
 * they skip keeps its current value, which on a fresh object is false, 0 or null.
 */
package com.calvirix.driverlog.License;

import android.util.Log;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.lang.reflect.Field;

public class Settings {


    /**
     * Field names double as preference keys in writeToPreference, so renaming a field moves its
     * stored value to a new key.
     */
    public String time_zone;
    public String admin_pin;
    public String settings_pin;
    public boolean sleeper_berth_pref;
    public boolean cycle_pref;
    public boolean canada_cycle_pref;
    public boolean is_require_odometer;
    public boolean is_require_truck_number;
    public boolean off_duty_on_logout;

    public int warn_time_min;
    public int warn_popup_dialog_time_min;
    public int auto_change_to_drive_state;
    public int change_to_driving_after_min;
    public int speed_limit;
    public int change_to_on_duty_after_min;
    public boolean change_no_click_action;

    public boolean wli_bluelink_connect;
    public boolean wli_piccolo_connect;
    public boolean wli_piccolo_usb_connect;
    public boolean wli_stxble_connect;
    public boolean wli_piccolo_wifi_direct_connect;

    /**
     * Neither loader sets this field, so after a loader runs on a fresh object it is null and is
     * stored as an empty string.
     */
    public String wli_server_uri;

    public int disable_gui_start;
    public int gps_send_interval_min;
    public int gps_stop_interval_min;
    public boolean speed_from_ecm_only;
    public boolean use_internal_update_manager;
    public boolean is_require_odometer_off_duty;
    public boolean is_require_odometer_driving;
    public boolean auto_switch;
    public String group_id;
    public String access_pass;
    public boolean sync_location_service;
    public boolean california_hos;
    public boolean canada_hos;
    public boolean texas_hos;
    public boolean mexico_hos;
    public boolean force_online_for_login_logout;


    public boolean force_submit_on_logout_or_end_of_shift;
    public boolean is_bus;
    public boolean is_oil_enable;
    public boolean is_non_exempt_oil_enable;
    public boolean is_agricultural_enable;
    public boolean is_overweight_enable;
    public boolean allow_personal_use;
    public boolean unidentified_driver_support;
    public boolean aobrd_only;
    public boolean no_ecm;
    public String time_zone_olson;
    public boolean allow_16_hour_short_haul_exception;
    public boolean allow_custom_timezone_by_driver;
    public boolean dvir_mechanic_inspection_mandatory;
    public boolean allow_non_admin_edit;
    public boolean automatically_reset_cycle;
    public boolean new_canada_rules;

    /**
     * Demo preset: both warning times are 1 minute, and canada_hos is the only jurisdiction flag
     * it sets. Calling it after loadDev does not clear flags that loadDev set, such as texas_hos
     * or mexico_hos.
     */
    public void loadDemo(){
        time_zone = "EST";
        admin_pin = "";
        settings_pin = "";
        sleeper_berth_pref = true;
        cycle_pref = true;
        is_require_odometer =true;
        is_require_odometer_off_duty = true;
        is_require_odometer_driving = true;
        is_require_truck_number =true;
        off_duty_on_logout = true;
        speed_limit = 65;
        auto_change_to_drive_state = 5;
        change_to_driving_after_min = 5;
        change_to_on_duty_after_min = 60;
        change_no_click_action = true;
        warn_time_min = 1;
        warn_popup_dialog_time_min = 1;
        disable_gui_start = 5;
        speed_from_ecm_only = true;
        wli_bluelink_connect = true;
        group_id = "demo";
        access_pass ="demo";
        canada_hos = true;
        auto_switch = true;
        force_submit_on_logout_or_end_of_shift = true;

    }


    /**
     * Dev preset: the same base values as loadDemo, but with 30-minute warnings, Texas and Mexico
     * rules and several extra flags turned on. aobrd_only is set to false explicitly.
     */
    public void loadDev(){
        time_zone = "EST";
        admin_pin = "";
        settings_pin = "";
        sleeper_berth_pref = true;
        cycle_pref = true;
        is_require_odometer =true;
        is_require_odometer_off_duty = true;
        is_require_odometer_driving = true;
        is_require_truck_number =true;
        off_duty_on_logout = true;
        speed_limit = 65;
        auto_change_to_drive_state = 5;
        change_to_driving_after_min = 5;
        change_to_on_duty_after_min = 60;
        change_no_click_action = true;
        warn_time_min = 30;
        warn_popup_dialog_time_min = 30;
        disable_gui_start = 5;
        speed_from_ecm_only = true;
        wli_bluelink_connect = true;
        group_id = "dev";
        access_pass ="dev";
        canada_hos = true;
        texas_hos = true;
        mexico_hos = true;
        auto_switch = true;
        force_submit_on_logout_or_end_of_shift = true;
        unidentified_driver_support = true;
        aobrd_only = false;
        allow_non_admin_edit = true;
        automatically_reset_cycle = true;
        new_canada_rules = true;
    }

    public void writeToPreference() {
        // getFields returns only public fields, so private or protected fields would never be
        // stored.
        Field[] fields = this.getClass().getFields();
        for (Field f : fields) {
            try {
                // Type names are compared as strings, and a primitive int reports "int". Integer,
                // long or other field types match none of the three checks and are skipped.
                if(((Class) f.getGenericType()).getName().equalsIgnoreCase("int")){
                    PreferenceUtil.setInt(f.getName(), f.getInt(this));
                }
                if(((Class) f.getGenericType()).getName().equalsIgnoreCase("boolean")){
                    PreferenceUtil.setBool(f.getName(), f.getBoolean(this));
                }
                if(((Class) f.getGenericType()).getName().equalsIgnoreCase("java.lang.String")){
                    // A null String is stored as an empty string, so null and empty end up stored
                    // the same way.
                    PreferenceUtil.setString(f.getName(), (f.get(this)==null)?"":f.get(this).toString());
                }


            } catch (Exception e) {
                // A failure on one field is only logged, and the loop goes on with the remaining
                // fields.
                Log.e("TEG", "Error", e);
            }
        }


        // Runs once, after the loop has written every field.
        PreferenceUtil.setTimeZone();
    }
}
