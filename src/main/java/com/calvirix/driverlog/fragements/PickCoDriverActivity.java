/*
 * Lists the tractors entries from the license found for the driverId and groupId extras, and
 * closes at once when there is nothing to show. Tapping any row only finishes the activity; no
 * selection or result is returned to the caller.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;

public class PickCoDriverActivity extends Activity{

    String groupId;
    String driverId;
    ListView listCoDrivers;
    License license = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_co_driver);
        if(getIntent() != null){
            Bundle extra = getIntent().getExtras();
            if(extra != null){
                // Missing keys default to empty strings, so the lookup still runs; with no extras
                // at all, license stays null and the screen closes.
                driverId = extra.getString("driverId", "");
                groupId = extra.getString("groupId", "");
                license = LicenseManager.getLicense(groupId, driverId);
            }
        }
        // If the license, its settings or the array is null, or the array is empty, the activity
        // finishes before the list is built.
        if(license == null ||
                license.groupSettings == null ||
                license.groupSettings.tractors == null ||
                license.groupSettings.tractors.length <= 0){
            this.finish();
        }
        else {
            listCoDrivers = (ListView)findViewById(R.id.listViewCoDrivers);
            listCoDrivers.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, license.groupSettings.tractors));
            listCoDrivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    PickCoDriverActivity.this.finish();
                }
            });
        }

    }

}
