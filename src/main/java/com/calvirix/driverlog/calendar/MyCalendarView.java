package com.calvirix.driverlog.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.fragements.ActionDetailActivity;

/**
 * Day picker over the last numberDaysBack days. The chosen day goes to the target fragment's
 * onActivityResult as SELECTED_DATE ("yyyy-MM-dd") and SELECTED_ITEM (a MyCalendarAdapter.Item);
 * without a target fragment, to the host's onActivityResult.
 */
public class MyCalendarView extends DialogFragment {
    int numberDaysBack;
    Button source;

    public static MyCalendarView getNewInstance(int numberDaysBack) {
        MyCalendarView view = new MyCalendarView();
        view.numberDaysBack = numberDaysBack;
        return view;
    }

    public void setSource(Button source) {
        this.source = source;
    }

    public void setNumberDaysBack(int numberDaysBack) {
        this.numberDaysBack = numberDaysBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MyCalendarAdapter adapter = new MyCalendarAdapter(getActivity(), numberDaysBack);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.calendar_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyCalendarAdapter.Item item = adapter.getItem(which);
                        Intent data = new Intent();
                        data.putExtra("SELECTED_DATE", item.getDate());
                        data.putExtra("SELECTED_ITEM", item);
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        } else if (getActivity() instanceof ActionDetailActivity) {
                            // Picked for the host itself (the additional-hours day, menu 111).
                            ((ActionDetailActivity) getActivity()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
