package com.raldeto.ponds.skinadvisorlive.services;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLocationLog;

import java.util.Collections;

/**
 * Periodic job that logs the phone's position as a GeoLocation, which the sync uploads and the
 * server completes with the weather of the place. Each run writes an UpdateLocationLog.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LocationJob extends JobService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final int JOB_ID = 4001;
    private static final long INTERVAL = 60 * 60 * 1000L;

    private GoogleApiClient googleApiClient;
    private JobParameters params;

    /**
     * Schedules the periodic job unless it is already scheduled.
     */
    public static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return;
            }
        }
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, LocationJob.class))
                .setPeriodic(INTERVAL)
                .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (Prefs.getAuth() == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DataManager.getInstance(getApplicationContext()).saveUpdateLocationLog(new UpdateLocationLog("Location permission not granted"));
            return false;
        }
        this.params = params;
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                dataManager.saveGeoCoordinates(Collections.singletonList(new GeoLocation(location.getLatitude(), location.getLongitude())));
                dataManager.saveUpdateLocationLog(new UpdateLocationLog(true));
            } else {
                dataManager.saveUpdateLocationLog(new UpdateLocationLog("No location available"));
            }
        } catch (SecurityException e) {
            dataManager.saveUpdateLocationLog(new UpdateLocationLog("Location permission not granted"));
        }
        googleApiClient.disconnect();
        jobFinished(params, false);
    }

    @Override
    public void onConnectionSuspended(int i) {
        jobFinished(params, true);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DataManager.getInstance(getApplicationContext()).saveUpdateLocationLog(new UpdateLocationLog("Location services unavailable: " + connectionResult.getErrorCode()));
        jobFinished(params, false);
    }
}
