/*
 * Collects the registration fields and validates them locally, then runs two chained server
 * requests: the licence is fetched first, and its host address and token are needed for the
 * settings request. Only when both succeed is the licence committed and written to the driver or
 * co-driver preferences. The activity then finishes with the result extras. Each failure path goes
 * through showError, which undoes the button disabling done before the first request so the user
 * can try again.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirix.driverlog.License.GroupSettings;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

/**
 * Licence registration form: group id, driver id and PIN. The licence server is asked for the
 * licence, then the group settings are fetched as ActionLoginActivity.reloadSettings does. Only a
 * licence from the server is stored; a refusal shows an error and leaves the driver unregistered.
 * Extras in: driver_mode (0 driver, 1 co-driver), groupId, driverId. Result: driver_mode,
 * password and, for a co-driver, co_driverId.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    /**
     * Stays 0 (driver) when the activity is started without extras, so only an explicit
     * driver_mode of 1 selects the co-driver path in both onCreate and the success callback.
     */
    int driverMode;
    EditText groupField;
    EditText driverField;
    EditText pinField;
    TextView errorText;
    Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        groupField = (EditText) findViewById(R.id.register_group_id);
        driverField = (EditText) findViewById(R.id.register_driver_id);
        pinField = (EditText) findViewById(R.id.register_pin);
        errorText = (TextView) findViewById(R.id.register_error);
        registerButton = (Button) findViewById(R.id.register_ok);
        registerButton.setOnClickListener(this);
        findViewById(R.id.register_cancel).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            driverMode = extras.getInt("driver_mode", 0);
            groupField.setText(extras.getString("groupId", ""));
            // For a co-driver the driverId extra is the primary driver, so the field starts empty.
            if (driverMode != 1) {
                driverField.setText(extras.getString("driverId", ""));
            }
        }
        // Checked outside the extras block because driverMode keeps its default of 0 when there
        // are no extras, so the default title stays.
        if (driverMode == 1) {
            setTitle(R.string.register_co_driver_title);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the OK and cancel buttons get this listener, so any click that is not cancel is a
        // registration attempt.
        if (view.getId() == R.id.register_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        final String groupId = groupField.getText().toString().trim();
        final String driverId = driverField.getText().toString().trim();
        final String pin = pinField.getText().toString().trim();
        // Driver id is checked before the PIN and each failure returns at once, so at most one
        // field shows an error per click; the group id is sent as entered.
        if (Utils.isNullOrEmpty(driverId)) {
            driverField.setError(getString(R.string.driver_id_entry_must_be_set));
            return;
        }
        if (Utils.isNullOrEmpty(pin)) {
            pinField.setError(getString(R.string.password_entry_must_be_set));
            return;
        }
        // Clears an error left by an earlier attempt, and disabling the button keeps a second
        // click from starting another request chain while this one is pending.
        errorText.setVisibility(View.GONE);
        registerButton.setEnabled(false);
        HttpClient.getLicense(groupId, driverId, pin, new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean ok, String response) {
                // A failed request and a response that parses to null both end here as a refusal.
                final License licence = ok ? JsonUtils.fromJson(response, License.class) : null;
                if (licence == null) {
                    showError(getString(R.string.register_refused));
                    return;
                }
                HttpClient.getSettings(licence.hostAddress, licence.AuthToken, driverId, null, new HttpClient.OnRequestDone() {
                    @Override
                    public void done(boolean ok, String response) {
                        GroupSettings groupSettings = ok ? JsonUtils.fromJson(response, GroupSettings.class) : null;
                        // Status is compared with "ok" ignoring case. The ok flag picks the
                        // message: a completed request with a bad or unparsable body reports an
                        // unknown driver id, while a failed request reports a download failure.
                        if (groupSettings == null || !"ok".equalsIgnoreCase(groupSettings.ststus)) {
                            showError(getString(ok ? R.string.download_settings_driver_id_doesnt_exist : R.string.download_settings_failed));
                            return;
                        }
                        // Set before commit so the timestamp is stored with the group, driver id,
                        // settings and PIN in the same commit.
                        licence.lastUpdate = System.currentTimeMillis();
                        licence.setGroupAndDriverId(driverId, groupId).setGroupSettings(groupSettings).setPassword(pin).commit();
                        Intent data = new Intent();
                        data.putExtra("driver_mode", driverMode);
                        data.putExtra("password", pin);
                        // A co-driver only gets the co-driver preference and the co_driverId
                        // extra; the last-used id and the logo check apply to the primary driver
                        // only.
                        if (driverMode == 1) {
                            licence.writeCoDriverPreference();
                            data.putExtra("co_driverId", driverId);
                        } else {
                            licence.writeToPreference(RegisterActivity.this);
                            PreferenceUtil.setLastID(driverId, false);
                            ActionDetailActivity.checkLogoChanged(RegisterActivity.this);
                        }
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Re-enables the button disabled in onClick; used by both the licence and settings failure
     * paths.
     */
    void showError(String msg) {
        registerButton.setEnabled(true);
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }
}
