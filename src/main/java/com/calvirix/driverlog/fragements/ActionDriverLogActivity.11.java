package com.calvirix.driverlog.fragements;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    TextView tvBreak,
            tvDrove,
            tvMilesToday,
            tvMilesTodayTitle,
            tvResetUsedHeader,
            tvCycleResteUsed,
            tvShiftResteUsed,
            tvShiftDrivingRemaining,
            tvShiftOnDutyRemaining,
            tvDailyDrivingRemaining,
            tvDailyOnDutyRemaining,
            tvCycleHeader,
            tvCycleDrivingRemaining,
            tvCycleOnDutyRemaining,
            tvDriverLastSum,
            tvCoDriverLastSum;

    ProgressBar
            pbBreak,
            pbDrove,
            pbShiftDrivingRemaining,
            pbShiftOnDutyRemaining,
            pbDailyDrivingRemaining,
            pbDailyOnDutyRemaining,
            pbCycleDrivingRemaining,
            pbCycleOnDutyRemaining;
    Button resetCycleBtn;

    Button deferralBtn;
    ImageView imageViewFlag;
    LinearLayout line4Conteiner;
    View dailyRow;
    View cycleRow;
    LinearLayout speedomertContainer;
    long nextResetTime = 0L;
    public boolean gaveResetCycleMessage = false;
    public boolean cycleResetWasDone = false;
    boolean canDoReset = false;
    boolean canDeferral = false;
    boolean deferralBtnClicked = false;
    private int lastFlatId;


    SimpleDateFormat dateFormatUs;
    SimpleDateFormat dateFormatCanada;
    SimpleDateFormat timeFormatUs;

    // Refreshes the on-screen driving, duty, break and reset figures and the deferral button.
    void updateUI() {
        // Mexico rules show no cycle row.
        if (calculateTimers.isRulesMexico()) {
            cycleRow.setVisibility(View.GONE);
        } else {
            cycleRow.setVisibility(View.VISIBLE);
        }
        // Cleared so that a true left over from the previous refresh cannot show the reset button
        // in this one.
        canDoReset = false;

        LogEntryDatabaseHandler handler = getDatabaseHandler();
        LogEntry lastLogEntry;
        // Latest duty-status entry for the driver. When none exists the label keeps its previous
        // text.
        lastLogEntry = handler.getEntryByType(
                PreferenceUtil.getLastID(),
                LogEntry.LogEntryType.STATE_DRIVING.id(),
                LogEntry.LogEntryType.STATE_ON_DUTY.id(),
                LogEntry.LogEntryType.STATE_OFF_DUTY.id(),
                LogEntry.LogEntryType.STATE_SLEEP_BERTH.id(),
                LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id(),
                LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id(),
                LogEntry.LogEntryType.AG_EXEMPTION_USE.id(),
                LogEntry.LogEntryType.YARD_MOVES.id());
        if (lastLogEntry != null)
            tvDriverLastSum.setText(lastLogEntry.getSummaryText());
        // The co-driver summary is touched only when a co-driver id is stored. "[?]" means the
        // co-driver has no status entry.
        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
            lastLogEntry = getDatabaseHandler().getEntryByType(PreferenceUtil.getLastCoID(),
                    LogEntry.LogEntryType.STATE_DRIVING.id(),
                    LogEntry.LogEntryType.STATE_ON_DUTY.id(),
                    LogEntry.LogEntryType.STATE_OFF_DUTY.id(),
                    LogEntry.LogEntryType.STATE_SLEEP_BERTH.id(),
                    LogEntry.LogEntryType.STATE_ADVERSE_DRIVING.id(),
                    LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE.id(),
                    LogEntry.LogEntryType.AG_EXEMPTION_USE.id(),
                    LogEntry.LogEntryType.YARD_MOVES.id());
            if (lastLogEntry != null)
                tvCoDriverLastSum.setText(lastLogEntry.getSummaryText());
            else
                tvCoDriverLastSum.setText("[?]");
        }
        // Both buttons start hidden on every refresh. Only the branches below show them again.
        canDoReset = false;
        resetCycleBtn.setVisibility(View.GONE);

        canDeferral = false;
        deferralBtn.setVisibility(View.GONE);

        CalculateTimers.DrivingValues values = calculateTimers.getDrivingBalanceValues();
        double milesToday = calculateTimers.getTotalMilesToday(PreferenceUtil.getLastTruckNumber(), UnitConnectorBase.getLastOdometer());
        calculateTimers.getPersonalUseTotalMilesToday(getCurrentDriverStatus().getEntry(), UnitConnectorBase.getLastOdometer());
        long cycleLimitLeft;
        long cycleDrivingRemaining, shiftOnDutyRemaining,
                shiftDrivingRemaining, dailyDrivingRemaining = 0, dailyOnDutyRemaining = 0;
        long shiftOnDutyTimeUsed, maxOnDutyInShift, maxDriveInShift;
        long cycleOnDutyRemaining;

        long cycleLimit = calculateTimers.getMaxCycleTimeUISec();
        cycleLimitLeft = calculateTimers.getMaxDrivingInCycleTimeSec();
        long cycleOnDuryUsed = calculateTimers.getTotalOnDutyInCycle();
        // All remaining values are clamped at 0, so labels and bars never show negative time. With
        // a limit of 252000 s and 260000 s used, the result is 0, not -8000.
        cycleOnDutyRemaining = cycleLimit - cycleOnDuryUsed;
        if (cycleOnDutyRemaining < 0)
            cycleOnDutyRemaining = 0;

        cycleDrivingRemaining = cycleLimitLeft - calculateTimers.getTotalOnDutyInCycle();
        if (cycleDrivingRemaining < 0)
            cycleDrivingRemaining = 0;

        maxOnDutyInShift = calculateTimers.getMaxOnDutyInShift();
        maxDriveInShift = calculateTimers.getMaxDriveInShift();

        // Canada counts on-duty time within the shift, while US rules use the elapsed shift time.
        shiftOnDutyTimeUsed = PreferenceUtil.isCurrentCanadaRule() ?
                calculateTimers.getTotalOnDutyInShift() :
                calculateTimers.getShiftTimeUsed();

        calculateTimers.getTotalDriveRestTimeTillNow();

        long breakLimit = calculateTimers.getMaxDrivingNoBreakSec();
        // Drive time left before a break is required. With a limit of 28800 s and 30000 s driven
        // the result is negative, so it is clamped to 0.
        long breakLimitLeft = breakLimit - calculateTimers.getTotal8HourDriveTimeThisShift();

        if (breakLimitLeft < 0)
            breakLimitLeft = 0;
        long currentDrovedThisShift = calculateTimers.getTotalDriveInShift();
        shiftOnDutyRemaining = maxOnDutyInShift - shiftOnDutyTimeUsed;
        if (shiftOnDutyRemaining < 0)
            shiftOnDutyRemaining = 0;
        // US rules use the combined balance. Under Canada rules it is replaced below by
        // balanceShift.
        shiftDrivingRemaining = values.balance;
        if (shiftDrivingRemaining < 0)
            shiftDrivingRemaining = 0;

        // Outside Canada rules the daily values stay 0, and the daily row is hidden.
        long dailyOnDutyMax = 0, dailyDriveMax = 0;
        if (PreferenceUtil.isCurrentCanadaRule()) {
            shiftDrivingRemaining = values.balanceShift;
            if (shiftDrivingRemaining < 0)
                shiftDrivingRemaining = 0;
            dailyOnDutyMax = calculateTimers.getMaxOnDutyInDay();
            dailyDriveMax = calculateTimers.getMaxDrivingInDay();
            dailyOnDutyRemaining = dailyOnDutyMax - calculateTimers.getTodayOnDuty();
            if (dailyOnDutyRemaining < 0)
                dailyOnDutyRemaining = 0;
            dailyDrivingRemaining = values.balanceDaily;
            if (dailyDrivingRemaining < 0)
                dailyDrivingRemaining = 0;
        }


        // US rules show the cycle hours, e.g. "CYCLE (70h)" for 70. Canada shows "CYCLE 1" or
        // "CYCLE 2" depending on the long cycle.
        if (!PreferenceUtil.isCurrentCanadaRule())
            tvCycleHeader.setText(String.format("%s (%sh)", thisActivity.getString(R.string.cycle).toUpperCase(),
                    calculateTimers.getCycleMaxHours()));
        else
            tvCycleHeader.setText(String.format("%s %s", thisActivity.getString(R.string.cycle).toUpperCase(),
                    calculateTimers.getIsLongCycle() ? "2" : "1"));
        if (PreferenceUtil.isCurrentCanadaRule()) {
            // Under Canada rules the daily row is hidden only for CANADA_N60.
            dailyRow.setVisibility(
                    calculateTimers.getCalculateRules() == CalculateTimers.CalculateRules.CANADA_N60 ?
                            View.GONE : View.VISIBLE
            );
            tvDailyOnDutyRemaining.setText(CalculateTimers.convertSecToString(dailyOnDutyRemaining));
            setProgressBar(pbDailyOnDutyRemaining,
                    dailyOnDutyMax,
                    dailyOnDutyRemaining, false);
            tvDailyDrivingRemaining.setText(CalculateTimers.convertSecToString(dailyDrivingRemaining));
            setProgressBar(pbDailyDrivingRemaining,
                    dailyDriveMax,
                    dailyDrivingRemaining, false);
        } else {
            dailyRow.setVisibility(View.GONE);
        }
        tvCycleOnDutyRemaining.setText(CalculateTimers.convertSecToString(cycleOnDutyRemaining));
        setProgressBar(pbCycleOnDutyRemaining, cycleLimit, cycleOnDutyRemaining, false);


        tvCycleDrivingRemaining.setText(CalculateTimers.convertSecToString(cycleDrivingRemaining));
        setProgressBar(pbCycleDrivingRemaining, cycleLimitLeft, cycleDrivingRemaining, false);

        tvShiftOnDutyRemaining.setText(CalculateTimers.convertSecToString(shiftOnDutyRemaining));
        setProgressBar(pbShiftOnDutyRemaining, maxOnDutyInShift, shiftOnDutyRemaining, false);

        tvShiftDrivingRemaining.setText(CalculateTimers.convertSecToString(shiftDrivingRemaining));
        setProgressBar(pbShiftDrivingRemaining, maxDriveInShift, shiftDrivingRemaining, false);
        // The violation popup receives the clamped value, never a negative one.
        setPopUpViolation(shiftDrivingRemaining);


        // Each refresh first restores the default layout: weight sum 12, speedometer and drove row
        // shown, break bar 4 px tall. The off-duty-break branch below changes all of these, and
        // without this reset they would stay changed after the status moves on.
        line4Conteiner.setWeightSum(12);
        speedomertContainer.setVisibility(View.VISIBLE);
        tvDrove.setVisibility(View.VISIBLE);
        pbDrove.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp =
                pbBreak.getLayoutParams();
        // LayoutParams height is in pixels. It takes effect only once the params are set back on
        // the view.
        lp.height = 4;
        //must set the LayoutParams for it to take effect
        pbBreak.setLayoutParams(lp);
        // Under agricultural exemption the break line shows the distance from source, or "?" when
        // the distance is not positive. The drove and break bars are hidden.
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {

            String distanceValue = "";
            if (PreferenceUtil.isKm()) {
                distanceValue = distanceFromSource <= 0 ? "?" :
                        (Utils.odometerToString(distanceFromSource) + "Km</b>");
            } else {
                distanceValue = distanceFromSource <= 0 ? "?" :
                        (Utils.odometerToString(distanceFromSource) + "Mi</b>");
            }
            tvBreak.setText(Html.fromHtml("Distance from source: <b>" + distanceValue));
            tvDrove.setVisibility(View.GONE);
            pbBreak.setVisibility(View.GONE);
            pbDrove.setVisibility(View.GONE);
        } else {
            if (!PreferenceUtil.isCurrentCanadaRule()) {
                // === US RULE TABLET
                if (getCurrentDriverStatus().isDrivingNow()) {
                    resetCycleBtn.setVisibility(View.GONE);
                    // if driving now  return only break status + progress USA RULE
                    if (calculateTimers.getBreakIsRequired()) {
                        if (calculateTimers.getCalculateRules() == CalculateTimers.CalculateRules.MEXICO &&
                                !getCurrentDriverStatus().isDrivingNow()) {
                            tvBreak.setVisibility(View.GONE);
                            pbBreak.setVisibility(View.GONE);
                        } else {
                            Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone()); // creates calendar
                            // The break is due at now + breakLimitLeft. With 5400 s left it shows
                            // the clock time 1.5 h from now.
                            cal.setTimeInMillis(System.currentTimeMillis() + breakLimitLeft * 1000L);
                            String userAtString = "";
                            if (breakLimitLeft > 0) {
                                userAtString = String.format("%s: <b>%s</b>h at %s",
                                        thisActivity.getString(R.string.next_break_in),
                                        CalculateTimers.convertSecToString(breakLimitLeft),
                                        timeFormatUs.format(cal.getTime())
                                );
                            } else {
                                userAtString = String.format("%s: <b><font color='red'>0:00h</red></b> ",
                                        thisActivity.getString(R.string.next_break_in));
                            }
                            tvBreak.setText(Html.fromHtml(userAtString));
                            setProgressBar(pbBreak, calculateTimers.getMIN_LONG_BREAK_FOR_SHIFT_RESET(), breakLimitLeft, false);
                            tvBreak.setVisibility(View.VISIBLE);
                            pbBreak.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tvBreak.setVisibility(View.GONE);
                        pbBreak.setVisibility(View.GONE);
                    }
                } else {
                    if (calculateTimers.getBreakIsRequired()) {
                        if (shiftDrivingRemaining > 0)
                            calculateTimers.getTotalBreakTimeFor8HourDriveSec();
                        // The break line appears only after some driving in this shift. Otherwise
                        // it is hidden.
                        if (currentDrovedThisShift > 0  // we have any driving in this shift
                        ) {
                            if (getCurrentDriverStatus() != LogEntry.DriverStatus.OFF_DUTY_BREAK) {
                                long userTooksBreakTime = (calculateTimers.getTotalBreakTimeFor8HourDriveSec());
                                String sBreak = String.format("%s:<b><big>%s</b>h",
                                        thisActivity.getString(R.string.break_for),
                                        CalculateTimers.convertSecToString(userTooksBreakTime));
                                tvBreak.setText(Html.fromHtml(sBreak));
                                tvBreak.setVisibility(View.VISIBLE);
                                pbBreak.setVisibility(View.VISIBLE);
                                setProgressBarBreak(pbBreak, calculateTimers.getMinBreakRestTimeSec(), calculateTimers.getTotalBreakTimeFor8HourDriveSec());
                            } else {
                                // While on a break the break row is enlarged: weight sum 8,
                                // speedometer and drove row hidden, bar 30 px tall.
                                line4Conteiner.setWeightSum(8);
                                speedomertContainer.setVisibility(View.GONE);
                                tvDrove.setVisibility(View.GONE);
                                pbDrove.setVisibility(View.GONE);
                                lp.height = 30;
                                //must set the LayoutParams for it to take effect
                                pbBreak.setLayoutParams(lp);

                                long userTooksBreakTime = calculateTimers.getTotalBreakTimeFor8HourDriveSec();
                                // red until half an hour of break has passed
                                String color = userTooksBreakTime < 30 * 60 ? "red" : "#00A22C";
                                String s = String.format("%s:<b><big><font color='%s'>%s</font></big></b>h",
                                        thisActivity.getString(R.string.break_time_passed),
                                        color,
                                        CalculateTimers.convertSecToString(userTooksBreakTime));
                                tvBreak.setText(Html.fromHtml(s));
                                tvBreak.setVisibility(View.VISIBLE);
                                pbBreak.setVisibility(View.VISIBLE);

                                setProgressBarBreak(pbBreak, calculateTimers.getMinBreakRestTimeSec(), calculateTimers.getTotalBreakTimeFor8HourDriveSec());
                            }
                        } else {
                            tvBreak.setVisibility(View.GONE);
                            pbBreak.setVisibility(View.GONE);
                        }
                    } else {
                        // When no break is required, off-duty or sleeper time is shown without a
                        // bar. INVISIBLE keeps the bar's space so the row does not shift.
                        String rr = String.format("%s: <b>%s</b>h",
                                thisActivity.getString(R.string.offduty_sleeprberth_for),
                                CalculateTimers.convertSecToString(calculateTimers.getTotalBreakTimeFor8HourDriveSec()));
                        tvBreak.setText(Html.fromHtml(rr));
                        tvBreak.setVisibility(View.VISIBLE);
                        pbBreak.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                // === CANADA RULE Tablet UI
                graphNew.setDeferral(calculateTimers.getDeferralDay());

                // Under Canada rules the break line is hidden while on duty. Off duty it shows the
                // rest time so far.
                if (getCurrentDriverStatus().isOnDutyState()) {
                    resetCycleBtn.setVisibility(View.GONE);
                    tvBreak.setVisibility(View.GONE);
                    pbBreak.setVisibility(View.GONE);
                } else {
                    String rr = String.format("%s: <b>%s</b>h",
                            thisActivity.getString(R.string.offduty_sleeprberth_for),
                            CalculateTimers.convertSecToString(calculateTimers.getTotalDriveRestTimeTillNow()));
                    tvBreak.setText(Html.fromHtml(rr));
                    tvBreak.setVisibility(View.VISIBLE);
                    pbBreak.setVisibility(View.INVISIBLE);
                }
            }

            // -------------- DROVE (and adverse driving)

            if (getCurrentDriverStatus().isAdverseDriving()) {
                String rr = String.format("%s: <b>%s</b>h",
                        thisActivity.getString(R.string.adverse_remaining),
                        CalculateTimers.convertSecToString(
                                calculateTimers.getTotalAdverseDrivingInShift() -
                                        calculateTimers.getMaxAdverseDrivingSec()));
                tvDrove.setText(Html.fromHtml(rr));
                setProgressBar(pbDrove,
                        calculateTimers.getMaxAdverseDrivingSec(),
                        calculateTimers.getTotalAdverseDrivingInShift(),
                        true);
            } else {
                String rr = String.format("%s: <b>%s</b>h",
                        thisActivity.getString(R.string.drove),
                        CalculateTimers.convertSecToString(
                                currentDrovedThisShift));
                tvDrove.setText(Html.fromHtml(rr));
                setProgressBar(pbDrove,
                        calculateTimers.getMaxDriveInShift(),
                        currentDrovedThisShift,
                        true);
            }

            // -------------- "RESET USED" AT THE BOTTOM
            if (getCurrentDriverStatus().isOnDutyState()) {
                // ---------- ON DUTY TILL NOW
                resetCycleBtn.setVisibility(View.GONE);
                tvResetUsedHeader.setText(thisActivity.getString(R.string.on_duty_till_now));
                tvCycleResteUsed.setText(CalculateTimers.convertSecToString(cycleOnDuryUsed));
                tvShiftResteUsed.setText(CalculateTimers.convertSecToString(shiftOnDutyTimeUsed));
            } else {
                // -------------------- NEXT RESET - call it anyway
                checkNextResetTime();
                // The reset message pops up at most once per activity instance, and never for
                // admins. It is posted on the button with a 500 ms delay, so it runs on the UI
                // thread after this refresh finishes.
                if (canDoReset) {
                    resetCycleBtn.setVisibility(View.VISIBLE);
                    if (!gaveResetCycleMessage && !PreferenceUtil.isAdmin()) {
                        resetCycleBtn.setVisibility(View.VISIBLE);
                        gaveResetCycleMessage = true;
                        resetCycleBtn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showResetCycleMessage();
                            }
                        }, 500);
                    }
                } else {
                    resetCycleBtn.setVisibility(View.GONE);
                }

                tvResetUsedHeader.setText(R.string.next_reset_header);
                // With UNKNOWN status the cycle and shift reset texts keep whatever they showed
                // before.
                if (getCurrentDriverStatus() != LogEntry.DriverStatus.UNKNOWN) {
                    // not driving and status known
                    if (canDoReset) {
                        if (!cycleResetWasDone) {
                            if (!PreferenceUtil.isAdmin()) {
                                resetCycleBtn.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvCycleResteUsed.setText(thisActivity.getString(R.string.cycle_reset_done));
                        }
                    } else {
                        // A nextResetTime of 0 means no reset time is known, so the text is
                        // cleared.
                        if (nextResetTime > 0) {
                            tvCycleResteUsed.setText(getShortDate(nextResetTime));
                        } else {
                            tvCycleResteUsed.setText("");
                        }
                    }
                    // The shift reset counts as done once rest exceeds the reset time. Otherwise
                    // the expected time is shown: with a reset time of 36000 s and 30000 s rested,
                    // that is now + 6000 s, 1 h 40 min ahead, in the Canadian format when km are
                    // used.
                    if (calculateTimers.getTotalDriveRestTimeTillNow() > calculateTimers.getShiftResetTimeSec()) {
                        tvShiftResteUsed.setText(thisActivity.getString(R.string.shift_reset_done));
                    } else {
                        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone()); // creates calendar
                        cal.setTimeInMillis(System.currentTimeMillis() + (calculateTimers.getShiftResetTimeSec() -
                                calculateTimers.getTotalDriveRestTimeTillNow()) * 1000L);
                        if (PreferenceUtil.isKm()) {
                            tvShiftResteUsed.setText(dateFormatCanada.format(cal.getTime()));
                        } else {
                            tvShiftResteUsed.setText(dateFormatUs.format(cal.getTime()));
                        }
                    }
                }
            }
        }
        // The deferral button was hidden above, so it stays hidden while driving. It is only
        // re-evaluated when not driving.
        if (!getCurrentDriverStatus().isDrivingNow()) {
            // -------------------- CHECK FOR DEFERRAL CYCLE RUL
            if (PreferenceUtil.isCurrentCanadaRule()) {
                canDeferral = getCurrentDriverStatus() != LogEntry.DriverStatus.UNKNOWN &&
                        calculateTimers.getDeferralTimeSecCanTakeToday() > 0;

                // A click suppresses the button for exactly one refresh. The flag is then cleared,
                // so the next refresh evaluates deferral normally.
                if (deferralBtnClicked) {
                    canDeferral = false;
                    deferralBtnClicked = false;
                }
            }

            // Admins and non-primary drivers never get the deferral button, whatever the rules
            // allow.
            if (PreferenceUtil.isAdmin() || !isPrimaryDriver())
                canDeferral = false;

            deferralBtn.setVisibility(canDeferral ? View.VISIBLE : View.GONE);
            if (canDeferral) {
                deferralBtn.setText(thisActivity.getString(R.string.deferral) + "\n(" + CalculateTimers.convertSecToStringSingleHours(
                        calculateTimers.getDeferralTimeSecCanTakeToday()) + ")");
            }
        }

        // Negative mileage is floored at 0.
        if (milesToday < 0) // if we have no odometer
            milesToday = 0;
        double milesTodayToShow = milesToday;
        // The int cast truncates, so 12.9 shows as 12.
        tvMilesToday.setText("" + (int) Utils.odometerPerCountry(milesTodayToShow));
        if (PreferenceUtil.isKm()) {
            tvMilesTodayTitle.setText(thisActivity.getString(R.string.kilometer_today));
        } else
            tvMilesTodayTitle.setText(thisActivity.getString(R.string.miles_today));
        // The flag drawable is reloaded only when the icon id changes. The assignment inside the
        // call keeps lastFlatId in step.
        if (lastFlatId == 0 || DriverLogApplication.getApp().getFlagIcon() != lastFlatId) {
            imageViewFlag.setImageDrawable(ContextCompat.getDrawable(thisActivity, lastFlatId = DriverLogApplication.getApp().getFlagIcon()));
        }
    }
}
