/*
 * Lists the agricultural sources from the group driver's license settings and lets the driver pick
 * one or clear the active one. The screen closes at once when the license has no sources. Typing
 * in the search field filters the list through the adapter's Filter, which replaces
 * mDisplayedValues while mOriginalValues keeps the full list. Picking a source other than the
 * current one writes an AG_SOURCE_SET log entry. The clear button, shown only when a source is
 * active, writes AG_SOURCE_CLEAR and returns RESULT_OK, and both actions then finish the activity.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.AgSource;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * This is the Activity class for Ag Sources exemption
 * In this screen,
 * the Ag sources can be searched by name
 * if an Ag Source is currently selected, the driver gets an option to clear it
 */

public class AgSourcesActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

    /**
     * Driver log screen instance, used here to read the active source.
     */
    ActionDriverLogActivity activity;
    AgSource current;
    CalculateTimers calculateTimers;

    ListView listView;
    AgSourcesAdapter adapter;

    EditText editTextSearch;

    /**
     * mDisplayedValues is what the list shows and what click positions index into. mOriginalValues
     * holds the full license list that every search starts from.
     */
    ArrayList<AgSource> mDisplayedValues;
    ArrayList<AgSource> mOriginalValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ag_sources);

        setTitle(getString(R.string.agricultural_sources));

        editTextSearch = findViewById(R.id.etSearch);
        editTextSearch.addTextChangedListener(this);

        activity = ActionDriverLogActivity.getInstance();

        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        // With no license, no group settings or an empty source list there is nothing to choose,
        // so the screen finishes before any list wiring.
        if (license == null || license.groupSettings == null || license.groupSettings.AgSources == null ||
                license.groupSettings.AgSources.size() == 0) {
            finish();
            return;
        }

        calculateTimers = DriverLogApplication.getApp().getCalculateTimers();

        current = activity.getCurrentAgSource();

        // The clear controls appear and get a listener only when a source is active, so the clear
        // handler never runs with a null current.
        findViewById(R.id.topController).setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current != null) {
            Button btn = findViewById(R.id.btnClearAgSelection);
            btn.setOnClickListener(this);
        }

        // Must be set before the adapter is built, because the adapter constructor copies this
        // reference into mDisplayedValues.
        mOriginalValues = license.groupSettings.AgSources;
        listView = (ListView) findViewById(R.id.listViewSources);
        adapter = new AgSourcesAdapter(this, 0);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setTextFilterEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the filtered list, so it matches the tapped row even after a
        // search.
        AgSource selected = mDisplayedValues.get(position);

        // Sources are matched by exact coordinates, not by name. Tapping the active source writes
        // nothing and keeps the screen open.
        if (current != null && current.lon == selected.lon && current.lat == selected.lat)
            return;

        // The entry carries the source name in otherInfo and the source's address and coordinates
        // as its location, with origTime equal to time.
        LogEntry logEntry = new LogEntry(LogEntry.LogEntryType.AG_SOURCE_SET);
        logEntry.setOtherInfo(selected.name);
        logEntry.setTime(System.currentTimeMillis());

        logEntry.setState(selected.State);
        logEntry.setCity(selected.City);
        logEntry.setGpsAddress(selected.Street);
        logEntry.setGpsCountry(GPSTracker.getCountry());
        logEntry.setOrigin(2);
        logEntry.setCargo_type(PreferenceUtil.getCurrentCagroType());
        logEntry.setTruckId(PreferenceUtil.getLastTruckNumber());

        logEntry.setDriverID(PreferenceUtil.getLastID());
        logEntry.setLatitude(selected.lat);
        logEntry.setLongitude(selected.lon);
        logEntry.setOrigTime(logEntry.getTime());

        // Stored through the driver log screen's database handler, after which the activity closes
        // without setting a result.
        ActionDriverLogActivity.getInstance().getDatabaseHandler().addLogger(logEntry, 0);

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClearAgSelection) {
            // Builds the same kind of entry from the active source but with the clear type.
            // RESULT_OK is returned only on this path.
            LogEntry logEntry = new LogEntry(LogEntry.LogEntryType.AG_SOURCE_CLEAR);
            logEntry.setOtherInfo(current.name);
            logEntry.setTime(System.currentTimeMillis());
            logEntry.setState(current.State);
            logEntry.setCity(current.City);
            logEntry.setGpsAddress(current.Street);
            logEntry.setGpsCountry(GPSTracker.getCountry());
            logEntry.setOrigin(2);
            logEntry.setCargo_type(PreferenceUtil.getCurrentCagroType());
            logEntry.setTruckId(PreferenceUtil.getLastTruckNumber());

            logEntry.setDriverID(PreferenceUtil.getLastID());
            logEntry.setLatitude(current.lat);
            logEntry.setLongitude(current.lon);
            logEntry.setOrigTime(logEntry.getTime());

            ActionDriverLogActivity.getInstance().getDatabaseHandler().addLogger(logEntry, 0);

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit reruns the filter with the full current text.
        adapter.getFilter().filter(editable.toString());
    }

    /**
     * Reads the activity's list fields instead of its own storage, which is why getItem and
     * getCount are overridden.
     */
    class AgSourcesAdapter extends ArrayAdapter<AgSource> {
        public AgSourcesAdapter(Context context, int resource) {
            super(context, resource);
            mDisplayedValues = mOriginalValues;
        }

        @Override
        public AgSource getItem(int position) {
            return mDisplayedValues.get(position);
        }

        @Override
        public int getCount() {
            return mDisplayedValues.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A row is inflated only when no recycled view is passed in.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.ag_source_itme, null);
            }
            ImageView isSelected = (ImageView) v.findViewById(R.id.isSelected);
            TextView title = v.findViewById(R.id.agSourceDetails);
            TextView address = v.findViewById(R.id.tv_address);
            AgSource s = getItem(position);
            title.setText(s.name);
            address.setText(s.Street + " " + s.City + " " + s.State);

            // The radio icon is checked for the row whose coordinates equal those of the active
            // source.
            if (current != null && current.lon == s.lon && current.lat == s.lat) {
                isSelected.setImageResource(R.drawable.baseline_radio_button_checked_24);
            } else {
                isSelected.setImageResource(R.drawable.baseline_radio_button_unchecked_24);
            }

            v.setTag(s);
            return v;
        }

        private Filter filter;

        @Override
        public Filter getFilter() {
            // Created on first use and reused for every later search.
            if (filter == null) filter = new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Filter delivers this on the UI thread, and the list then redraws from the
                    // new mDisplayedValues.
                    mDisplayedValues = (ArrayList<AgSource>) filterResults.values;
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<AgSource> filteredArrList = new ArrayList<>();
                    if (mDisplayedValues == null) {
                        mOriginalValues = new ArrayList<>(mDisplayedValues);
                    }
                    // An empty query restores the full list. Otherwise names are compared as
                    // lowercase substrings, so farm matches North Farm Co.
                    if (charSequence == null || charSequence.length() == 0) {
                        filterResults.count = mOriginalValues.size();
                        filterResults.values = mOriginalValues;
                    } else {
                        charSequence = charSequence.toString().toLowerCase();
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            String data = mOriginalValues.get(i).name.toLowerCase();
                            if (data.contains(charSequence.toString())) {
                                filteredArrList.add(mOriginalValues.get(i));
                            }
                        }
                        filterResults.count = filteredArrList.size();
                        filterResults.values = filteredArrList;
                    }
                    return filterResults;
                }
            };
            return filter;
        }
    }
}
