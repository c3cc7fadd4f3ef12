/*
 * Gives error responses a shape: a list of Error entries, each pairing a numeric code with a
 * message, plus named int constants and one string that callers can compare against those fields.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import java.util.ArrayList;
import java.util.List;

public class ApiErrorList {

    /**
     * Starts as an empty list rather than null, so reading an unfilled instance needs no null
     * check unless the public field is replaced.
     */
    public List<Error> errors = new ArrayList<>();
    public static final int ERROR_PASSWORD = 400012;
    public static final int ERROR_DEVICE_ID = 400014;
    public static final int ERROR_EMAIL_REGISTERED = 110004;
    public static final int ERROR_FORBIDDEN = 100004;
    public static final String S_ERROR_DEVICE_ID = "Wrong device Id";
    public static final int ERROR_REGISTRATION_INCOMPLETE = 400016;
    public static final int ERROR_ACCOUNT_NOT_VALIDATED = 400017;
    public static final int ERROR_ACCOUNT_IS_FB = 400018;
    public static final int ERROR_DEVICE_ID_SYNC = 160002;

    public static class Error {
        public int code;
        public String message;
    }

}
