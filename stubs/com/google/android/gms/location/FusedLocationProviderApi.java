// Stand-in for Google Play services' fused location provider: the last location is the one a run sets (none by default).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    private static volatile Location lastLocation;

    /** Sets the device's last known location; null means none is known. */
    public static void setLastLocation(Location location) {
        lastLocation = location;
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Location location = lastLocation;
        return location == null ? null : new Location(location);
    }
}
