// Stand-in for Google Fit's entry point: API keys, the activity scope and the recording and history stand-ins.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Fitness {

    public static final Scope SCOPE_ACTIVITY_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.activity.write");

    public static final Api<Void> RECORDING_API = new Api<>("Fitness.RECORDING_API");
    public static final Api<Void> HISTORY_API = new Api<>("Fitness.HISTORY_API");

    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
