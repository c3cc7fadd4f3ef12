// Stand-in for Google Play services' PendingResult: hands its result to a callback on the client's handler thread.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final GoogleApiClient client;
    private final R result;

    public PendingResult(GoogleApiClient client, R result) {
        this.client = client;
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        client.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
