// Stand-in for Google Fit's recording API: keeps the process's subscriptions.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public final class RecordingApi {

    private static final Set<DataType> subscriptions = new HashSet<>();

    RecordingApi() {
    }

    public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        boolean added;
        synchronized (subscriptions) {
            added = subscriptions.add(dataType);
        }
        return new PendingResult<>(client, new Status(added ? Status.SUCCESS : FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
    }
}
