// Stand-in for Google Fit's status codes (negative codes are success variants).
package com.google.android.gms.fitness;

public final class FitnessStatusCodes {

    public static final int SUCCESS_ALREADY_SUBSCRIBED = -1;

    private FitnessStatusCodes() {
    }
}
