/*
 * Base activity that asks for the location, overlay and external-storage permissions the app
 * depends on and reports each outcome through small callback interfaces. Each check method first
 * stores its callback in a field, then either answers at once when the permission is already held
 * or starts a system request. The answer later arrives in onRequestPermissionsResult or
 * onActivityResult, which match the request code and invoke the stored callback.
 * checkAllPermissions chains the checks in the order location, overlay, storage, and moves on only
 * after a true result. A failed request shows a Close/Retry dialog: Close finishes the activity
 * and Retry issues the request again.
 */
package com.calvirix.driverlog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class BasePermissionsActivity extends BaseActivity {
    /**
     * Request codes let onRequestPermissionsResult tell the pending runtime requests apart; the
     * values are distinct, so each result goes to exactly one branch.
     */
    public final int REQUEST_CODE_PERMISSIONS = 10004;
    public final int REQUEST_CODE_LOCATION = 10001;
    public final int REQUEST_CODE_EXTERNAL_STORAGE = 10003;
    public final int REQUEST_CODE__BACKGROUND_LOCATION = 10005;
    /**
     * Request code for the overlay settings screen, matched in onActivityResult; unlike the others
     * it is static and not final, so assigning it elsewhere changes how overlay results are
     * recognised.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 10002;

    /**
     * Callback fields hold the pending caller for each kind of request, because the answer arrives
     * later in the result methods; starting a second request of the same kind before the first
     * answers replaces the earlier callback.
     */
    private OnCanDrawResult onCanDrawResult;
    private OnCanWriteToExternalStorageResult onCanWriteToExternalStorageResult;
    private OnPermissionResult onPermissionResult;
    private OnLocationResult onLocationResult;

    /**
     * Permission set checked by checkPermissions; only the entries not yet granted are requested.
     */
    public final static String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    public interface OnPermissionResult {
        void onResult(boolean result);
    }

    /**
     * Runs the location, overlay and storage checks one after another, each started from the
     * previous step's callback, and reports the storage outcome to the caller. A false from the
     * location or overlay step ends the chain without calling onPermissionResult. A later Retry
     * that succeeds resumes the chain, because the stored callbacks still point into it. Above API
     * 28 background location is requested; otherwise only fine location is.
     */
    public void checkAllPermissions(OnPermissionResult onPermissionResult) {
        // Stored so a Retry after a checkPermissions denial can reuse it; the chain below calls
        // the parameter directly.
        this.onPermissionResult = onPermissionResult;
        if (Build.VERSION.SDK_INT > 28) {
            // The disclosure is shown until background location has been granted once, because the
            // flag is only set in the granted branch; after a denial the text appears again on the
            // next call.
            if (!PreferenceUtil.isDisclosuresPermissionsDeclared()) {
                // The location request starts only after OK is tapped, so in this branch the
                // disclosure is seen before the system prompt.
                ShowAlertDialogWithoutCancel("", "This app collects location data to enable real-time GPS tracking for fleet management even when the app is closed or not in use.", "OK", new Runnable() {
                    @Override
                    public void run() {
                        canGetBackgroundLocation(new OnLocationResult() {
                            @Override
                            public void result(boolean result) {
                                if (result) {
                                    PreferenceUtil.setDisclosuresPermissionsDeclared();
                                    checkDrawOverAppPermission(new OnCanDrawResult() {
                                        @Override
                                        public void result(boolean result) {
                                            if (result) {
                                                checkWriteToExternalStoragePermission(new OnCanWriteToExternalStorageResult() {
                                                    @Override
                                                    public void result(boolean result) {
                                                        onPermissionResult.onResult(result);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } else {
                // The disclosure was already accepted earlier, so the same chain runs without the
                // dialog.
                canGetBackgroundLocation(new OnLocationResult() {
                    @Override
                    public void result(boolean result) {
                        if (result) {
                            checkDrawOverAppPermission(new OnCanDrawResult() {
                                @Override
                                public void result(boolean result) {
                                    if (result) {
                                        checkWriteToExternalStoragePermission(new OnCanWriteToExternalStorageResult() {
                                            @Override
                                            public void result(boolean result) {
                                                onPermissionResult.onResult(result);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // There is no separate background permission up to API 28, so fine location alone
            // starts the chain.
            canGetLocation(new OnLocationResult() {
                @Override
                public void result(boolean result) {
                    if (result) {
                        checkDrawOverAppPermission(new OnCanDrawResult() {
                            @Override
                            public void result(boolean result) {
                                if (result) {
                                    checkWriteToExternalStoragePermission(new OnCanWriteToExternalStorageResult() {
                                        @Override
                                        public void result(boolean result) {
                                            onPermissionResult.onResult(result);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    public interface OnLocationResult {
        void result(boolean result);
    }

    /**
     * Answers true at once when fine location is already granted; otherwise it requests it under
     * REQUEST_CODE_LOCATION, and the answer comes from onRequestPermissionsResult. Both rationale
     * branches make the same request, so no explanation is shown before the system prompt.
     */
    protected void canGetLocation(OnLocationResult onLocationResult) {
        this.onLocationResult = onLocationResult;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("Permission", "PERMISSION NOT GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_LOCATION);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_LOCATION);
            }
        } else {
            this.onLocationResult.result(true);
        }
    }

    /**
     * Checks only the background grant but requests fine and background location together under
     * REQUEST_CODE__BACKGROUND_LOCATION; the result handler requires every returned grant, so both
     * must be allowed for a true answer.
     */
    protected void canGetBackgroundLocation(OnLocationResult onLocationResult) {
        this.onLocationResult = onLocationResult;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("Permission", "PERMISSION NOT GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_CODE__BACKGROUND_LOCATION);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_CODE__BACKGROUND_LOCATION);
            }
        } else {
            this.onLocationResult.result(true);
        }
    }

    /**
     * Requests, in a single prompt, every entry of PERMISSIONS that is not yet held, and answers
     * true at once when nothing is missing. Example: if storage is granted and both location
     * permissions are missing, the request carries two names and the result is true only if both
     * come back granted. On denial, Retry calls this method again, so it asks only for what is
     * still missing.
     */
    public void checkPermissions(OnPermissionResult onPermissionResult) {

        this.onPermissionResult = onPermissionResult;
        // Only the permissions that are not granted yet are requested
        List<String> permissionsToRequest = new ArrayList<>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[i])) {
                    permissionsToRequest.add(PERMISSIONS[i]);
                } else {
                    permissionsToRequest.add(PERMISSIONS[i]);
                }
            }
        }
        if (permissionsToRequest.isEmpty()) {
            onPermissionResult.onResult(true);
        } else {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Follows the same pattern as canGetLocation for WRITE_EXTERNAL_STORAGE: an immediate true
     * when held, otherwise a request under REQUEST_CODE_EXTERNAL_STORAGE that is answered in
     * onRequestPermissionsResult.
     */
    protected void checkWriteToExternalStoragePermission(OnCanWriteToExternalStorageResult onCanWriteToExternalStorageResult) {
        this.onCanWriteToExternalStorageResult = onCanWriteToExternalStorageResult;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_EXTERNAL_STORAGE);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_EXTERNAL_STORAGE);
            }
        } else {
            this.onCanWriteToExternalStorageResult.result(true);
        }
    }

    /**
     * Shares result(boolean) with OnCanDrawResult, while the separate type keeps the storage
     * callback field apart from the overlay one.
     */
    public interface OnCanWriteToExternalStorageResult extends OnCanDrawResult {
    }

    public interface OnCanDrawResult {
        void result(boolean result);
    }

    /**
     * From API 23 overlay access is granted on a system settings screen, not through a runtime
     * prompt, so the user is sent to that screen for this package and the answer comes back in
     * onActivityResult. Below API 23 the permission is granted at install time, so true is
     * returned at once.
     */
    public void checkDrawOverAppPermission(OnCanDrawResult onCanDrawResult) {
        this.onCanDrawResult = onCanDrawResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                        OVERLAY_PERMISSION_REQ_CODE);
            } else {
                onCanDrawResult.result(true);
            }
        } else {
            onCanDrawResult.result(true);
        }
    }

    /**
     * Forwards only to the superclass; this two-argument variant does no setup of its own.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Handles the return from the overlay settings screen. resultCode is ignored and
     * canDrawOverlays is read again, because the current grant state is what counts. On refusal
     * the Close/Retry dialog is shown and false is also reported at once. Retry reopens the
     * settings screen with the same stored callback, so a caller can get a true after an earlier
     * false.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // This check backs the NewApi lint suppression on the method, since canDrawOverlays
            // exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean result = Settings.canDrawOverlays(this);
                if (!result) {
                    ShowAlertDialogCustom("",
                            getString(R.string.access_draw_on_app_message),
                            "Close",
                            new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            },
                            "Retry",
                            new Runnable() {
                                @Override
                                public void run() {
                                    checkDrawOverAppPermission(onCanDrawResult);
                                }
                            }
                    );
                }
                onCanDrawResult.result(result);
            }
        }
    }

    /**
     * Routes each runtime answer by request code to the callback stored by the method that made
     * the request. An empty grantResults, which the platform returns when the request is
     * interrupted, counts as a denial in every branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Starts true only when at least one answer came back, and any denied entry then makes
            // it false; for example, grants {GRANTED, DENIED} give false.
            boolean result = grantResults.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            }
            // No callback is made on denial in this branch, so the caller only ever hears true,
            // after a Retry that succeeds.
            if (!result) {
                ShowAlertDialogCustom("",
                        "Blah blah",
                        "Close",
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },
                        "Retry",
                        new Runnable() {
                            @Override
                            public void run() {
                                checkPermissions(onPermissionResult);
                            }
                        }
                );
            } else {
                onPermissionResult.onResult(true);
            }
        }
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only the first entry is checked, which matches the single permission requested under
            // this code.
            boolean result = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (!result) {
                ShowAlertDialogCustom("",
                        getString(R.string.access_location_message),
                        "Close",
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },
                        "Retry",
                        new Runnable() {
                            @Override
                            public void run() {
                                // Retry requests the permission again directly instead of calling
                                // canGetLocation, so the stored onLocationResult stays and
                                // receives the next answer.
                                ActivityCompat.requestPermissions(BasePermissionsActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_LOCATION);
                            }
                        }
                );
            }
            // Runs even when the dialog is shown, so a chained caller gets false now and may get
            // true later after Retry.
            onLocationResult.result(result);
        }
        if (requestCode == REQUEST_CODE__BACKGROUND_LOCATION) {
            // Every returned grant, both fine and background, must be allowed; the loop stops at
            // the first denial.
            boolean result = grantResults.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
            if (!result) {
                ShowAlertDialogCustom("",
                        getString(R.string.access_background_location_message),
                        "Close",
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },
                        "Retry",
                        new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(BasePermissionsActivity.this,
                                        new String[]{
                                                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        REQUEST_CODE__BACKGROUND_LOCATION);
                            }
                        }
                );
            }
            onLocationResult.result(result);
        }
        if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE) {
            boolean result = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (!result) {
                ShowAlertDialogCustom("",
                        getString(R.string.access_external_storage),
                        "Close",
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },
                        "Retry",
                        new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(BasePermissionsActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_EXTERNAL_STORAGE);
                            }
                        }
                );
            }
            // Goes to the storage callback, which in checkAllPermissions becomes the final result
            // passed to its caller.
            onCanWriteToExternalStorageResult.result(result);
        }
    }

}
