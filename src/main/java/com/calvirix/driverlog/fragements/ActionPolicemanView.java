/*
 * Renders a driver's hours-of-service log as an HTML "Officer View" inside a WebView and sends the
 * roadside output file. The view can also show the co-driver's log or the unidentified-driver log.
 * Each render picks a calculator for the active rule set, loads that driver's log entries from the
 * database, runs the timers, fills raw HTML templates and loads the result into the WebView. A
 * background thread waits for a GPS fix before the day spinner is wired up, and the resulting
 * geocode supplies city, state and coordinates to every page and output-file log entry. Sending
 * takes one of three paths: an emailed file (AOBRD-only mode and older Canada rules), a Canada PDF
 * covering every day of the cycle, or a US output file for the web service or email. Each path
 * queues the file when there is no network, or posts it and records an OUTPUT_FILE log entry with
 * the result. Leaving the screen with Back requires a password.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.print.PdfConverter;
import android.text.InputType;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Personnel;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.CalculateTimersCanada;
import com.calvirix.driverlog.calculateLogic.CalculateTimersCanadaN60;
import com.calvirix.driverlog.calculateLogic.CalculateTimersMexico;
import com.calvirix.driverlog.calculateLogic.CalculateTimersUS;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.log.DetailLogList;
import com.calvirix.driverlog.police.DailyHeader;
import com.calvirix.driverlog.police.DailyHeaderCanada;
import com.calvirix.driverlog.police.DetailLogTable;
import com.calvirix.driverlog.police.DetailLogTableForCanada;
import com.calvirix.driverlog.police.DutyStateGrid;
import com.calvirix.driverlog.police.OutputFile;
import com.calvirix.driverlog.police.QueueFile;
import com.calvirix.driverlog.police.outputfile.BaseSegment;
import com.calvirix.driverlog.police.outputfile.OfficerFileGenerator;
import com.calvirix.driverlog.police.outputfile.OutputFileParameters;
import com.calvirix.driverlog.unidentified.UnidentifiedDriver;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.OutputFileSender;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.ToastCompat;
import com.calvirix.driverlog.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that the hosting ActionDetailActivity shows for the roadside view. It listens to its
 * own buttons through onClick and to the days-back spinner through onItemSelected. Most fields are
 * plain UI state that the click handlers change and then re-render from.
 */
public class ActionPolicemanView extends WLIFragement implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private ActionDetailActivity thisActivity;
    private LogEntryDatabaseHandler databaseHandler;
    private CalculateTimers calculateTimers;
    /**
     * llButtonContainer is looked up once in onCreateView.
     */
    private View rootView, llButtonContainer;
    private Button btn_sentReport, btn_addComment, btnSwitchToUnidentified;
    /**
     * Log entries of whichever driver is being shown (driver, co-driver or "unidentified").
     * initCalculator and showUnidentifiedHandler replace the list, and every page render reads it.
     */
    private List<LogEntry> driverLogs = null;
    private Spinner spDaysBefor;
    /**
     * Copied from preferences in onCreateView before the first calculator is built, then passed to
     * every calculator that getCalculator creates.
     */
    private boolean eightDaysCicle = true;
    private Utils utils;
    private WebView webView;
    /**
     * Maps a spinner position to a number of days back, one for one. Position 3 gives 3, and the
     * largest position, 14, gives 14. The spinner arrays must not have more than 15 entries, or
     * indexing here throws.
     */
    private int daysKey[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Day offset of the page currently shown. Each re-render passes it to generatePage, so
     * switching drivers or changing orientation keeps the selected day.
     */
    private int daysBefore = 0;
    private String driverId;
    private String coDriverId;
    /**
     * License of the group's driver, refreshed by initCalculator. Only the Canada page generator
     * reads it here; generateOutputFile looks up its own.
     */
    private License license;

    TextView tv_DriverName;
    TextView tv_co_DriverName;

    /**
     * Tab views for the driver/co-driver switcher. They are looked up only when a co-driver is
     * logged in, so layoutDriver and layoutCoDriver stay null otherwise, which is why
     * showUnidentifiedHandler checks layoutDriver before using them.
     */
    View layoutCoDriver;
    View layoutDriver;
    View layoutDriversContent;
    View layoutProgress;



    /**
     * Builds the suffix for the US report dialog title from the shown driverId. With no co-driver
     * it is always "Driver". With a co-driver, the shown id is compared case-insensitively with
     * the primary logged-in id. For example, showing "B" while the primary is "A" and the
     * co-driver is "B" gives " - CoDriver (B)".
     */
    public String getSendReportForString()
    {
        if (Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
            return String.format(" - Driver (%s)", driverId);
        }else {
            if (driverId.equalsIgnoreCase(PreferenceUtil.getLastID())) {
                return String.format(" - Driver (%s)", driverId);
            } else {
                return String.format(" - CoDriver (%s)", driverId);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the host activity's caption on each resume, so the title is restored after returning
     * from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ActionDetailActivity) getActivity()).setCaption("Officer View");
    }

    /**
     * Reloads the current driverId's logs and builds a new calculator for the current rule. The
     * calculator always starts at day offset 0. Only onItemSelected and generatePageCanada move it
     * to the spinner's day afterwards. Unidentified-driver timers are also computed so that
     * isHasUnidentifiedRecords can be queried, and the license is looked up for the group driver
     * id from preferences.
     */
    void initCalculator() {

        if (driverId.equalsIgnoreCase("unidentified")) {
            driverLogs = databaseHandler.getAllLogs(driverId, false);
        } else {
            driverLogs = databaseHandler.getAllLogs(driverId, false);
        }
        // getCalculator can return null (see below), and the next line dereferences the result.
        calculateTimers = getCalculator(driverLogs, eightDaysCicle, 0, thisActivity);
        calculateTimers.calculateTimers(driverLogs);
        calculateTimers.calculateUnidentifiedTimers(UnidentifiedDriver.getUnidentifiedLog(thisActivity));
        license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
    }

    /**
     * Chooses the calculator class from the current rule preferences: one of the two named Canada
     * variants, Mexico, or US as the fallback for anything that is neither Canada nor Mexico.
     * Every calculator gets the same log list, cycle flag, day offset and device time zone.
     */
    public static CalculateTimers getCalculator(List<LogEntry> driverLogs, boolean eightDaysCycle, int startBackDay, Activity activity) {
        CalculateTimers calculateTimers;

        if (PreferenceUtil.isCurrentCanadaRule()) {
            if (PreferenceUtil.isCurrentRule("canada")) {
                calculateTimers = new CalculateTimersCanada(driverLogs, eightDaysCycle, startBackDay, PreferenceUtil.getTimeZone());
            } else if (PreferenceUtil.isCurrentRule("canada n60")) {
                calculateTimers = new CalculateTimersCanadaN60(driverLogs, eightDaysCycle, startBackDay, PreferenceUtil.getTimeZone());
            } else {
                // A Canada rule whose name matches neither "canada" nor "canada n60" yields no
                // calculator, and the method returns null.
                calculateTimers = null;
            }
        } else if (PreferenceUtil.isCurrentMexicoRule()) {
            calculateTimers = new CalculateTimersMexico(driverLogs, eightDaysCycle, startBackDay, PreferenceUtil.getTimeZone());
        } else {
            calculateTimers = new CalculateTimersUS(driverLogs, eightDaysCycle, startBackDay, PreferenceUtil.getTimeZone());
        }
        return calculateTimers;

    }

    /**
     * Number of times the GPS thread in onCreateView has slept. It is reset to 0 on every view
     * creation so that each new view gets its full wait.
     */
    int tryGetGpsCount = 0;

    /**
     * Builds the view and sets the order of the whole first render. The IDs come from preferences.
     * The co-driver tabs are wired only when a co-driver exists. init() configures the WebView and
     * utils before anything can render. A worker thread then waits up to about eleven seconds for
     * a location before setDataView installs the spinner. The progress layout stays visible until
     * that happens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tryGetGpsCount = 0;
        rootView = inflater.inflate(R.layout.view_policeman, container, false);
        // driverId starts as the primary logged-in driver. The tab listeners below swap driverId
        // and coDriverId, so from then on the two fields mean "shown" and "other" rather than
        // primary and secondary.
        driverId = PreferenceUtil.getLastID();
        coDriverId = PreferenceUtil.getLastCoID();

        layoutDriversContent = rootView.findViewById(R.id.drivers_content);

        if (!Utils.isNullOrEmpty(coDriverId)) {
            layoutDriversContent.setVisibility(View.VISIBLE);
            layoutCoDriver = rootView.findViewById(R.id.layout_co_driver);
            layoutDriver = rootView.findViewById(R.id.layout_driver);
            tv_DriverName = (TextView) rootView.findViewById(R.id.tv_driver_name);
            tv_co_DriverName = (TextView) rootView.findViewById(R.id.tv_co_driver_name);

            layoutDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected)));
            layoutCoDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected)));
            tv_co_DriverName.setText(coDriverId);
            tv_DriverName.setText(driverId);
            // The co-driver tab acts only while the primary driver is shown, which it detects by
            // driverId still equal to the last logged-in id. It swaps the two ids, rebuilds the
            // calculator and reloads the page. A second tap on the already selected tab does
            // nothing.
            layoutCoDriver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (PreferenceUtil.getLastID().equalsIgnoreCase(driverId)) {
                        layoutDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected)));
                        layoutCoDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected)));
                        driverId = PreferenceUtil.getLastCoID();
                        coDriverId = PreferenceUtil.getLastID();
                        initCalculator();
                        reloadWebView();
                    }
                }
            });

            // Mirror of the co-driver tab. It acts only when the shown id differs from the primary
            // id, and it restores driverId and coDriverId straight from preferences instead of
            // swapping the fields.
            layoutDriver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!PreferenceUtil.getLastID().equalsIgnoreCase(driverId)) {
                        layoutDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected)));
                        layoutCoDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected)));
                        coDriverId = PreferenceUtil.getLastCoID();
                        driverId = PreferenceUtil.getLastID();
                        initCalculator();
                        reloadWebView();
                    }
                }
            });

        } else {
            layoutDriversContent.setVisibility(View.GONE);
        }
        // onAttach has already set thisActivity, and the tab code above uses it. This line assigns
        // the same activity again.
        thisActivity = (ActionDetailActivity) getActivity();
        eightDaysCicle = PreferenceUtil.isEightDaysCycle();
        databaseHandler = LogEntryDatabaseHandler.instance(thisActivity);
        // The calculator must exist before the next line and before the unidentified-button check,
        // both of which call into it.
        initCalculator();
        calculateTimers.getTodayTruckList();
        webView = (WebView) rootView.findViewById(R.id.webView);
        spDaysBefor = (Spinner) rootView.findViewById(R.id.spinnerDaysBefor);
        btn_sentReport = (Button) rootView.findViewById(R.id.btn_send_report);
        btn_addComment = (Button) rootView.findViewById(R.id.btn_add_file_comment);
        btnSwitchToUnidentified = (Button) rootView.findViewById(R.id.btn_switch_to_unidentified);

        btn_addComment.setOnClickListener(this);
        btn_sentReport.setOnClickListener(this);


        //disable unidentified switching button for aobrd only mode
        if (PreferenceUtil.isAOBRDOnly() || (PreferenceUtil.isCurrentCanadaRule() && !PreferenceUtil.isNewCanadaRules())
                || !calculateTimers.isHasUnidentifiedRecords()) {
            // Unidentified viewing is hidden in AOBRD-only mode, under Canada rules without the
            // new Canada rules, and when the calculator found no unidentified records. Otherwise
            // this fragment handles the button's clicks.
            btnSwitchToUnidentified.setVisibility(View.GONE);
        } else {
            btnSwitchToUnidentified.setOnClickListener(this);
            btnSwitchToUnidentified.setVisibility(View.VISIBLE);
        }

        init();

        Logger.v(thisActivity, "PolicemanView", "View created");
        llButtonContainer = rootView.findViewById(R.id.ll_button_container);

        // File comments are offered only for US rules outside AOBRD-only mode, matching the
        // US-only use of the comment in the output file.
        btn_addComment.setVisibility(PreferenceUtil.isAOBRDOnly() || PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isCurrentMexicoRule()? View.GONE : View.VISIBLE);
        layoutProgress = rootView.findViewById(R.id.layout_progress);

        // Mexico rules have no send path here, so the send button is hidden for them.
        if (calculateTimers.isRulesMexico()) {
            btn_sentReport.setVisibility(View.GONE);
        } else {
            btn_sentReport.setVisibility(View.VISIBLE);
        }
        layoutProgress.setVisibility(View.VISIBLE);

        // Polls the GPS without blocking the UI thread. A fix replaces geocodeResult and starts
        // reverse geocoding into that same object. Without a fix, the post-increment check lets
        // counts 0 through 10 sleep one second each, so the loop gives up after 12 polls and 11
        // sleeps. Either way, setDataView then runs on the UI thread. If no fix arrived, pages use
        // the default geocodeResult.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Location location = ActionDetailActivity.getmGPS().getLocation(false);

                    if (location != null) {
                        geocodeResult = new GeocodeResult(location);
                        // The reverse geocode fills geocodeResult itself, so city and state may
                        // still be empty when the first page renders.
                        GPSTracker.reverseGeocodeFor(thisActivity, location.getLatitude(), location.getLongitude(), geocodeResult, "Officer View");
                        break;
                    }
                    try {
                        if (tryGetGpsCount++ <= 10) {
                            Thread.sleep(1000);
                        } else
                            break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Spinner and adapter changes must happen on the UI thread. Installing the spinner
                // here is what leads to the first page load.
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setDataView();

                        layoutProgress.setVisibility(View.GONE);
                    }
                });
            }

        }).start();

        return rootView;
    }



    /**
     * Re-renders the page for the current driver and day after the driver tab changes. The WebView
     * is hidden and the progress shown for 300 ms, then the WebView is reloaded and shown again.
     * The same sequence is repeated by the other handlers that re-render.
     */
    void reloadWebView() {
        layoutProgress.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadWebView(generatePage(thisActivity.getResources().getConfiguration().orientation, daysBefore));
        webView.postDelayed(
                new Runnable() {
                    public void run() {
                        layoutProgress.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.reload();
                    }
                }, 300
        );
    }

    /**
     * Picks the Canada or US day list for the spinner and registers this fragment as listener. A
     * spinner reports its initial selection once laid out, so this is what triggers onItemSelected
     * for position 0 and the first page render.
     */
    void setDataView() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(thisActivity,
                PreferenceUtil.isCurrentCanadaRule()? R.array.daysBeforeForCanada : R.array.daysBeforeUs,
                R.layout.spinner_item_small_text);
        adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
        spDaysBefor.setAdapter(adapter);
        spDaysBefor.setOnItemSelectedListener(this);
    }

    /**
     * Converts the given HTML with PdfConverter into file.pdf at the root of external storage,
     * overwriting any earlier file of that name.
     */
    void printToPdf(String htmlString){
        PdfConverter conv = PdfConverter.getInstance();
        File file = new File(Environment.getExternalStorageDirectory().toString(), "file.pdf");
        conv.convert(getContext(), htmlString, file);
    }

    /**
     * Handles a spinner choice. It maps the position to a day offset, moves the calculator to that
     * day and recomputes its timers over driverLogs before rendering, because the header and grid
     * read the calculator's state for that day. It then refreshes the activity's malfunction icon
     * from the recomputed state.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        layoutProgress.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Position 0 means today. Any position above 14 would overflow daysKey.
        daysBefore = daysKey[position];
        calculateTimers.setStartBackDay(daysBefore);
        calculateTimers.calculateTimers(driverLogs);
        loadWebView(generatePage(thisActivity.getResources().getConfiguration().orientation, daysBefore));
        webView.postDelayed(
                new Runnable() {
                    public void run() {
                        layoutProgress.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.reload();
                    }
                }, 300);
        // Runs after the recalculation above, so the icon reflects malfunction and diagnostic
        // state for the newly computed timers.
        thisActivity.setPoliceIconByMalfunction();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Reported to the host through processBackWasPressed. backWasPressed lowers it only for its
     * own onBackPressed call.
     */
    boolean pinRequired = true;
    @Override
    public boolean processBackWasPressed() {
        return pinRequired;
    }

    /**
     * Asks for a numeric password before leaving the screen. The positive button gets its listener
     * only after the dialog is shown. That replaces the builder's auto-dismissing handler, so a
     * wrong or empty entry keeps the dialog open and shows an error on the field.
     */
    @Override
    public void backWasPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setTitle(getString(R.string.police_password_title));

        final EditText input = new EditText(thisActivity);
        // Numeric password input. The digits are masked, and the comparison below ignores case.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.enter_your_password);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String passwrd = input.getText().toString();
                        // Three inputs are accepted: the stored password, a fixed alternate code
                        // that applies only when the stored password has one particular value, and
                        // the admin password when the user is an admin.
                        if (Utils.isNullOrEmpty(passwrd)) {
                            input.setError(getString(R.string.password_is_required));
                        } else if (passwrd.equalsIgnoreCase(PreferenceUtil.getPasswd())
                                || (PreferenceUtil.getPasswd().equalsIgnoreCase("demo") && passwrd.equalsIgnoreCase("2014"))
                                || (PreferenceUtil.isAdmin() && passwrd.equalsIgnoreCase(PreferenceUtil.getAdminPasswd()))) {
                            alertDialog.dismiss();
                            // pinRequired is false only for the duration of the onBackPressed
                            // call, so processBackWasPressed returns false for that one back
                            // press. It is set to true again right after, so later back presses
                            // ask again.
                            pinRequired = false;
                            thisActivity.setSideMenuEnable(true);
                            thisActivity.onBackPressed();
                            pinRequired = true;
                        } else {
                            input.setError(getString(R.string.incorrect_password));
                        }
                    }
                });

                Button c = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Routes the three buttons. Sending with no saved file comment first asks for confirmation.
     * "Go back" does nothing, and "send anyway" continues to the same send logic.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.btn_add_file_comment):
                addFileCommentHandler();
                break;
            case (R.id.btn_send_report):
                if(Utils.isNullOrEmpty(PreferenceUtil.getFileComment())){
                thisActivity.showAlertDialogCustomMessage(
                        thisActivity.getString(R.string.alert),
                        thisActivity.getString(R.string.no_comment_message),
                        "",
                        thisActivity.getString(R.string.send_anyway),
                        new Runnable() {
                            @Override
                            public void run() {
                                handleSendReportClick();
                            }
                        },
                        thisActivity.getString(R.string.go_back),
                        new Runnable() {
                            @Override
                            public void run() {

                            }
                        }
                        );

                }else{
                    handleSendReportClick();
                }
                break;
            case (R.id.btn_switch_to_unidentified):
                showUnidentifiedHandler();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the send path. AOBRD-only mode and Canada without the new rules use the plain email
     * dialog. Canada with new rules builds a PDF, after a confirm dialog when no ECM unit is
     * connected. Every other case goes to the US report dialog.
     */
    void handleSendReportClick(){
        if (PreferenceUtil.isAOBRDOnly()) {
            sendLogForAOBRD();
        } else if (PreferenceUtil.isCurrentCanadaRule()) {
            if (PreferenceUtil.isNewCanadaRules()) {
                // Without a connected unit, the driver must acknowledge the warning before the
                // Canada file is sent, and cancel sends nothing.
                if (UnitConnectorBase.isUnitConnectedBase()) {
                    sendLogForCanada();
                } else {
                    thisActivity.showAlertDialogCustomMessage(thisActivity.getString(R.string.no_ecm_title),
                            thisActivity.getString(R.string.no_ecm_message), "",
                            thisActivity.getString(R.string.ack_and_confirm),
                            new Runnable() {
                                @Override
                                public void run() {
                                    sendLogForCanada();
                                }
                            }, thisActivity.getString(R.string.cancel),
                            new Runnable() {
                                @Override
                                public void run() {

                                }
                            });

                }
            } else {
                sendLogForAOBRD();
            }
        } else {
            sendReportHandler();
        }
    }

    /**
     * Switches between the shown driver and the unidentified log. Both branches leave driverId set
     * before initCalculator runs, and initCalculator then reloads logs and timers for the new id.
     * Leaving the unidentified view always selects the primary driver tab, whichever driver was
     * shown before.
     */
    void showUnidentifiedHandler() {
        layoutProgress.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Leaving the unidentified view restores both ids from preferences and shows the controls
        // again under the same rule checks as onCreateView. The driver tabs are shown only if they
        // were created, that is, if a co-driver existed when the view was built.
        if (driverId.equalsIgnoreCase("unidentified")) {
            driverId = PreferenceUtil.getLastID();
            coDriverId = PreferenceUtil.getLastCoID();
            if (layoutDriver != null) {
                layoutDriversContent.setVisibility(View.VISIBLE);
                layoutDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_selected)));
                layoutCoDriver.setBackground((ContextCompat.getDrawable(thisActivity, R.drawable.underline_unselected)));
            }
            driverLogs = databaseHandler.getAllLogs(driverId, false);
            btn_addComment.setVisibility(PreferenceUtil.isAOBRDOnly() || PreferenceUtil.isCurrentCanadaRule() || PreferenceUtil.isCurrentMexicoRule()? View.GONE : View.VISIBLE);
            btn_sentReport.setVisibility(calculateTimers.isRulesMexico() ? View.GONE : View.VISIBLE);
            spDaysBefor.setVisibility(View.VISIBLE);
            btnSwitchToUnidentified.setText(R.string.switch_to_unidentified);
        } else {
            // The literal id "unidentified" is what initCalculator, generatePage and
            // generatePageCanada test for to choose the unidentified log and template. Sending,
            // comments, day choice and the driver tabs are hidden while it is shown.
            driverId = "unidentified";
            btn_addComment.setVisibility(View.GONE);
            btn_sentReport.setVisibility(View.GONE);
            spDaysBefor.setVisibility(View.GONE);
            layoutDriversContent.setVisibility(View.GONE);
            btnSwitchToUnidentified.setText("Back");
        }
        initCalculator();
        loadWebView(generatePage(thisActivity.getResources().getConfiguration().orientation, daysBefore));
        webView.postDelayed(
                new Runnable() {
                    public void run() {
                        layoutProgress.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.reload();
                    }
                }, 300);

    }

    /**
     * Edits the file comment kept in preferences. An empty entry is refused with a toast, and the
     * stored comment stays as it was. A non-empty one is saved and the page is re-rendered so that
     * the header shows it.
     */
    void addFileCommentHandler() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_comment, null);
        final EditText et_file_comment = (EditText) view.findViewById(R.id.et_file_comment);
        et_file_comment.setText(PreferenceUtil.getFileComment());
        AlertDialog.Builder fileCommentsBuilder = new AlertDialog.Builder(thisActivity).setTitle("Add File Comment");
        fileCommentsBuilder.setNegativeButton("Cancel", null);
        fileCommentsBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (et_file_comment.getText().toString().equals("")) {
                    // The toast is skipped once the activity is finishing or destroyed, since the
                    // OK callback can run after that point.
                    if (!thisActivity.isFinishing() && !thisActivity.isDestroyed()) {
                        Toast toastOverSaving = ToastCompat.makeText(thisActivity, "Can't add an empty Comment", Toast.LENGTH_LONG);
                        toastOverSaving.setGravity(Gravity.CENTER, 0, 0);
                        toastOverSaving.show();
                    }
                } else {
                    PreferenceUtil.putFileComment(et_file_comment.getText().toString());
                    ToastCompat.makeText(thisActivity, "Comments saved", Toast.LENGTH_SHORT).show();
                    layoutProgress.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    loadWebView(generatePage(thisActivity.getResources().getConfiguration().orientation, daysBefore));
                    webView.postDelayed(
                            new Runnable() {
                                public void run() {
                                    layoutProgress.setVisibility(View.GONE);
                                    webView.setVisibility(View.VISIBLE);
                                    webView.reload();
                                }
                            }, 300);
                }
            }
        });

        fileCommentsBuilder.setView(view);
        fileCommentsBuilder.create().show();
    }

    /**
     * Email-only send used in AOBRD-only mode and under older Canada rules. The positive button is
     * overridden after show, so a missing or invalid address keeps the dialog open. After
     * validation the work runs through doAsyncWithProgress. The OutputFile is built from the
     * registration id, ELD id and address, and the other fields are passed as empty strings.
     */
    void sendLogForAOBRD(){
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_send_report_aobrd_canada, null);
        final EditText txtEmail = (EditText) view.findViewById(R.id.txtEmail);

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity).setTitle(thisActivity.getString(R.string.send_report_title));
        builder.setNegativeButton(thisActivity.getString(R.string.cancel), null);
        builder.setPositiveButton(thisActivity.getString(R.string.send), null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String email = txtEmail.getText().toString();

                        if (Utils.isNullOrEmpty(email)) {
                            txtEmail.setError("Email must be enter");
                            return;
                        }

                        if (!Utils.isValidEmailAddress(email)) {
                            txtEmail.setError("Invalid Email");
                            return;
                        } else {
                            dialog.dismiss();
                            thisActivity.doAsyncWithProgress("Please wait...", new Runnable() {
                                @Override
                                public void run() {
                                    // The address goes in the fourth constructor argument, which
                                    // generateOutputFile fills with the file text. The file name
                                    // and comment are empty here.
                                    final OutputFile outputFile = new OutputFile(PreferenceUtil.getRegistrationId(), PreferenceUtil.getEldID(), "", email, "");
                                    outputFile.setTruckNumber(PreferenceUtil.getLastTruckNumber());
                                    outputFile.setSendMethod("email_custom");
                                    outputFile.setDriverId(PreferenceUtil.getLastID());//Take last driver ID
                                    // Offline, the file and the current geocode are queued with
                                    // the AOBRD type, and the user is told it will go out later.
                                    // The method returns without writing a log entry.
                                    if (!thisActivity.isNetworkAvailable()) {

                                        OutputFileSender.instance(thisActivity).
                                                queueFile(new QueueFile(outputFile, geocodeResult, OutputFile.OUTPUT_FILE_TYPE_AOBRD));

                                        thisActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                thisActivity.ShowAlertDialogWithoutCancel("Note", "No Internet connection! Output file has been saved and will automatically be sent when internet connection is available.", "OK",
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {

                                                            }
                                                        });
                                            }
                                        });
                                        return;
                                    }

                                    // The upload is synchronous and runs on the worker thread of
                                    // doAsyncWithProgress. Only a successful HTTP result is
                                    // parsed; a failed request just toasts and logs.
                                    OutputFileSender.create();
                                    HttpClient.SyncResponse syncResponse = OutputFileSender.postFileAOBRDSync(outputFile);
                                    if (syncResponse.success) {
                                        WliFmcsaStatus status = JsonUtils.fromJson(syncResponse.response, WliFmcsaStatus.class);
                                        String otherInfo;
                                        String prefix = "Send Method:E-Mail custom to " + email;

                                        if (status.IsSend) {
                                            otherInfo = prefix + ", Result: sent";
                                            toaster("Output file was sent");
                                        } else {
                                            otherInfo = prefix + ", Result: failed to send";
                                            toaster("Output file can't be send");
                                        }
                                        // Each completed upload, sent or rejected, leaves an
                                        // OUTPUT_FILE entry for the primary driver. The entry
                                        // records the method, the address, the result and the
                                        // current geocode, time and odometer. The 0 argument to
                                        // addLogger is passed unchanged in all three send paths.
                                        LogEntry le = new LogEntry(LogEntry.LogEntryType.OUTPUT_FILE);
                                        long timeStamp = System.currentTimeMillis();
                                        le.setOtherInfo(otherInfo);
                                        le.setGpsAddress(geocodeResult.Address);
                                        le.setCity(geocodeResult.City);
                                        le.setState(geocodeResult.State);
                                        le.setDriverID(PreferenceUtil.getLastID());
                                        le.setTruckId(PreferenceUtil.getLastTruckNumber());
                                        le.setTime(timeStamp);
                                        le.setOrigTime(timeStamp);
                                        le.setLatitude(geocodeResult.latitude);
                                        le.setLongitude(geocodeResult.longitude);
                                        le.setOdometer(UnitConnectorBase.getLastOdometer());
                                        LogEntryDatabaseHandler.instance(thisActivity).addLogger(le, 0);

                                        Logger.i("OutputFie", syncResponse.response);
                                    } else {
                                        toaster("Output file failed to upload");
                                        Logger.i("OutputFie", "Failed to upload to wli");
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Canada send. It validates the email like the AOBRD path, then builds both the output file
     * and a multi-day PDF on a new thread while a spinner dialog is shown. The dialog is dismissed
     * on each exit: a PDF failure, after the offline alert's OK, or right after the upload
     * returns.
     */
    void sendLogForCanada(){
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_send_report_aobrd_canada, null);
        final EditText txtEmail = (EditText) view.findViewById(R.id.txtEmail);

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity).setTitle(thisActivity.getString(R.string.send_report_title));
        builder.setNegativeButton(thisActivity.getString(R.string.cancel), null);
        builder.setPositiveButton(thisActivity.getString(R.string.send), null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String email = txtEmail.getText().toString();

                        if (Utils.isNullOrEmpty(email)) {
                            txtEmail.setError("Email must be enter");
                            return;
                        }

                        if (!Utils.isValidEmailAddress(email)) {
                            txtEmail.setError("Invalid Email");
                            return;
                        } else {
                            dialog.dismiss();
                            final ProgressDialog progress = ProgressDialog.show(thisActivity, "", "Please wait...");
                            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                            Runnable fileCreatThread = new Runnable() {
                                @Override
                                public void run() {
                                    // Builds the file for the shown driver and the other driver,
                                    // using the calculator as it stands before the page loop below
                                    // moves it day by day.
                                    OutputFile outputFile = ActionPolicemanView.generateOutputFile(calculateTimers, databaseHandler, driverId, coDriverId);
                                    outputFile.email = txtEmail.getText().toString();

                                    PdfConverter converter = PdfConverter.getInstance();
                                    outputFile.setSendMethod("canada_email_custom");
                                    //one page per day of the cycle, rendered into a single pdf

                                    String htmlString = "";
                                    // Pages run from the oldest day to today. With a cycle length
                                    // of 14 days, i goes from 14 down to 0, giving 15 pages, each
                                    // preceded by a black separator block. Each generatePageCanada
                                    // call resets the calculator's day offset and recomputes it,
                                    // so the loop leaves the calculator at day 0.
                                    int from = (int)calculateTimers.getCycleLenDays();
                                    for (int i = from; i >= 0; i--) {
                                        htmlString += "<div style=\"background-color:black\"><br/></div>" +
                                                ActionPolicemanView.generatePageCanada(thisActivity, calculateTimers, driverId, coDriverId, license, driverLogs,
                                                thisActivity.getResources().getConfiguration().orientation, i, geocodeResult.City, geocodeResult.State);
                                    }
                                    // The converter reports through a callback. A null byte array
                                    // means the conversion failed, and nothing is queued or sent
                                    // then.
                                    converter.convert(thisActivity, htmlString, new PdfConverter.OnPrintDone() {
                                        @Override
                                        public void done(byte[] byteArr) {
                                            if (byteArr == null) {
                                                progress.dismiss();
                                                toaster("Output file can't be send");
                                                return;
                                            }
                                            // The PDF travels inside the output file as Base64
                                            // text, so it is stored before the file is queued or
                                            // posted.
                                            outputFile.pdfFile = Utils.toBase64(byteArr);
                                            if (!thisActivity.isNetworkAvailable()) {
                                                OutputFileSender.instance(thisActivity).
                                                        queueFile(new QueueFile(outputFile, geocodeResult, OutputFile.OUTPUT_FILE_TYPE_CANADA));
                                                thisActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        thisActivity.ShowAlertDialogWithoutCancel(
                                                                "Note",
                                                                "No Internet connection! Output file has been saved and will automatically be sent when internet connection is available.",
                                                                "OK",
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                        );
                                                    }
                                                });
                                                return;
                                            }

                                            OutputFileSender.create();
                                            HttpClient.SyncResponse syncResponse = OutputFileSender.postFileCanadaSync(outputFile);
                                            // The dialog is dismissed before the response is
                                            // inspected, so later toasts appear without the
                                            // spinner in front of them.
                                            progress.dismiss();
                                            if (syncResponse.success) {
                                                WliFmcsaStatus status = JsonUtils.fromJson(syncResponse.response, WliFmcsaStatus.class);
                                                String otherInfo;
                                                String prefix = "Send Method:E-Mail custom to " + email;
                                                if (status.IsSend) {
                                                    otherInfo = prefix + ", Result: sent";
                                                    toaster("Output file was sent");
                                                } else {
                                                    otherInfo = prefix + ", Result: failed to send";
                                                    toaster("Output file can't be send");
                                                }

                                                LogEntry le = new LogEntry(LogEntry.LogEntryType.OUTPUT_FILE);
                                                long timeStamp = System.currentTimeMillis();
                                                le.setOtherInfo(otherInfo);
                                                le.setGpsAddress(geocodeResult.Address);
                                                le.setCity(geocodeResult.City);
                                                le.setState(geocodeResult.State);
                                                le.setDriverID(PreferenceUtil.getLastID());
                                                le.setTruckId(PreferenceUtil.getLastTruckNumber());
                                                le.setTime(timeStamp);
                                                le.setOrigTime(timeStamp);
                                                le.setLatitude(geocodeResult.latitude);
                                                le.setLongitude(geocodeResult.longitude);
                                                le.setOdometer(UnitConnectorBase.getLastOdometer());
                                                LogEntryDatabaseHandler.instance(thisActivity).addLogger(le, 0);

                                                Logger.i("OutputFie", syncResponse.response);
                                            } else {
                                                toaster("Output file failed to upload");
                                                Logger.i("OutputFie", "Failed to upload to wli");
                                            }

                                        }
                                    });
                                }
                            };
                            new Thread(fileCreatThread).start();
                        }
                    }
                });
            }
        });
        dialog.show();
    }


    /**
     * Destinations offered in the US report dialog. toString returns the display name, which is
     * the text the ArrayAdapter shows. getValue is what the send handler compares to pick a send
     * method.
     */
    public enum Destination {
        WEBSERVICE("WEB Service", 1), EMAIL("Email", 2);

        String name = "";
        int value = 0;

        Destination(String name, int value) {
            this.name = name;
            this.value = value;

        }

        public String toString() {
            return this.name;
        }

        public int getValue() {
            return this.value;
        }


    }

    /**
     * US send dialog for the shown driver. The output file is built on the UI thread when Send is
     * pressed. A failure there closes the dialog and offers to email a problem report. Only then
     * does the upload start on the doAsyncWithProgress worker, so the try block covers building
     * the file but not the upload.
     */
    void sendReportHandler() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_send_report, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_destinations);
        ArrayAdapter<Destination> adapter = new ArrayAdapter<Destination>(
                thisActivity, R.layout.spinner_item_small_text, Destination.values());
        adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
        spinner.setAdapter(adapter);

        // The title names the driver whose file is sent, for example "Report sender - CoDriver
        // (B)".
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity).setTitle("Report sender" + getSendReportForString());

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Send", null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read on the UI thread before the async work starts. WEBSERVICE has value
                        // 1 and maps to "web_service", EMAIL has value 2 and maps to "email".
                        final int selectedValue = ((Destination) spinner.getSelectedItem()).getValue();

                        final String emailSubject = String.format(getString(R.string.email_subject),
                                PreferenceUtil.getRegistrationId(), PreferenceUtil.getEldID());

                        try {
                            final OutputFile outputFile = generateOutputFile(calculateTimers, databaseHandler, driverId, coDriverId);
                            dialog.dismiss();
                            thisActivity.doAsyncWithProgress("Please wait...", new Runnable() {
                                @Override
                                public void run() {

                                    // With this preference set the file is still generated, but
                                    // nothing is queued or uploaded and no log entry is written.
                                    if (PreferenceUtil.isNoUpdateToServer()) {
                                        toaster("Create file was successfully");
                                        return;
                                    }

                                    if (selectedValue == Destination.EMAIL.getValue()) {
                                        outputFile.setSendMethod("email");
                                    }
                                    if (selectedValue == Destination.WEBSERVICE.getValue()) {
                                        outputFile.setSendMethod("web_service");
                                    }

                                    // Offline, the file is queued as the US type together with the
                                    // current geocode, and the method returns before any log entry
                                    // is written.
                                    if (!thisActivity.isNetworkAvailable()) {
                                        OutputFileSender.instance(thisActivity).
                                                queueFile(new QueueFile(outputFile, geocodeResult, OutputFile.OUTPUT_FILE_TYPE_US));

                                        thisActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                thisActivity.ShowAlertDialogWithoutCancel("Note", "No Internet connection! Output file has been saved and will automatically be sent when internet connection is available.", "OK",
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {

                                                            }
                                                        });
                                            }
                                        });
                                        return;
                                    }

                                    OutputFileSender.create();
                                    HttpClient.SyncResponse syncResponse = OutputFileSender.postFileSync(outputFile);
                                    if (syncResponse.success) {
                                        WliFmcsaStatus status = JsonUtils.fromJson(syncResponse.response, WliFmcsaStatus.class);
                                        String otherInfo;

                                        // The server's Method decides how the result is read. For
                                        // the web service, "sent" requires both IsSend and Status
                                        // "Valid", which gives three outcomes. For email only
                                        // IsSend matters. Any of these outcomes is recorded in the
                                        // log entry text.
                                        if (status.Method.equalsIgnoreCase("web_service")) {
                                            if (status.IsSend && status.Status.equals("Valid")) {
                                                otherInfo = "Send Method:Web service" + ", Result: sent and validated by FMCSA";
                                                toaster("Output file sent and validated");
                                            } else {
                                                if (status.IsSend) {
                                                    toaster("Output file sent and not validated");
                                                    otherInfo = "Send Method:Web service" + ", Result: sent to FMCSA and validation failed";
                                                } else {
                                                    otherInfo = "Send Method:Web service" + ", Result: failed to send to FMCSA";
                                                    toaster("Output file can't be send to FMCSA");
                                                }
                                            }
                                        } else {
                                            if (status.IsSend) {
                                                otherInfo = "Send Method:E-Mail" + ", Result: sent to FMCSA";
                                                toaster("Output file sent to FMCSA");
                                            } else {
                                                otherInfo = "Send Method:E-Mail" + ", Result: failed to send to FMCSA";
                                                toaster("Output file can't be send to FMCSA");
                                            }
                                        }

                                        LogEntry le = new LogEntry(LogEntry.LogEntryType.OUTPUT_FILE);
                                        long timeStamp = System.currentTimeMillis();
                                        le.setOtherInfo(otherInfo);
                                        le.setGpsAddress(geocodeResult.Address);
                                        le.setCity(geocodeResult.City);
                                        le.setState(geocodeResult.State);
                                        // Unlike the AOBRD and Canada paths, this entry is tagged
                                        // with the shown driver, so a co-driver's report is logged
                                        // under the co-driver.
                                        le.setDriverID(driverId);
                                        le.setTruckId(PreferenceUtil.getLastTruckNumber());
                                        le.setTime(timeStamp);
                                        le.setOrigTime(timeStamp);
                                        le.setLatitude(geocodeResult.latitude);
                                        le.setLongitude(geocodeResult.longitude);
                                        le.setOdometer(UnitConnectorBase.getLastOdometer());
                                        LogEntryDatabaseHandler.instance(thisActivity).addLogger(le, 0);

                                        Logger.i("OutputFie", syncResponse.response);
                                    } else {
                                        toaster("Output file failed to upload");
                                        Logger.i("OutputFie", "Failed to upload to wli");
                                    }
                                }
                            });
                        } catch (final Exception ex) {
                            // Builds an HTML body with the access group id as a link to the
                            // server's login page, the shown driver id and a version label, and
                            // mails it with the exception attached.
                            dialog.dismiss();
                            Logger.e("OutputFile", ex.getMessage(), ex);
                            thisActivity.ShowAlertDialogCustom("Error", "An Error occurred while creating the Output file, please press 'send' to send us the problem report", "Send", new Runnable() {
                                @Override
                                public void run() {
                                    String myGroupId = PreferenceUtil.getAccessGroupId();
                                    String link = String.format("https://%s/FleetWebClient/LoginForm.aspx", PreferenceUtil.getServerAddress());
                                    link = String.format("<a href='%s'>%s</a>", link, myGroupId);
                                    String strGroupName = String.format("<b>Group:</b> %s<br/>", link);
                                    String drivlerId = String.format("<b>Driver Id:</b> %s<br/>", driverId);
                                    String versionName = String.format("<b>App version:</b> %s<br>", "5.1.0");
                                    Logger.sendOutputFileErrorMailWithAttachment(thisActivity, "OutputFile - Problem", strGroupName + drivlerId + versionName, ex);
                                }
                            }, "Cancel", null);
                        }
                    }
                });

            }


        });

        dialog.show();
    }


    /**
     * Builds the output file text for one driver. It gathers every log in a 7- or 8-day window
     * ending now, plus the duty state in force at the window start and the unidentified entries.
     * It collects driver, co-driver, carrier, vehicle, GPS and engine details into
     * OutputFileParameters and a user list, then lets OfficerFileGenerator produce the text and
     * file name. The file comment is read once and stored both in the parameters and on the
     * OutputFile.
     */
    public static OutputFile generateOutputFile(CalculateTimers calculateTimers, LogEntryDatabaseHandler databaseHandler, String driverId, String coDriverId) {
        String fileComment = PreferenceUtil.getFileComment();

        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(driverId));

        long endTS = System.currentTimeMillis();
        Calendar baseDay = Calendar.getInstance();

        //file starts 8 (or 7) days back from now, at 00:00:00.001
        long diff = 1L * 24 * 60 * 60 * 1000 * (PreferenceUtil.isEightDaysCycle() ? 8 : 7);
        // Example: with the eight-day cycle, diff is 691,200,000 ms, so a call on a Thursday at
        // 15:00 starts the window on the previous Wednesday at 00:00:00.001 local time.
        baseDay.setTimeInMillis(endTS - diff);
        baseDay.set(Calendar.HOUR_OF_DAY, 0);
        baseDay.set(Calendar.MINUTE, 0);
        baseDay.set(Calendar.SECOND, 0);
        baseDay.set(Calendar.MILLISECOND, 1);

        // The end time is passed first and the start second. Entries of all drivers in the window
        // are returned, not only driverId's.
        List<LogEntry> allLogs = databaseHandler.getAllLogsBetween(endTS, baseDay.getTimeInMillis(), true);
        //get last duty state before filter
        LogEntry lastLog = databaseHandler.getLatestDutyStateBefore(driverId, baseDay.getTimeInMillis());
        // The duty state in force at the window start is older than the window itself, so it is
        // added separately. It is appended after the in-range entries and is looked up for
        // driverId.
        if (lastLog != null) {
            allLogs.add(lastLog);
        }
        // Unidentified entries come from a separate query and are handed to the generator apart
        // from allLogs.
        ArrayList<LogEntry> unidentifiedEntries = databaseHandler.getUnidentifiedLogForOutput();

        OutputFileParameters param = new OutputFileParameters();
        param.timeZone = PreferenceUtil.getTimeZone();
        param.ELDIdentified = DriverLogApplication.ELDIdentified;
        param.registrationId = PreferenceUtil.getRegistrationId();
        param.fileComment = PreferenceUtil.getFileComment();
        param.driverId = license.driverId;
        param.driverFirstName = license.getFirstName();
        param.driverLsatName = license.getLastName();

        // A co-driver appears in the file only when coDriverId is non-empty and a license is found
        // for it. Otherwise the co-driver fields keep their defaults.
        License coLicense = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(coDriverId));
        if (!Utils.isNullOrEmpty(coDriverId) && (coLicense != null)) {
            param.coDriverId = coLicense.driverId;
            param.coDriverFirstName = coLicense.getFirstName();
            param.coDriverLsatName = coLicense.getLastName();
        }

        param.licenseState = license.groupSettings.licenseState;
        param.licenseNo = license.groupSettings.licenseNo;
        param.truckNumber = PreferenceUtil.getLastTruckNumber();
        param.vinNumber = PreferenceUtil.getVinForLog(PreferenceUtil.getLastTruckNumber());
        param.trailer1 = PreferenceUtil.getLastTrailer1Number();
        param.trailer2 = PreferenceUtil.getLastTrailer2Number();
        param.USDTONumber = PreferenceUtil.getCompanyUSDOTNum();
        param.carrierName = PreferenceUtil.getCarrier();
        param.carrierAddress = PreferenceUtil.getAddress();

        //current GPS location for start of file location
        param.latitude = ActionDetailActivity.getmGPS().getLocation(false) == null ? -1 : ActionDetailActivity.getmGPS().getLocation(false).getLatitude();
        param.longitude = ActionDetailActivity.getmGPS().getLocation(false) == null ? -1 : ActionDetailActivity.getmGPS().getLocation(false).getLongitude();
        param.totalMiles = UnitConnectorBase.getLastOdometer();
        param.totalEngineHours = UnitConnectorBase.getLastEngHours();

        // The user list starts with every driver license in the access group, then adds personnel
        // who edited any of the collected entries.
        param.users = new ArrayList<>();

        //add user to log if license type is 'D'(driver)
        List<License> listLicenses = LicenseManager.getLicenses(PreferenceUtil.getAccessGroupId());
        for (License userLicense : listLicenses) {
            if (userLicense.groupSettings != null && userLicense.getAccountType().equalsIgnoreCase("D")) {
                param.users.add(new OutputFileParameters.User(userLicense.driverId, userLicense.getLastName(), userLicense.getFirstName(),userLicense.getAccountType()));
            }
        }

        // Editor users are typed "S". The map makes each personnel id appear once even when many
        // entries share it. An editor id that matches no personnel record is not added to the map,
        // so it is searched again for each later entry that carries it.
        if (license.groupSettings != null && license.groupSettings.personnels != null && license.groupSettings.personnels.size() > 0) {
            Map<String, Personnel> users = new HashMap<>();
            for (LogEntry entry : allLogs) {

                //add edit users
                if (entry.getEditedByPersonnelId()!= null && (entry.getEditedByPersonnelId().length() != 0) && !users.containsKey(entry.getEditedByPersonnelId())){
                    for (Personnel person : license.groupSettings.personnels) {
                        if (person.Id.equalsIgnoreCase(entry.getEditedByPersonnelId())) {
                            param.users.add(new OutputFileParameters.User(person.Id, person.LastName, person.FirstName, "S"));
                            users.put(person.Id, person);
                            break;
                        }
                    }
                }
            }
        }

        // Every vehicle of the group is mapped from truck number to VIN, so the generator can find
        // the VIN for any truck that appears in the logs.
        for (Vehicle vehicle : license.groupSettings.vehicles) {
            param.truckVins.put(vehicle.TruckNumber, vehicle.Vin);
        }

        // The calculator supplies timer state to the generator as it was last calculated,
        // including whatever day offset it was set to.
        OfficerFileGenerator fileGenerator = new OfficerFileGenerator(allLogs, unidentifiedEntries, calculateTimers, param);
        String fileText = fileGenerator.getStringFile();

        String fileName = fileGenerator.getFileName(license.getLastName(), null);

        OutputFile outputFile = new OutputFile(
                PreferenceUtil.getRegistrationId(),
                PreferenceUtil.getEldID(),
                fileName,
                fileText,
                fileComment);
        outputFile.setDriverId(driverId);
        outputFile.setTruckNumber(PreferenceUtil.getLastTruckNumber());

        return outputFile;
    }


    /**
     * The page depends on orientation and screen width through the grid image, so a rotation
     * re-renders it for the current driver and day.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadWebView(generatePage(getResources().getConfiguration().orientation, daysBefore));
        webView.reload();
    }

    /**
     * The HTML is Base64-encoded and passed with the "base64" encoding, so characters such as '#'
     * or '%' in the page are not read as URL syntax. The bytes use the platform default charset.
     */
    void loadWebView(String data) {
        String encodedHtml = Base64.encodeToString(data.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html", "base64");
    }

    /**
     * Configures pinch zoom without on-screen buttons, disables the app cache, enables DOM storage
     * and sets utils. generatePage reads templates through utils, so this must run before the
     * first render.
     */
    void init() {
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);

        utils = Utils.instance(thisActivity);
    }

    /**
     * Returns the full HTML for the current state. New Canada rules delegate to
     * generatePageCanada. Otherwise the unidentified log gets a rows-only page, and a driver gets
     * the officer template filled with the header, one day's entries and the duty-state grid
     * image.
     */
    String generatePage(int orientation, int daysBefor) {
        String page;

        // Older Canada rules also fall through to the US-style officer template below.
        if (PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules()) {
            page = generatePageCanada(
                    thisActivity,
                    calculateTimers,
                    driverId,
                    coDriverId,
                    license,
                    driverLogs,
                    orientation,
                    daysBefor,
                    geocodeResult.City,
                    geocodeResult.State);
        } else {
            String logEntryTemplate = utils.readFile(R.raw.logentry);

            // The unidentified page ignores daysBefor and accumulates rows for day offsets 8 down
            // to 0, nine days in all, into a single table, oldest first.
            if (driverId.equalsIgnoreCase("unidentified")) {
                String unidentifiedTemplate = utils.readFile(R.raw.unidentified_page);

                DetailLogTable dailyLog = new DetailLogTable(thisActivity, calculateTimers);
                for (int i = 8; i >= 0; i--) {
                    DetailLogList detailLog = DetailLogList.loadLogList(driverLogs, i, false);
                    dailyLog.setItems(detailLog);
                    dailyLog.populateRows(logEntryTemplate, false);
                }
                page = unidentifiedTemplate.replace("{{DataLogRows}}", dailyLog.toString());
            } else {
                String dailyLogTemplate = utils.readFile(R.raw.officer_page);

                DailyHeader header = new DailyHeader(thisActivity);
                header.loadHeaderData(license, calculateTimers, geocodeResult.City, geocodeResult.State, driverId, coDriverId);
                page = header.populate(dailyLogTemplate);

                // Unlike generatePageCanada, this does not move the calculator to daysBefor. The
                // calculator keeps the day it was last set to by onItemSelected.
                DetailLogList list = DetailLogList.loadLogList(driverLogs, daysBefor, false);

                DetailLogTable dailyLog = new DetailLogTable(thisActivity, calculateTimers).setItems(list);
                page = dailyLog.populate(page, logEntryTemplate, true);

                // The grid is drawn to the display width in pixels and inlined as a Base64 data
                // source for the {{GraphImage}} placeholder, so the page needs no external image.
                DetailLogList gridList = list.getGraphList();
                Display display = thisActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                byte[] bitmapDraw = DutyStateGrid.createImage(calculateTimers, thisActivity, gridList, width, orientation);
                String uri = Utils.toBase64Src(bitmapDraw);

                page = page.replace("{{GraphImage}}", uri);
            }
        }



        return page;
    }

    /**
     * Stores the host before the base call, so thisActivity is set by the time onCreateView first
     * uses it.
     */
    @Override
    public void onAttach(Activity activity) {
        thisActivity = (ActionDetailActivity) getActivity();
        super.onAttach(activity);
    }

    /**
     * Returns false until the first calculator exists, so the host can ask before the view has
     * been created.
     */
    public boolean isMalfunctionActive() {
        if(calculateTimers == null)
            return false;
        return calculateTimers.isMalfunctionActive();
    }

    public boolean isDiagnosticActive(){
        if(calculateTimers == null)
            return false;
        return calculateTimers.isDiagnosticActive();
    }

    /**
     * The remaining overrides report no edit or submit support: submitting and showing deleted
     * entries do nothing, and edit mode and submit are always off.
     */
    @Override
    public void submitNow() {
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public boolean isSubmitEnabled() {
        return false;
    }


    @Override
    public void showDeletedEntriesChanges() {
    }

    /**
     * Posts the toast to the UI thread, so the worker-thread send paths can call it directly.
     */
    public void toaster(final String text){
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionDriverLogActivity.showToast(thisActivity, text);
            }
        });
    }

    /**
     * Static so the Canada PDF loop can build one page per day without depending on fragment
     * fields. It moves the given calculator to daysBefore and recomputes it as a side effect,
     * which callers see afterwards. The driver page fills six tables, each from the day's entries
     * filtered to one group of entry types and each with its own template, and then adds the grid
     * image.
     */
    static String generatePageCanada(
            Activity thisActivity,
            CalculateTimers calculateTimers,
            String driverId,
            String coDriverId,
            License license,
            List<LogEntry> driverLogs,
            int orientation,
            int daysBefore,
            String city,
            String state) {
        Utils utils = Utils.instance(thisActivity);
        String logEntryTemplate = utils.readFile(R.raw.logentry);
        calculateTimers.setStartBackDay(daysBefore);
        calculateTimers.calculateTimers(driverLogs);

        String page = "";
        // As in generatePage, the unidentified page covers offsets 8 to 0 and does not use
        // daysBefore, but the calculator has already been moved to daysBefore above.
        if (driverId.equalsIgnoreCase("unidentified")) {
            String unidentifiedTemplate = utils.readFile(R.raw.unidentified_page);

            DetailLogTable dailyLog = new DetailLogTable(thisActivity, calculateTimers);
            for (int i = 8; i >= 0; i--) {
                DetailLogList detailLog = DetailLogList.loadLogList(driverLogs, i, false);
                dailyLog.setItems(detailLog);
                dailyLog.populateRows(logEntryTemplate, false);
            }
            page = unidentifiedTemplate.replace("{{DataLogRows}}", dailyLog.toString());
        } else {
            String dailyLogTemplate = utils.readFile(R.raw.officer_canada_page);

            DailyHeaderCanada header = new DailyHeaderCanada(thisActivity);
            header.loadHeaderData(license, calculateTimers, city, state, driverId, coDriverId);
            page = header.populate(dailyLogTemplate);

            DetailLogList list = DetailLogList.loadLogList(driverLogs, daysBefore, false);

            // Each filtered list is taken from the same day list, so an entry appears in every
            // table whose type group includes it. The groups below do not share any type.
            DetailLogList listForCanada1 = list.getFilteredList(getLogForChangeDrivingState());
            DetailLogTableForCanada dutyStateLogTable1 = new DetailLogTableForCanada(thisActivity, calculateTimers).setItems(listForCanada1);
            page = dutyStateLogTable1.populate(page, R.raw.canada_duty_states, true);

            DetailLogList listForCanada2 = list.getFilteredList(getLogForLoginLogoutDiagMalAndSubmit());
            DetailLogTableForCanada dutyStateLogTable2 = new DetailLogTableForCanada(thisActivity, calculateTimers).setItems(listForCanada2);
            page = dutyStateLogTable2.populate(page, R.raw.canada_login_logout_cert_diag_mal, true);

            DetailLogList listForCanada3 = list.getFilteredList(getLogForChangeCycleOrRuleAndDeferral());
            DetailLogTableForCanada dutyStateLogTable3 = new DetailLogTableForCanada(thisActivity, calculateTimers).setItems(listForCanada3);
            page = dutyStateLogTable3.populate(page, R.raw.canada_cycle_juris_deferral, true);

            DetailLogList listForCanada4 = list.getFilteredList(getLogForEngineOnOff());
            DetailLogTableForCanada dutyStateLogTable4 = new DetailLogTableForCanada(thisActivity, calculateTimers).setItems(listForCanada4);
            page = dutyStateLogTable4.populate(page, R.raw.canada_engine_on_off, true);

            DetailLogList listForCanada5 = list.getFilteredList(getLogForAdditionalHours());
            DetailLogTableForCanada dutyStateLogTable5 = new DetailLogTableForCanada(thisActivity, calculateTimers).setItems(listForCanada5);
            // This table alone is populated with false as the last argument.
            page = dutyStateLogTable5.populate(page, R.raw.canada_additional_hours, false);

            DetailLogList listForCanada6 = list.getFilteredList(getLogForComments());
            DetailLogTableForCanada dutyStateLogTable6 = new DetailLogTableForCanada(thisActivity, calculateTimers).setItems(listForCanada6);
            page = dutyStateLogTable6.populate(page, R.raw.canada_comment, true);

            // Same grid rendering as generatePage, sized to the device display even when the page
            // is going into a PDF.
            DetailLogList gridList = list.getGraphList();
            Display display = thisActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            byte[] bitmapDraw = DutyStateGrid.createImage(calculateTimers, thisActivity, gridList, width, orientation);
            String uri = Utils.toBase64Src(bitmapDraw);
            page = page.replace("{{GraphImage}}", uri);
        }
        return page;
    }

    /**
     * Returns entries whose type is in arg, keeping their order. At least one type is required,
     * since arg[0] is read. When the first type is COMMENT, the other types are ignored and a
     * wider rule applies: COMMENT entries, entries whose position status is "M", and any entry
     * with a non-empty driver comment.
     */
    public List<LogEntry> filterLog(List<LogEntry> list, LogEntry.LogEntryType ...arg) {
        List<LogEntry> out = new ArrayList<>();
        if (arg[0] == LogEntry.LogEntryType.COMMENT) {
            for (LogEntry entry : list) {
                if (entry.getEntryType() == LogEntry.LogEntryType.COMMENT) {
                    out.add(entry);
                    continue;
                }

                String posStatus = BaseSegment.getLatitudeForEntry(entry);
                if (posStatus.equalsIgnoreCase("M")) {
                    out.add(entry);
                    continue;
                }

                if (OfficerFileGenerator.isNullOrEmpty(entry.getDriverComment()))
                    continue;

                out.add(entry);
            }
        } else {

            // The membership test is linear, which is fine for the short type lists this class
            // passes.
            List<LogEntry.LogEntryType> types = Arrays.asList(arg);
            for (LogEntry entry : list) {
                if (types.contains(entry.getEntryType()))
                    out.add(entry);
            }
        }
        return out;
    }

    /**
     * Duty-status types for the first Canada table, including personal use, yard moves and
     * intermediate logs, each with its clearing or reduced-location variant.
     */
    public static LogEntry.LogEntryType[] getLogForChangeDrivingState() {
        return new LogEntry.LogEntryType[]{
                LogEntry.LogEntryType.STATE_ON_DUTY,
                LogEntry.LogEntryType.STATE_OFF_DUTY,
                LogEntry.LogEntryType.STATE_DRIVING,
                LogEntry.LogEntryType.STATE_SLEEP_BERTH,
                LogEntry.LogEntryType.STATE_ADVERSE_DRIVING,
                LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE,
                LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR,
                LogEntry.LogEntryType.YARD_MOVES,
                LogEntry.LogEntryType.YARD_MOVES_CLEAR,
                LogEntry.LogEntryType.INTERMEDIATE_LOG,
                LogEntry.LogEntryType.INTERMEDIATE_LOG_REDUCED};
    }

    /**
     * Login/logout, data diagnostic, malfunction and certification-submit types for the second
     * Canada table.
     */
    public static LogEntry.LogEntryType[] getLogForLoginLogoutDiagMalAndSubmit() {
        return new LogEntry.LogEntryType[]{
                LogEntry.LogEntryType.LOGIN,
                LogEntry.LogEntryType.LOGOUT,
                LogEntry.LogEntryType.DATA_DIAG_LOGGED,
                LogEntry.LogEntryType.DATA_DIAG_CLEARED,
                LogEntry.LogEntryType.MALFUNCTION_LOGGED,
                LogEntry.LogEntryType.MALFUNCTION_CLEARED,
                LogEntry.LogEntryType.SUBMIT};
    }

    /**
     * Cycle switches, rule switches and deferral events for the third Canada table.
     */
    public static LogEntry.LogEntryType[] getLogForChangeCycleOrRuleAndDeferral() {
        return new LogEntry.LogEntryType[]{
                LogEntry.LogEntryType.SWITCH_TO_CYCLE_1,
                LogEntry.LogEntryType.SWITCH_TO_CYCLE_2,
                LogEntry.LogEntryType.SWITCH_TO_CANADA,
                LogEntry.LogEntryType.SWITCH_TO_CANADA_N60,
                LogEntry.LogEntryType.SWITCH_TO_US,
                LogEntry.LogEntryType.DEFERRAL_ONE,
                LogEntry.LogEntryType.DEFERRAL_TWO};
    }

    public static LogEntry.LogEntryType[] getLogForComments() {
        return new LogEntry.LogEntryType[]{
                LogEntry.LogEntryType.COMMENT};
    }

    public static LogEntry.LogEntryType[] getLogForAdditionalHours() {
        return new LogEntry.LogEntryType[]{
                LogEntry.LogEntryType.ADDITIONAL_HOURS_NOT_RECORDED};
    }

    /**
     * Engine power-up and shut-down types for the engine table, including the reduced-location
     * variants.
     */
    public static LogEntry.LogEntryType[] getLogForEngineOnOff() {
        return new LogEntry.LogEntryType[]{
                LogEntry.LogEntryType.ENG_POWER_UP,
                LogEntry.LogEntryType.ENG_POWER_UP_REDUCED_LOC,
                LogEntry.LogEntryType.ENG_SHUT_DOWN,
                LogEntry.LogEntryType.ENG_SHUT_DOWN_REDUCED};
    }

    /**
     * Default location used until the GPS thread gets a fix. Both coordinates are outside the
     * valid latitude and longitude ranges, so it can never be taken for a real position. Pages and
     * output-file log entries read whatever this holds at the time.
     */
    GeocodeResult geocodeResult = new GeocodeResult(360, 360);

    /**
     * Shape of the upload response, filled by JsonUtils.fromJson in all three send paths. IsSend,
     * Status and Method decide the toast and log text. Description is not read here.
     */
    public class WliFmcsaStatus {
        public boolean IsSend;
        public String Description;
        public String Status;
        public String Method;
    }
}
