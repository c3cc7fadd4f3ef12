package com.raldeto.ponds.skinadvisorlive.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldeto.ponds.skinadvisorlive.gui.activity.SkinResultsActivity;

/**
 * Refreshes the results screen when AnalyzeImageService has processed an analysis.
 */
public class SkinResultsBroadcastReceiver extends BroadcastReceiver {
    private final SkinResultsActivity activity;

    public SkinResultsBroadcastReceiver(SkinResultsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.init();
    }
}
