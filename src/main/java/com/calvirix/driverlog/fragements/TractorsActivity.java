/*
 * Lets the user pick a vehicle from the group's license, with a search box that narrows the list
 * by truck-number prefix. onCreate reads driverId, groupId and mode from the intent extras and
 * loads the License, closing at once if it lists no tractors. Otherwise it sorts the vehicles and
 * shows them through TractorsAtapter, whose Filter swaps the displayed list as the search text
 * changes. Tapping a vehicle either returns its truck number to the caller (pick-only mode) or
 * saves it as the last truck number and reports whether it changed.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TractorsActivity extends Activity  implements TextWatcher {
    String groupId;
    String driverId;
    License license = null;

    ListView listTractors;
    EditText editTextSearch;
    ArrayAdapter adapter;
    List<Vehicle> mOriginalValues; // Original Values
    /**
     * Starts as the same list as mOriginalValues and is replaced by each filter result; click
     * positions index into this list.
     */
    List<Vehicle> mDisplayedValues;  // Values to be displayed

    public static final String EXTRA_MODE = "extra_mode";
    /**
     * In this mode the chosen truck number comes back in the "tractor" result extra, and
     * PreferenceUtil is left untouched.
     */
    public static final int MODE_PICK_ONLY = 1;

    int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tractors);

        Intent intent = getIntent();

        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Missing extras default to empty strings; mode 0 is the normal select-and-save
                // mode.
                driverId = extras.getString("driverId", "");
                groupId = extras.getString("groupId", "");

                mode = extras.getInt(EXTRA_MODE, 0);

                license = LicenseManager.getLicense(groupId, driverId);


            }
        }

        if (PreferenceUtil.isBusRule())
            setTitle("Select Vehicle#");

        editTextSearch = (EditText) findViewById(R.id.etSearch);

        editTextSearch.addTextChangedListener(this);

        // Any null link in the license chain, or an empty tractors array, closes the screen before
        // a result is set, so the caller gets the default canceled result.
        if ((this.license == null) || (this.license.groupSettings == null) || (this.license.groupSettings.tractors == null) || (this.license.groupSettings.tractors.length <= 0)) {
            finish();
            return;
        }

        listTractors = (ListView) findViewById(R.id.listViewTractors);

        mOriginalValues = this.license.groupSettings.vehicles;

        // The list is sorted in place, so the license's own vehicle list is reordered too.
        Collections.sort(mOriginalValues);

        // The adapter must be built after mOriginalValues is set, because its constructor copies
        // that reference into mDisplayedValues.
        adapter = new TractorsAtapter(this, android.R.layout.simple_list_item_1);
        listTractors.setAdapter(adapter);
        listTractors.setTextFilterEnabled(true);

        listTractors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (mode == MODE_PICK_ONLY) {
                    Intent intent = new Intent();
                    intent.putExtra("tractor", mDisplayedValues.get(position).TruckNumber);
                    setResult(RESULT_OK, intent);
                }
                else {
                    // Picking the current truck again (case ignored, so "t12" matches "T12")
                    // returns RESULT_CANCELED and stores nothing. A different truck is saved and
                    // returns RESULT_OK.
                    String lastTrackNumber = PreferenceUtil.getLastTruckNumber();

                    if ((lastTrackNumber != null) && lastTrackNumber.equalsIgnoreCase(mDisplayedValues.get(position).TruckNumber)) {
                        setResult(RESULT_CANCELED);
                    }
                    else {
                        setResult(RESULT_OK);

                        PreferenceUtil.putLastTruckNumber(mDisplayedValues.get(position).TruckNumber);
                    }
                }
                finish();


            }

        });
    }

    /**
     * Reads its count and items from mDisplayedValues rather than the ArrayAdapter's own storage,
     * which stays empty, so the filter can change what is shown by replacing that list.
     */
    public class TractorsAtapter extends ArrayAdapter<Vehicle> {
        public TractorsAtapter(Context context, int layout) {
            super(context, layout);

            mDisplayedValues = mOriginalValues;

        }

        @Override
        public int getCount() {
            return mDisplayedValues.size();
        }

        @Override
        public Vehicle getItem(int i) {
            return mDisplayedValues.get(i);
        }

        private Filter filter;

        @Override
        public Filter getFilter() {
            if (filter == null) filter = new Filter() {

                // Runs on the UI thread; it swaps in the filter result and redraws the list.
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    mDisplayedValues = (List<Vehicle>) results.values; // has the filtered values
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }

                // Runs off the UI thread. An empty constraint returns the full list. Otherwise it
                // keeps vehicles whose truck number starts with the text, ignoring case; for
                // example, "12" keeps "123" and "12B" but not "A12".
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                    List<Vehicle> FilteredArrList = new ArrayList<Vehicle>();

                    if (constraint == null || constraint.length() == 0) {

                        // set the Original result to return
                        results.count = mOriginalValues.size();
                        results.values = mOriginalValues;
                    } else {
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            String data = mOriginalValues.get(i).TruckNumber;
                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                FilteredArrList.add(mOriginalValues.get(i));
                            }
                        }
                        // set the Filtered result to return
                        results.count = FilteredArrList.size();
                        results.values = FilteredArrList;
                    }
                    return results;
                }
            };
            return filter;
        }
    }

    /**
     * Every edit to the search box filters again using the whole current text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        adapter.getFilter().filter(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
