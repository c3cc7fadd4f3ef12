/*
 * Debug screen showing sync log entries: the general update logs, or the location update logs when
 * the activity is started with the boolean extra "locationLogs" set to true. Logs are read and the
 * adapter is built on a worker thread. The adapter is then attached and the progress bar hidden on
 * the UI thread. Each row shows the timestamp, OK or ERROR in green or red, and the error detail
 * when there is one.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.debug;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SyncLogsList extends BaseToolbarActivity {

    /**
     * Picks which log source is loaded and which title is shown; it defaults to false when the
     * extra is missing.
     */
    private boolean locationLogs;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_debug_list;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return locationLogs ? "Location Sync Log" : "Sync Log";
    }

    @Override
    public void preCreate() {
        // Read before super.preCreate() runs, so the base class's setup already sees the right
        // value when it asks for the screen title.
        locationLogs = getIntent().getBooleanExtra("locationLogs", false);
        super.preCreate();
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        // Database reads run off the UI thread; only the RecyclerView setup is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<UpdateLog> updateLogs;
                if (locationLogs) {
                    // Location logs are copied into a new ArrayList, while the general logs are
                    // used as the list DataManager returns.
                    updateLogs = new ArrayList<>();
                    updateLogs.addAll(DataManager.getInstance(ctx).getUpdateLocationLogs());
                } else {
                    updateLogs = DataManager.getInstance(ctx).getUpdateLogs();
                }

                final LogAdapter adapter = new LogAdapter(updateLogs);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView rvLogs = (RecyclerView) findViewById(R.id.dlist_rvList);
                        rvLogs.setLayoutManager(new LinearLayoutManager(ctx));
                        rvLogs.setAdapter(adapter);
                        findViewById(R.id.dlist_progressBar).setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogHolder> {

        List<UpdateLog> list;
        SimpleDateFormat dateFormat;
        int colorSuccess, colorError;

        public LogAdapter(List<UpdateLog> list) {
            this.list = list;
            // Uses the device's default locale, for example "05-03-2021 14:07".
            dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            colorSuccess = getResources().getColor(R.color.green_success);
            colorError = getResources().getColor(R.color.wrinkles_harvard_crimson);
        }

        @Override
        public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LogHolder(getLayoutInflater().inflate(R.layout.item_sync_log, parent, false));
        }

        @Override
        public void onBindViewHolder(LogHolder holder, int position) {
            holder.bind(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class LogHolder extends RecyclerView.ViewHolder {
            TextView txDate, txStatus, txError;

            public LogHolder(View itemView) {
                super(itemView);
                txDate = (TextView) itemView.findViewById(R.id.synclog_txDateSync);
                txStatus = (TextView) itemView.findViewById(R.id.synclog_txStatusSync);
                txError = (TextView) itemView.findViewById(R.id.synclog_txErrorSync);
            }

            public void bind(UpdateLog item) {
                txDate.setText(dateFormat.format(item.getTimestampDate()));
                txStatus.setText(item.isSuccess() ? "OK" : "ERROR");
                txStatus.setTextColor(item.isSuccess() ? colorSuccess : colorError);
                // Only a null detail hides the error line; an empty string still leaves it visible
                // but blank.
                if (item.getErrorDetail() != null) {
                    txError.setVisibility(View.VISIBLE);
                    txError.setText(item.getErrorDetail());
                } else
                    txError.setVisibility(View.GONE);
            }
        }
    }
}
