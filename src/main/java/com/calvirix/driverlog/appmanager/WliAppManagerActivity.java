/*
 * Shows every app record held by WliMobileAppManager as a list. Each row shows the app's install
 * and download status, plus a button when an action is available: the button either starts a
 * download through WliMobileAppsService or hands the downloaded package to the system installer.
 * The adapter keeps its rows in the activity's list field, and loadApps rebuilds that list both at
 * construction and on each notifyDataSetChanged. The receiver registered in onCreate and
 * unregistered in onDestroy triggers that reload whenever a record is saved.
 */
package com.calvirix.driverlog.appmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.ExternalStorageUtils;

import java.io.File;
import java.util.ArrayList;

public class WliAppManagerActivity extends Activity {
    ListView listView;
    ArrayAdapter<WliMobileApp> adapter;
    ArrayList<WliMobileApp> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wli_app_manager);
        // The receiver is registered before the adapter exists, which is why onReceive checks the
        // adapter for null.
        registerReceiver(notifyDataChanged
                , new IntentFilter(WliMobileAppsService.DATA_CHANGED_ACTION));
        listView = (ListView) findViewById(R.id.appsListView);
        listView.setAdapter(adapter = new WliMobileAppAdapter(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notifyDataChanged);
    }

    /**
     * WliMobileAppManager.Save sends this action after every write, including writes from download
     * threads, so each state change redraws the list.
     */
    BroadcastReceiver notifyDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    /**
     * The resource id 0 and the overridden getCount, getItem and getView mean the ArrayAdapter's
     * own item storage is never filled; all rows come from the outer list.
     */
    class WliMobileAppAdapter extends ArrayAdapter<WliMobileApp> {
        Context context;

        public WliMobileAppAdapter(Context ctx) {
            super(ctx, 0);
            this.context = ctx;
            loadApps();
        }

        /**
         * The list is replaced rather than cleared, and any name for which getApp returns null is
         * skipped, so the rows follow the stored name order minus unreadable records.
         */
        public void loadApps() {
            ArrayList<String> arrayList = WliMobileAppManager.instance(context).getApps();
            list = new ArrayList<>();
            for (String name : arrayList) {
                WliMobileApp app = WliMobileAppManager.instance(context).getApp(name);
                if (app != null)
                    list.add(app);
            }
        }

        /**
         * loadApps must run before the base call so that getCount and getItem already see the new
         * list when the views redraw.
         */
        @Override
        public void notifyDataSetChanged() {
            loadApps();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public WliMobileApp getItem(int position) {
            return list.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old button visibility and listener, so both are set again
            // below on every call.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.wli_mobile_app, null);

            final WliMobileApp app = getItem(position);
            TextView tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
            Button btnUpdate = (Button) convertView.findViewById(R.id.btnUpdate);
            // The button shows in two cases: the app is not installed, not downloading and has a
            // known server version; or it is installed, out of date and its file is downloaded.
            // For example, installed CurrentVersion 3, Version 5 and DOWNLOAD_STATE_DONE shows the
            // button, while the same app in DOWNLOAD_STATE_NEEDED hides it.
            if ((!app.IsInstalled && app.DownloadedState != WliMobileApp.DOWNLOAD_STATE_PROCESS && app.Version > 0)
                    || (app.IsInstalled && !app.isUpToDate() && app.DownloadedState == WliMobileApp.DOWNLOAD_STATE_DONE)) {
                btnUpdate.setVisibility(View.VISIBLE);
                setOnclick(btnUpdate, app);
            } else
                btnUpdate.setVisibility(View.GONE);

            // The four parts are the name, the installed version or "not installed", the
            // up-to-date flag and a downloading marker; empty parts leave extra spaces.
            tv_app_name.setText(String.format("%s %s %s %s"
                    , app.Name
                    , app.IsInstalled ? (app.CurrentVersion + " " + getString(R.string.installed)) : getString(R.string.not_installed)
                    , app.IsInstalled ? (app.isUpToDate() ? getString(R.string.up_to_date) : getString(R.string.needs_update)) : ""
                    , app.DownloadedState == WliMobileApp.DOWNLOAD_STATE_PROCESS ? getString(R.string.downloading) : "")
            );
            return convertView;
        }

        /**
         * Given the conditions in getView, an installed app reaching here is always already
         * downloaded. A not-installed app gets "install now" only if its state is DONE; otherwise
         * it gets "download".
         */
        private void setOnclick(final Button btnUpdate, final WliMobileApp app) {
            if (app.IsInstalled || app.DownloadedState == WliMobileApp.DOWNLOAD_STATE_DONE) {
                btnUpdate.setText(app.IsInstalled ? getString(R.string.update_now) : getString(R.string.install_now));
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A stale or missing file resets the state to UNKNOWN and saves it, which
                        // broadcasts a reload so the row switches back to a download button.
                        if (!WliMobileAppsService.isDownloaded(WliAppManagerActivity.this, app.Name, app.Version)) {
                            app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_UNKNOWN;
                            WliMobileAppManager.instance(context).Save(app);
                        } else {
                            File file = new File(ExternalStorageUtils.readFilePath(app.Name + ".apk"));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // From API 24 a file URI may not leave the app, so a content URI from
                            // FileProvider is used; the authority string must match the provider's
                            // configured authority.
                            if (Build.VERSION.SDK_INT >= 24)
                                intent.setDataAndType(FileProvider.getUriForFile(context
                                                , "com.calvirix.driverlog.fileprovider", file)
                                        , "application/vnd.android.package-archive");
                            else
                                intent.setDataAndType(Uri.fromFile(file)
                                        , "application/vnd.android.package-archive");

                            // setFlags replaces all flags, so the read grant is added afterwards;
                            // the installer needs it to open the content URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }

                    }
                });
            } else {
                // downloadHandle returns at once if the app is already downloading or done;
                // otherwise its thread saves DOWNLOAD_STATE_PROCESS, and the broadcast redraws
                // this row with the downloading marker.
                btnUpdate.setText(getString(R.string.download));
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WliMobileAppsService.downloadHandle(context, app);
                    }
                });
            }
        }
    }
}
