/*
 * Asks the user to log in again for the stored account and refreshes the session. show() picks the
 * layout according to the stored login type. A Facebook account gets only a Facebook button. Any
 * other account gets a password form, a forgot-password link and a positive button. Both routes
 * end in the private login(pass, token), which sends the stored email to JSONService.login. On
 * success it calls updateInfoTokenRefreshed and then onLoginListener.onSuccess. The negative
 * button opens a logout confirmation.
 */
package com.raldeto.ponds.skinadvisorlive.gui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.LoginTO;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.LoginActivity;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.MSANotificationManager;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

import java.util.Arrays;

public class DialogRefreshLogin {

    private Activity ctx;
    private AlertDialog dialog;
    private View btFacebook;
    private DialogRefreshLogin.OnLoginListener onLoginListener;
    private View layBtns;
    private View progressBar;
    /**
     * The Facebook SDK delivers its login result through this CallbackManager, which the hosting
     * activity feeds from onActivityResult.
     */
    private final CallbackManager callbackManager;


    public DialogRefreshLogin(Activity ctx, OnLoginListener onLoginListener, CallbackManager callbackManager) {
        this.ctx = ctx;
        this.onLoginListener = onLoginListener;
        this.callbackManager = callbackManager;
    }

    public void show() {

        final View root = ctx.getLayoutInflater().inflate(R.layout.dialog_relogin, new FrameLayout(ctx), false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(root);
        // The dialog cannot be cancelled, so it only closes through its buttons, the logout
        // confirmation or a login result.
        builder.setCancelable(false);
        dialog = builder.create();

        progressBar = root.findViewById(R.id.dial_pb);
        layBtns = root.findViewById(R.id.dial_layButtons);

        // A stored account must exist at this point, because its login type is read without a null
        // check.
        User auth = Prefs.getAuth();


        btFacebook = root.findViewById(R.id.dial_btFacebook);
        if (auth.getLoginType().equals("facebook")) {
            btFacebook.setVisibility(View.VISIBLE);

            btFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginFacebook();
                }
            });
            root.findViewById(R.id.dial_layFormPass).setVisibility(View.GONE);
            root.findViewById(R.id.dial_btForgotPass).setVisibility(View.GONE);
            root.findViewById(R.id.dial_btPositive).setVisibility(View.GONE);
        } else {
            // Forgot-password closes this dialog and opens LoginActivity with tokenExpiredLogin.
            // Neither listener method is called.
            root.findViewById(R.id.dial_btForgotPass).setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onOneClick(View view) {
                    dialog.dismiss();
                   Intent i = new Intent(ctx, LoginActivity.class);
                    i.putExtra("tokenExpiredLogin", true);
                    ctx.startActivity(i);
                }
            });


            root.findViewById(R.id.dial_btPositive).setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onOneClick(View view) {
                    login(root);
                }
            });
        }
        // This is wired in both modes. The user has to confirm before the dialog closes.
        root.findViewById(R.id.dial_btNegative).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                confirmCancel();
            }
        });


        dialog.show();

    }

    /**
     * The callback is registered on the shared LoginManager, and then login is started with email
     * and public_profile read permissions. On success, the access token string is passed to
     * login(null, token). Cancel and error do nothing, so the dialog stays open for another try.
     */
    private void loginFacebook() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        login(null, loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {

                    }
                });
        loginManager.logInWithReadPermissions(ctx, Arrays.asList("email", "public_profile"));
    }

    private void confirmCancel() {
        // Choosing yes logs out and still reports onSuccess to the listener. Choosing no, or
        // cancelling the confirmation with back, which AlertFactory routes to the same listener,
        // reports onCanceled. Either way this dialog is then dismissed.
        AlertFactory.showConfirmDialog(ctx, StringsManager.getAsStringDefault(R.string.want_to_logout, R.string.want_to_logout_eng), StringsManager.getAsStringDefault(R.string.message_logout, R.string.message_logout_eng), StringsManager.getAsStringDefault(R.string.yes, R.string.yes_eng), StringsManager.getAsStringDefault(R.string.no, R.string.no_eng), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataManager.getInstance(ctx).logout();
                onLoginListener.onSuccess();
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginListener.onCanceled();
                dialog.dismiss();
            }
        });
    }

    /**
     * If no stored account is found, the attempt is cancelled and the dialog closes. Otherwise the
     * password is read from the form.
     */
    public void login(View root) {

        User auth = Prefs.getAuth();
        if(auth != null) {
            final String edPass = ((EditText) root.findViewById(R.id.dial_edPass)).getText().toString();
            login(edPass, null);
        }else{
            onLoginListener.onCanceled();
            dialog.dismiss();
        }
    }

    /**
     * While the request runs, the progress bar is shown, the button row is made INVISIBLE so it
     * keeps its space, and the Facebook button is disabled. btFacebook is looked up in both modes,
     * so it can be disabled here.
     */
    private void login(final String pass, final String tokenFacebook) {
        final User auth = Prefs.getAuth();
        progressBar.setVisibility(View.VISIBLE);
        layBtns.setVisibility(View.INVISIBLE);
        btFacebook.setEnabled(false);

        new JSONService(JSONUtils.getInstance()).login(auth.getEmail(), pass, tokenFacebook, false, new JSONService.DataListener<LoginTO>() {
            @Override
            public void onResponse(LoginTO data) {
                updateInfoTokenRefreshed(ctx,auth);

                onLoginListener.onSuccess();
                dialog.dismiss();
            }

            @Override
            public void onError(int code, String message) {
                // Code 0 is handled as a connection error. Any other code counts as a rejected
                // login. A null pass marks the Facebook route, which also logs out of the Facebook
                // SDK so the next attempt starts fresh. Both branches put the buttons back.
                if (code != 0) {
                    if (pass != null) {
                        AlertFactory.showMessage(ctx, StringsManager.getAsStringDefault(R.string.oops, R.string.oops_eng),StringsManager.getAsStringDefault(R.string.password_incorrect, R.string.password_incorrect_eng));
                    }else {
                        AlertFactory.showMessage(ctx, StringsManager.getAsStringDefault(R.string.oops, R.string.oops_eng), StringsManager.getAsStringDefault(R.string.facebook_login_error, R.string.facebook_login_error_eng));
                        LoginManager.getInstance().logOut();
                    }
                    progressBar.setVisibility(View.GONE);
                    layBtns.setVisibility(View.VISIBLE);
                    btFacebook.setEnabled(true);
                } else {
                    AlertFactory.showMessage(ctx, StringsManager.getAsStringDefault(R.string.oops, R.string.oops_eng), StringsManager.getAsStringDefault(R.string.error_connection, R.string.connection_needed_eng));
                    progressBar.setVisibility(View.GONE);
                    layBtns.setVisibility(View.VISIBLE);
                    btFacebook.setEnabled(true);
                }
            }
        });
    }

    /**
     * Clears notification 4, turns off the account's relogin request and saves the user before it
     * starts a manual sync.
     */
    public static void updateInfoTokenRefreshed(Context ctx, User auth){
        MSANotificationManager.getInstance().clearNotif(4);
        auth.setRequestRelogin(false);
        Prefs.saveUser(auth);

        SyncUtils.getInstance(ctx).startManualSync();
    }


    public interface OnLoginListener {
        void onSuccess();
        void onCanceled();
    }
}
