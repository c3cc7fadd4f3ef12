// Stand-in for Google Play services' sign-in API: the device's Google account is the email a run sets (none by default).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    /** Status code of a sign-in that needs the user (nobody signed in yet) or that the user cancelled. */
    public static final int SIGN_IN_REQUIRED = 4;

    static final String EXTRA_EMAIL = "googleSignInEmail";

    private static volatile String accountEmail;
    private static volatile String signedInEmail;

    /** Sets the Google account on this device; null means the device has none. Signs out. */
    public static void setAccountEmail(String email) {
        accountEmail = email;
        signedInEmail = null;
    }

    static String getAccountEmail() {
        return accountEmail;
    }

    /** The user picked the account in the sign-in screen: later silent sign-ins succeed. */
    static void grant(String email) {
        signedInEmail = email;
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String email = signedInEmail;
        boolean done = email != null && email.equals(accountEmail);
        GoogleSignInResult result = done
                ? new GoogleSignInResult(new GoogleSignInAccount(email), new Status(Status.SUCCESS))
                : new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED));
        return new OptionalPendingResult<>(client, result, done);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(Status.SUCCESS));
    }
}
