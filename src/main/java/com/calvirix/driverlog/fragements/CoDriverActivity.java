/*
 * Co-driver screen that inflates its own layout, then asks the base detail activity to show
 * fragment 1 for the last saved co-driver ID with the flag set to true.
 */
package com.calvirix.driverlog.fragements;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class CoDriverActivity extends ActionDetailActivity {
    Fragment fragment = null;
    ActionWeekLogActivity weekLogActivity;
    FragmentManager myFragmentManager;
    static final String TAG_WEEK_LOG = "week-log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co_driver);

        setFragement(1, PreferenceUtil.getLastCoID(), true);

    }

}
