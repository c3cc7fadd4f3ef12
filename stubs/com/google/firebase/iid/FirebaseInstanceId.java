// Stand-in for Firebase Instance ID: a random instance id kept for the process and a push token made from it.
package com.google.firebase.iid;

import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
            Log.i("FirebaseInstanceId", "Instance id: " + instance.id);
        }
        return instance;
    }

    public String getToken() {
        return id.substring(0, 11) + ":" + id;
    }
}
