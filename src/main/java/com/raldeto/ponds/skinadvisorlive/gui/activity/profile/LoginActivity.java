/*
 * Handles sign-in for the app in two ways: email and password, or a Facebook access token. It also
 * runs a three-step password recovery (send email, confirm code, set new password). After a
 * successful login it copies the server's account snapshot into local preferences and the
 * database, then moves on to email validation. Four panels (login, recovery email, code, new
 * password) share one layout, and the code switches between them by visibility; onBackPressed
 * walks back through them in the same way. Login runs login → optional culture check →
 * performLoginApi → saveUserData on the UI thread → saveDataInBackground on a worker thread inside
 * one database transaction → checkEmailValidatedAndContinue.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.j256.ormlite.dao.Dao;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.Settings;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardFavourite;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.ApiErrorList;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.LoginTO;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SplashActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ValidateEmailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogRefreshLogin;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.gui.views.SmoothProgressBar;
import com.raldeto.ponds.skinadvisorlive.services.LocationJob;
import com.raldeto.ponds.skinadvisorlive.utils.EventsUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseToolbarActivity implements View.OnClickListener {

    /**
     * Intent extra keys. PREFILLED_EMAIL fills the login email field. ONLY_RECOVER_PASS opens
     * straight into recovery for the stored user. TOKEN_EXPIRED_LOGIN implies recovery-only mode
     * as well; after the password change it also triggers a fresh login and, on finishing, an app
     * restart instead of a plain finish.
     */
    public static final String PREFILLED_EMAIL = "prefilledEmail";
    public static final String ONLY_RECOVER_PASS = "onlyRecoverPass";
    public static final String TOKEN_EXPIRED_LOGIN = "tokenExpiredLogin";

    /**
     * Login form panel. layForgotPass1, 2 and 3 below are the recovery steps, shown one at a time.
     * onBackPressed decides where to go back by testing which panel is visible, in the order
     * login, step one, step two, step three.
     */
    private View layLogin;
    private View layForgotPass1;
    /**
     * Bar inside the configuring overlay. performLoginApi resets its secondary progress to 0, and
     * updateProgress then moves it from 110 to 1000 while images are downloaded and data is
     * stored.
     */
    private SmoothProgressBar progressSaving;

    /**
     * Address the recovery code was sent to. It is set when the recovery email succeeds, restored
     * from Prefs when a code was already pending, or taken from the stored user in recovery-only
     * mode. confirmNewPass sends it to the server and then prefills the login email with it.
     */
    private String recoveryEmail;
    /**
     * Set to true at the start of saveUserData and back to false only on a save error. While it is
     * true, onBackPressed does nothing, so the user cannot leave or change panels while data is
     * being written. It stays true after a successful save.
     */
    private boolean blockBack = false;

    private View layForgotPass2;
    /**
     * Code the server accepted in confirmCode; null until step two succeeds. Going back from step
     * three to step two does not clear it.
     */
    private String recoveryCode = null;
    private View layForgotPass3;
    /**
     * When true, the screen only recovers the current user's password. Backing out of the first
     * two recovery steps then calls finishRecovery instead of returning to the login panel.
     */
    private boolean onlyRecoverPass = false;
    private boolean tokenExpiredLogin = false;

    /**
     * Created once per activity instance. onActivityResult forwards every result to it, which is
     * how the FacebookCallback registered in loginFacebook gets called.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.login);
    }

    @Override
    protected boolean hasNavigationBar() {
        return false;
    }

    /**
     * Chooses the mode before the views are bound. A token-expired launch forces recovery-only
     * mode whatever ONLY_RECOVER_PASS says. A stored user outside recovery-only mode ends the
     * screen at once with RESULT_OK. Example: user stored and no extras → finish with OK; user
     * stored and ONLY_RECOVER_PASS true → the screen continues into recovery.
     */
    @Override
    public void preCreate() {
        super.preCreate();
        tokenExpiredLogin = getIntent().getBooleanExtra(TOKEN_EXPIRED_LOGIN,false);
        if(tokenExpiredLogin){
            onlyRecoverPass = true;
        } else {
            onlyRecoverPass = getIntent().getBooleanExtra(ONLY_RECOVER_PASS, false);
        }
        if (Prefs.getAuth() != null && !onlyRecoverPass) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Binds the panels and the six click handlers, then chooses the first panel. In recovery-only
     * mode with a stored user, the recovery email is sent immediately, so the user lands on the
     * code step once the server answers. With no stored user in that mode the screen simply
     * finishes. Otherwise a pending code from an earlier visit reopens the code step.
     */
    @Override
    public void afterCreate() {
        super.afterCreate();
        layLogin = findViewById(R.id.login_layLogin);
        layForgotPass1 = findViewById(R.id.login_layEmailRecovery);
        layForgotPass2 = findViewById(R.id.login_layCode);
        layForgotPass3 = findViewById(R.id.login_layPassRecovery);
        progressSaving = (SmoothProgressBar) findViewById(R.id.login_pbProgress);
        findViewById(R.id.login_btLogin).setOnClickListener(this);
        findViewById(R.id.login_btSendRecoveryEmail).setOnClickListener(this);
        findViewById(R.id.login_btForgotPass).setOnClickListener(this);
        findViewById(R.id.login_btConfirmPass).setOnClickListener(this);
        findViewById(R.id.login_btConfirmCode).setOnClickListener(this);
        findViewById(R.id.login_btFacebook).setOnClickListener(this);

        // Only a non-null extra is copied into the field; without one the field keeps whatever the
        // layout gives it.
        String prefilledEmail = getIntent().getStringExtra(PREFILLED_EMAIL);
        if (prefilledEmail != null) {
            ((TextView) findViewById(R.id.login_edEmail)).setText(prefilledEmail);
        }

        // Each of the three password fields is paired with its own eye icon.
        // UiUtils.enablePeekPassword receives the field and its icon together.
        UiUtils.enablePeekPassword((EditText) findViewById(R.id.login_edPass), (ImageView) findViewById(R.id.login_icPassEye));
        UiUtils.enablePeekPassword((EditText) findViewById(R.id.login_edNewPass), (ImageView) findViewById(R.id.login_icNewPassEye));
        UiUtils.enablePeekPassword((EditText) findViewById(R.id.login_edRepeatNewPass), (ImageView) findViewById(R.id.login_icRepeatPassEye));

        if (onlyRecoverPass) {
            User auth = Prefs.getAuth();
            if(auth != null){
                // The pending flag is cleared first so that a code left over from an earlier
                // recovery does not linger. sendRecoveryEmail sets it again with this address when
                // the new email is sent.
                Prefs.setEmailCodePending(false, null);
                recoveryEmail = auth.getEmail();
                TextView edEmail = (TextView) findViewById(R.id.login_edEmailRecovery);
                edEmail.setText(recoveryEmail);
                // The field is disabled so the recovery goes only to the stored user's address;
                // sendRecoveryEmail reads the text set just above.
                edEmail.setEnabled(false);
                startRecoveryPassProcess();
                sendRecoveryEmail();
            } else {
                finish();
            }
        } else if (Prefs.isEmailCodePending()) {
            recoveryEmail = Prefs.getRecoveryEmail();
            if (recoveryEmail != null) {
                layLogin.setVisibility(View.GONE);
                layForgotPass2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Single dispatcher for the buttons registered in afterCreate, keyed by view id; any other id
     * falls through and nothing happens.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.login_btConfirmCode:
                confirmCode();
                break;

            case R.id.login_btConfirmPass:
                confirmNewPass();
                break;

            case R.id.login_btFacebook:
                loginFacebook();
                break;

            // The recovery field receives whatever is typed in the login email field, which may be
            // empty or invalid; sendRecoveryEmail validates it later.
            case R.id.login_btForgotPass:
                startRecoveryPassProcess();
                ((TextView) findViewById(R.id.login_edEmailRecovery)).setText(((EditText) findViewById(R.id.login_edEmail)).getText().toString());
                break;

            case R.id.login_btLogin:
                login(false);
                break;

            case R.id.login_btSendRecoveryEmail:
                sendRecoveryEmail();
                break;

        }
    }

    /**
     * Logs out any earlier Facebook session first, so each press starts a new login and yields a
     * fresh token. It then registers the callback and requests the public_profile and email
     * permissions. On success a Graph "me" request fetches the email; cancel and error are only
     * logged. The retry button in the missing-email dialog calls this method again from the start.
     */
    private void loginFacebook(){
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // onCompleted continues only while this dialog is still showing. If the dialog is
                // dismissed before the Graph response arrives, the result is dropped and nothing
                // further happens.
                final AlertDialog pDialog = AlertFactory.progressDialog(ctx, R.string.wait_a_moment, true);
                final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                            // A null me object ends the flow silently once the dialog is
                            // dismissed. A JSONException from reading the email only prints the
                            // trace.
                            if (me != null) {
                                try {
                                    String email = null;
                                    if (me.has("email")) {
                                        email = me.getString("email");
                                    }
                                    // An account that gives no email cannot use this app's
                                    // email-keyed login. The Facebook session is logged out again,
                                    // so retrying asks for the permission afresh.
                                    if(email == null) {
                                        loginManager.logOut();
                                        AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.no_email_facebook, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                loginFacebook();
                                            }
                                        });
                                    } else {
                                        String facebookToken = loginResult.getAccessToken().getToken();
                                        ((TextView) findViewById(R.id.login_edEmail)).setText(email);
                                        // The null password marks this as a Facebook login further
                                        // on. login() hides the password panel and checks the
                                        // culture first, and performLoginApi shows the "not
                                        // registered with Facebook" email error for the
                                        // wrong-password code instead of the password error.
                                        login(false, email, null, facebookToken);
                                        Log.d("FacebookLogin", "Login successfull");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                // The Graph "fields" parameter limits the /me response to these two fields; only
                // email is read in onCompleted.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("FacebookLogin", "Facebook login canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FacebookLogin", "Facebook login error: " + error.toString());
            }
        });
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        loginManager.logInWithReadPermissions(LoginActivity.this, permissions);
    }

    /**
     * Switches from the login panel to recovery step one and retitles the screen. It does not
     * clear or fill any field; callers do that themselves.
     */
    private void startRecoveryPassProcess(){
        layLogin.setVisibility(View.GONE);
        layForgotPass1.setVisibility(View.VISIBLE);
        setTitle(StringsManager.getStringDefault(R.string.forgot_password, R.string.forgot_password_eng));
    }

    /**
     * Validates the address locally first; an invalid one only shows the field error and sends
     * nothing. Otherwise it swaps the button for a spinner and asks the server to send a recovery
     * code. Any onResponse call moves on to the code step, whatever its Boolean. The pending flag
     * and address are persisted so afterCreate can reopen at the code step.
     */
    private void sendRecoveryEmail(){
        final EditText edEmail = (EditText) findViewById(R.id.login_edEmailRecovery);
        final String email = edEmail.getText().toString();
        final FontTextView txError = (FontTextView) findViewById(R.id.login_txEmailRecError);
        if (!Utils.isEmailValid(email)) {
            txError.setText(StringsManager.getString(R.string.email_invalid));
            UiUtils.showFieldError(true, edEmail, txError, (TextView) findViewById(R.id.login_txEmailRecAx), true);
        } else {
            UiUtils.showFieldError(false, edEmail, txError, (TextView) findViewById(R.id.login_txEmailRecAx), true);

            final View btRecovery = findViewById(R.id.login_btSendRecoveryEmail);
            final View pbRecovery = findViewById(R.id.login_pbRecoveryEmail);

            btRecovery.setVisibility(View.INVISIBLE);
            pbRecovery.setVisibility(View.VISIBLE);

            Utils.hideSoftKeyboard(edEmail);

            final JSONService jsonService = new JSONService(new JSONUtils());
            jsonService.sendPassRecoveryEmail(email, new JSONService.DataListener<Boolean>() {
                @Override
                public void onResponse(Boolean isValid) {
                    recoveryEmail = email;
                    layForgotPass1.setVisibility(View.GONE);
                    layForgotPass2.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.login_txRecoveryEmailSent)).setText(StringsManager.getStringDefault(R.string.email_pass_recovery_sent, R.string.email_pass_recovery_sent_eng, email));
                    hidePB();
                    // Saved together with the address, which is what afterCreate and onBackPressed
                    // read to know a code is outstanding.
                    Prefs.setEmailCodePending(true, recoveryEmail);
                }

                public void hidePB() {
                    btRecovery.setVisibility(View.VISIBLE);
                    pbRecovery.setVisibility(View.GONE);
                }

                @Override
                public void onError(int code, String mens) {
                    hidePB();
                    if(code == 404){
                        txError.setTextId(R.string.email_not_registered);
                        UiUtils.showFieldError(true, edEmail, txError, (TextView) findViewById(R.id.login_txEmailRecAx), true);
                    } else {
                        AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                    }
                }
            });
        }
    }

    /**
     * An empty code shows the field error without a request. A code the server accepts is kept in
     * recoveryCode and the screen moves to step three. Inside onError the int parameter named code
     * shadows the entered string, so code == 404 there compares the error code, not the user's
     * input.
     */
    private void confirmCode() {
        final EditText edCode = (EditText) findViewById(R.id.login_edCode);
        final String code = edCode.getText().toString();
        if (code.length() == 0) {
            UiUtils.showFieldError(true, edCode, findViewById(R.id.login_txCodeError), (TextView) findViewById(R.id.login_txCodeAx), true);
        } else {
            UiUtils.showFieldError(false, edCode, findViewById(R.id.login_txCodeError), (TextView) findViewById(R.id.login_txCodeAx), true);

            final View btConfirm = findViewById(R.id.login_btConfirmCode);
            final View pbConfirm = findViewById(R.id.login_pbConfirmCode);

            btConfirm.setVisibility(View.INVISIBLE);
            pbConfirm.setVisibility(View.VISIBLE);

            Utils.hideSoftKeyboard(edCode);

            final JSONService jsonService = JSONService.getDefaultInstance();
            jsonService.validateRecoveryPassCode(code, new JSONService.DataListener<Boolean>() {
                @Override
                public void onResponse(Boolean isValid) {
                    recoveryCode = code;
                    layForgotPass2.setVisibility(View.GONE);
                    layForgotPass3.setVisibility(View.VISIBLE);
                    hidePB();
                }

                @Override
                public void onError(int code, String mens) {
                    hidePB();
                    if(code == 404){
                        UiUtils.showFieldError(true, edCode, findViewById(R.id.login_txCodeError), (TextView) findViewById(R.id.login_txCodeAx), true);
                    } else {
                        AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                    }
                }

                public void hidePB() {
                    btConfirm.setVisibility(View.VISIBLE);
                    pbConfirm.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * An empty first field gets its own message. Otherwise Utils.validatePassword checks both
     * fields, shows its own errors and returns true only when they pass. Then recoveryEmail,
     * recoveryCode and the new password go to the server. On success the pending flag is cleared
     * and one of three endings follows: token-expired relogin, the success dialog then finish in
     * recovery-only mode, or a return to the login panel.
     */
    private void confirmNewPass() {
        final EditText edPass = (EditText) findViewById(R.id.login_edNewPass);
        final String pass1 = edPass.getText().toString();
        final EditText edPass2 = (EditText) findViewById(R.id.login_edRepeatNewPass);
        final FontTextView txErrorPass = (FontTextView) findViewById(R.id.login_txNewPassError);
        final FontTextView txErrorRepeatPass = (FontTextView) findViewById(R.id.login_txRepeatNewPassError);

        if(pass1.length() == 0){
            txErrorPass.setText(R.string.enter_new_pass_eng);
            txErrorPass.setTextId(R.string.enter_new_password);
            UiUtils.showFieldError(true, edPass, txErrorPass, (TextView) findViewById(R.id.login_txNewPassAx), true);
        } else {
            if (Utils.validatePassword(edPass, edPass2, txErrorPass, txErrorRepeatPass, (TextView) findViewById(R.id.login_txNewPassAx), ((TextView) findViewById(R.id.login_txRepeatNewPassAx)), true)) {
                Utils.hideSoftKeyboard(edPass);

                final View btConfirm = findViewById(R.id.login_btConfirmPass);
                final View pbConfirm = findViewById(R.id.login_pbConfirmPass);

                btConfirm.setVisibility(View.INVISIBLE);
                pbConfirm.setVisibility(View.VISIBLE);

                final JSONService jsonService = JSONService.getDefaultInstance();
                jsonService.confirmNewPass(recoveryEmail, recoveryCode, pass1, new JSONService.DataListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isChanged) {
                        Prefs.setEmailCodePending(false, null);
                        if(tokenExpiredLogin){
                            refreshToken(pass1);
                        } else {
                            if (onlyRecoverPass) {
                                showPasswordChangedSuccessAndFinish();
                            } else {
                                // Normal mode stays on this screen: it shows a message, goes back
                                // to the login panel and prefills email and the new password so
                                // the user can press login straight away.
                                AlertFactory.showMessage(ctx, StringsManager.getAsStringDefault(R.string.password_changed, R.string.password_changed_eng), StringsManager.getAsStringDefault(R.string.password_changed_mens, R.string.password_changed_mens_eng));
                                layForgotPass3.setVisibility(View.GONE);
                                layLogin.setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.login_edEmail)).setText(recoveryEmail);
                                ((TextView) findViewById(R.id.login_edPass)).setText(pass1);
                                hidePB();
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String mens) {
                        hidePB();
                        if(code != 0) {
                            UiUtils.showFieldError(true, findViewById(R.id.login_edCode), findViewById(R.id.login_txCodeError), (TextView) findViewById(R.id.login_txCodeAx), true);
                            layForgotPass2.setVisibility(View.VISIBLE);
                            layForgotPass3.setVisibility(View.GONE);
                        } else {
                            AlertFactory.showMessage(ctx, StringsManager.getAsStringDefault(R.string.oops, R.string.oops_eng), StringsManager.getAsStringDefault(R.string.error_connection, R.string.connection_needed_eng));
                        }
                    }

                    public void hidePB() {
                        btConfirm.setVisibility(View.VISIBLE);
                        pbConfirm.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Logs in again with the stored user's email and the new password, with no Facebook token and
     * no device-id overwrite, to obtain a new token. Only a successful login calls
     * DialogRefreshLogin.updateInfoTokenRefreshed. Both outcomes end with the success dialog,
     * because the password has already changed on the server. With no stored user this method does
     * nothing.
     */
    private void refreshToken(String pass) {
        final User auth = Prefs.getAuth();
        if (auth != null) {
            final JSONService jsonService = JSONService.getDefaultInstance();
            jsonService.login(auth.getEmail(), pass, null, false, new JSONService.DataListener<LoginTO>() {
                @Override
                public void onResponse(LoginTO loginTO) {
                    Log.d("MSALogin", "Password changed and token updated.");
                    DialogRefreshLogin.updateInfoTokenRefreshed(ctx, auth);
                    showPasswordChangedSuccessAndFinish();
                }

                @Override
                public void onError(int code, String mens) {
                    Log.w("MSALogin", "Password changed but token not updated.");
                    showPasswordChangedSuccessAndFinish();
                }
            });
        }
    }

    /**
     * finishRecovery runs from the dismiss listener, so the user sees the message before the
     * screen closes or the app restarts. If showMessage returns null, no listener is attached and
     * the screen stays open.
     */
    private void showPasswordChangedSuccessAndFinish() {
        AlertDialog alertDialog = AlertFactory.showMessage(ctx, R.string.password_changed, R.string.password_changed_mens);
        if(alertDialog != null){
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishRecovery();
                }
            });
        }
    }

    /**
     * Reads both fields as typed. The password is never null here, even when empty, which marks
     * this as an email/password login in the overload below.
     */
    private void login(boolean overwriteDeviceId) {
        String email = ((EditText) findViewById(R.id.login_edEmail)).getText().toString();
        String pass = ((EditText) findViewById(R.id.login_edPass)).getText().toString();
        login(overwriteDeviceId, email, pass, null);
    }

    /**
     * Validates the email, then the password only when it is non-null; null means a Facebook token
     * login, and the password panel is hidden. An empty password returns before any request. Past
     * validation, the form enters a loading state that restoreForm undoes. Facebook logins first
     * fetch the culture registered for the email. Password logins go straight to performLoginApi,
     * which checks the culture from the account returned by the server.
     */
    private void login(final boolean overwriteDeviceId, final String email, final String pass, final String facebookToken) {
        EditText edEmail = (EditText) findViewById(R.id.login_edEmail);
        FontTextView txErrorEmail = (FontTextView) findViewById(R.id.login_txEmailError);
        if (!Utils.isEmailValid(email)) {
            txErrorEmail.setText(StringsManager.getString(R.string.email_invalid));
            UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.login_txEmailAx), true);
        } else {
            UiUtils.showFieldError(false, edEmail, txErrorEmail, (TextView) findViewById(R.id.login_txEmailAx), true);

            EditText edPass = (EditText) findViewById(R.id.login_edPass);
            FontTextView txErrorPass = (FontTextView) findViewById(R.id.login_txPassError);
            if(pass != null) {
                if (pass.length() == 0) {
                    txErrorPass.setTextId(R.string.password_needed);
                    UiUtils.showFieldError(true, edPass, txErrorPass, (TextView) findViewById(R.id.login_txPassAx), true);
                    return;
                } else {
                    UiUtils.showFieldError(false, edPass, txErrorPass, (TextView) findViewById(R.id.login_txPassAx), true);
                }
            } else {
                findViewById(R.id.login_layPassword).setVisibility(View.GONE);
            }

            Utils.hideSoftKeyboard(edPass);

            findViewById(R.id.login_btLogin).setVisibility(View.INVISIBLE);
            findViewById(R.id.login_btLogin).setEnabled(false);
            findViewById(R.id.login_pbLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.login_btForgotPass).setVisibility(View.GONE);
            findViewById(R.id.login_layFacebook).setVisibility(View.GONE);

            if(facebookToken != null){
                JSONService.getDefaultInstance().getCultureOfEmail(email, new JSONService.DataListener<Culture>() {
                    @Override
                    public void onResponse(final Culture culture) {

                        if (culture != null) {

                            // The same culture as the local one goes straight to the server login
                            // with the token already in hand.
                            if (culture.equals(Prefs.getCulture())) {
                                performLoginApi(overwriteDeviceId, email, pass, facebookToken);
                            } else {
                                //Prompt for new culture;
                                String cultureNameTmp = culture.getName();
                                // Display name for the prompt: country name and language ISO name
                                // joined by " - " when both are present, otherwise
                                // culture.getName(). Example: a country named "Spain" with
                                // language "es" gives "Spain - es".
                                if(culture.getCountry() != null && culture.getLanguage() != null){
                                    cultureNameTmp = String.format("%1$s - %2$s", culture.getCountry().name, culture.getLanguage().isoName);
                                }

                                final String cultureName = cultureNameTmp;

                                AlertFactory.showConfirmDialog(ctx,
                                        StringsManager.getAsString(R.string.oops),
                                        StringsManager.getAsString(R.string.alert_different_culture, cultureName),
                                        StringsManager.getAsString(R.string.ok),
                                        StringsManager.getAsString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // After a successful switch the whole Facebook flow
                                                // restarts from loginFacebook instead of reusing
                                                // this token. restoreForm runs in both branches so
                                                // the form is usable while the new flow runs.
                                                changeCulture(culture, new JSONService.DataListener<Boolean>() {
                                                    @Override
                                                    public void onResponse(Boolean isChanged) {
                                                        if (isChanged) {
                                                            loginFacebook();
                                                        }
                                                        restoreForm();
                                                    }

                                                    @Override
                                                    public void onError(int code, String mens) {
                                                        restoreForm();
                                                    }
                                                });
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                restoreForm();
                                            }
                                        });
                            }

                        } else {
                            //Error inesperado
                            restoreForm();
                            // A successful response carrying no culture is reported as a server
                            // error.
                            AlertFactory.showMessage(ctx, R.string.oops, R.string.server_error);
                        }
                    }

                    @Override
                    public void onError(int code, String mens) {
                        restoreForm();
                        // A 404 here means the email has no account, shown under the email field;
                        // other codes get the connection message.
                        if(code == 404){
                            txErrorEmail.setTextId(R.string.email_not_registered);
                            UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.login_txEmailAx), true);
                        } else {
                            AlertFactory.showMessage(ctx, R.string.connection_needed);
                        }
                    }
                });
            } else {
                performLoginApi(overwriteDeviceId, email, pass, null);
            }
        }
    }

    /**
     * Sends the credentials, or the Facebook token with a null password, plus the device-id
     * overwrite flag. On success with an account culture that differs from the local one, the user
     * is asked to switch. After a successful switch login() runs again with the same arguments, so
     * validation and the culture checks repeat on the reinitialised data. Otherwise the
     * configuring overlay replaces the spinner and saveUserData starts.
     */
    private void performLoginApi(final boolean overwriteDeviceId, final String email, final String pass, final String facebookToken) {
        final JSONService jsonService = JSONService.getDefaultInstance();
        jsonService.login(email, pass, facebookToken, overwriteDeviceId, new JSONService.DataListener<LoginTO>() {
            @Override
            public void onResponse(final LoginTO loginTO) {
                // A null account culture skips the prompt and proceeds as if the cultures matched.
                if(loginTO.userAccount.getCulture() != null && !loginTO.userAccount.getCulture().equals(Prefs.getCulture())){
                    //Prompt for new culture;
                    AlertFactory.showConfirmDialog(ctx,
                            StringsManager.getAsString(R.string.oops),
                            StringsManager.getAsString(R.string.alert_different_culture, loginTO.userAccount.getCulture().getName()),
                            StringsManager.getAsString(R.string.ok),
                            StringsManager.getAsString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    changeCulture(loginTO.userAccount.getCulture(), new JSONService.DataListener<Boolean>() {
                                        @Override
                                        public void onResponse(Boolean isChanged) {
                                            if(isChanged){
                                                login(overwriteDeviceId, email, pass, facebookToken);
                                            } else {
                                                restoreForm();
                                            }
                                        }

                                        @Override
                                        public void onError(int code, String mens) {
                                            restoreForm();
                                        }
                                    });
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    restoreForm();
                                }
                            });
                } else {
                    // Progress restarts at 0 because saveDataInBackground advances it from there.
                    findViewById(R.id.login_layConfiguring).setVisibility(View.VISIBLE);
                    findViewById(R.id.login_pbLoading).setVisibility(View.GONE);
                    progressSaving.setSecondaryProgress(0);
                    saveUserData(loginTO, email, facebookToken);
                }
            }

            @Override
            public void onError(int code, String mens) {
                // mens is reused with three meanings: "" means no message chosen yet, null means a
                // field error is already shown and no alert is needed, and any other text becomes
                // the alert body.
                ApiErrorList apiErrorList = JSONService.parseErrors(mens);

                mens = "";
                FontTextView txErrorEmail = (FontTextView) findViewById(R.id.login_txEmailError);
                FontTextView txErrorPass = (FontTextView) findViewById(R.id.login_txPassError);
                EditText edEmail = (EditText) findViewById(R.id.login_edEmail);

                //Tomo el mensaje pero si se produce este codigo especifico de APi que explico abajo, no se muestra
                if (apiErrorList.errors.size() > 0) {
                    // The device-id code wins immediately and stops the method, leaving the
                    // loading state for the dialog. Other codes overwrite mens in turn, so the
                    // last recognised code decides the alert. Example: errors [100004, 400016]
                    // show the wrong-password field error, then set mens to the registration text,
                    // so an alert appears as well.
                    for(ApiErrorList.Error error : apiErrorList.errors) {
                        if(error.code == 400014) { //Wrong Device ID
                            deviceIdError(email, pass, facebookToken);
                            return;
                        } else {
                            switch (error.code){
                                case 400016: //Cuenta sin registro finalizado
                                    mens = StringsManager.getAsString(R.string.login_registration_not_completed);
                                    break;

                                case 100004: // Wrong password
                                    mens = null;
                                    if(pass != null) {
                                        txErrorPass.setTextId(R.string.wrong_pass);
                                        UiUtils.showFieldError(true, (EditText) findViewById(R.id.login_edPass), txErrorPass, (TextView) findViewById(R.id.login_txPassAx), true);
                                    } else {
                                        txErrorEmail.setTextId(R.string.email_not_registered_with_fb);
                                        UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.login_txEmailAx), true);
                                    }
                                    break;

                                case 400012: //Email no registrado
                                    mens = null;
                                    txErrorEmail.setTextId(R.string.email_not_registered);
                                    UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.login_txEmailAx), true);
                                    break;

                                case 400017: //Cuenta no validada
                                    mens = StringsManager.getAsString(R.string.login_account_not_validated);
                                    break;

                                case 400018: //Email registrado con Facebook
                                    mens = null;
                                    txErrorEmail.setTextId(R.string.email_registered_with_fb);
                                    UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.login_txEmailAx), true);
                                    break;

                                default:
                                    mens = StringsManager.getAsString(R.string.server_error);
                                    break;
                            }
                        }
                    }
                }

                // Reached with mens still "" only when the server sent no error entries. Then 401
                // opens the device-id dialog and 403 shows the wrong-password field error with no
                // alert. Any other code keeps "" and becomes the generic server-error alert below.
                if(mens != null && mens.length() == 0) {
                    if (code == 401) { // DeviceId of this user is not matching
                        deviceIdError(email, pass, facebookToken);
                        return;
                    } else {

                        if(code == 403) {
                            mens = null;
                            txErrorPass.setTextId(R.string.wrong_pass);
                            UiUtils.showFieldError(true, (EditText) findViewById(R.id.login_edPass), txErrorPass, (TextView) findViewById(R.id.login_txPassAx), true);
                        }
                    }
                }
                // Every path that does not return early restores the form before any alert, so the
                // user can retry after closing it.
                restoreForm();
                if(mens != null) {
                    if (mens.length() == 0) {
                        mens = StringsManager.getAsString(R.string.server_error);
                    }
                    AlertFactory.showMessage(ctx, StringsManager.getAsString(R.string.oops), mens);
                }
            }
        });
    }

    /**
     * Undoes the loading state set in login(): login button back and enabled, spinner hidden,
     * forgot-password and Facebook sections shown, and the password panel re-shown if the Facebook
     * path hid it. It leaves the configuring overlay and field enabled flags alone; onInitError
     * handles those after a save.
     */
    private void restoreForm(){
        findViewById(R.id.login_btLogin).setEnabled(true);
        findViewById(R.id.login_btLogin).setVisibility(View.VISIBLE);
        findViewById(R.id.login_pbLoading).setVisibility(View.GONE);
        findViewById(R.id.login_btForgotPass).setVisibility(View.VISIBLE);
        findViewById(R.id.login_layFacebook).setVisibility(View.VISIBLE);
        if(findViewById(R.id.login_layPassword).getVisibility() == View.GONE){
            findViewById(R.id.login_layPassword).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to initialise data for the new culture. On success DataManager.saveInitData
     * runs on a new thread to keep database work off the UI thread, and the listener gets true
     * posted back to the UI thread. On error a server-error alert is shown and the listener gets
     * onResponse(false), never onError, so callers see failure as isChanged being false.
     */
    private void changeCulture(final Culture culture, final JSONService.DataListener<Boolean> listener){
        JSONService.getDefaultInstance().initialize(culture, new JSONService.DataListener<InitializeResponse>() {
            @Override
            public void onResponse(final InitializeResponse initData) {
                //Result ok; Save data
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final DataManager dataManager = DataManager.getInstance(ctx);
                        dataManager.saveInitData(initData, culture);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(true);
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onError(int code, String mens) {
                AlertFactory.showMessage(ctx, R.string.server_error);
                listener.onResponse(false);
            }
        });
    }

    /**
     * Last step of a successful login. The server says whether the email is validated: if so, the
     * stored user is marked validated and ValidateEmailActivity.onEmailValidated continues; if
     * not, ValidateEmailActivity opens. Prefs.getAuth() is read right after saveDataInBackground
     * saved the user. On error the user can retry, which calls this method again, or cancel.
     */
    private void checkEmailValidatedAndContinue(){
        JSONService jsonService = new JSONService(JSONUtils.getInstance());
        jsonService.isEmailValidated(new JSONService.DataListener<Boolean>() {
            @Override
            public void onResponse(Boolean isValidated) {
                if(isValidated) {

                    User auth = Prefs.getAuth();
                    auth.setEmailValidated(true);
                    Prefs.saveUser(auth);

                    ValidateEmailActivity.onEmailValidated(ctx);
                } else {
                    //Redirigir a pantalla de confirmarEmail
                    ValidateEmailActivity.open(ctx);
                }
            }

            @Override
            public void onError(int code, String mens) {
                AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.error_connection, R.string.retry, R.string.cancel, new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        checkEmailValidatedAndContinue();
                    }
                }, new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        Intent intent = new Intent(ctx, SplashActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts SplashActivity as the root of a
                        // fresh task and clears every activity under it, this one included.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * The server reported a device-id mismatch. Yes repeats the login with overwriteDeviceId set
     * and the same credentials, so Facebook logins pass through the culture check again. No
     * restores the form by hand with the same steps as restoreForm.
     */
    private void deviceIdError(final String email, final String pass, final String facebookToken) {
        //El device id cambió
        AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.conf_wrong_device_id, R.string.yes, R.string.no, new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                login(true, email, pass, facebookToken);
            }
        }, new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                findViewById(R.id.login_btLogin).setVisibility(View.VISIBLE);
                findViewById(R.id.login_btLogin).setEnabled(true);
                findViewById(R.id.login_pbLoading).setVisibility(View.GONE);
                findViewById(R.id.login_btForgotPass).setVisibility(View.VISIBLE);
                findViewById(R.id.login_layFacebook).setVisibility(View.VISIBLE);
                final View layPass = findViewById(R.id.login_layPassword);
                if(layPass.getVisibility() == View.GONE){
                    layPass.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It blocks back navigation, locks the email and password fields, and
     * maps the account into UserInfo. Three checks abort through onInitError: no skin regime, no
     * local program for the account's skin goal, and no highest selected regime. Any exception
     * logs out locally, reports to Crashlytics and shows the retry error. Only after saveUserInfo
     * succeeds does the slower work move to saveDataInBackground.
     */
    private void saveUserData(final LoginTO loginTO, final String email, final String facebookToken){
        final DataManager dataManager = DataManager.getInstance(ctx);
        try {
            blockBack = true;
            findViewById(R.id.login_edEmail).setEnabled(false);
            findViewById(R.id.login_edPass).setEnabled(false);
            UserInfo userInfo = dataManager.getUserInfo();
            UserAccount userAccount = loginTO.userAccount;

            // A null skin type, or a null skin goal further down, throws here and ends in the
            // catch block.
            userInfo.setSkinTypeId(userAccount.getSkinType().getId());

            //1 o Varios skinRegimes
            ArrayList<Integer> skinRegimes = new ArrayList<>();
            // The account's own regime is used when it is set with a nonzero id. Otherwise the
            // first local regime stands in. Example: a regime with id 0 and local regimes [A, B]
            // gives [A.id]; no local regimes gives an empty list and the login stops.
            if(userAccount.getSkinRegime() == null || userAccount.getSkinRegime().getId() == 0){
                List<SkinRegime> allSkinRegimes = dataManager.getSkinRegimes();
                if(allSkinRegimes.size() > 0) {
                    skinRegimes.add(allSkinRegimes.get(0).getId());
                }
            } else {
                skinRegimes.add(userAccount.getSkinRegime().getId());
            }
            if(skinRegimes.size() == 0){
                onInitError();
                return;
            }
            userInfo.setSkinRegimeId(skinRegimes);

            SkinGoal skinProgram = dataManager.getSkinProgram(userAccount.getSkinGoal().getId());
            if(skinProgram != null) {
                userInfo.setSkinProgram(skinProgram.getCode());
            } else {
                onInitError();
                return;
            }
            userInfo.setIdPrimarySkinGoal(loginTO.userAccount.getPrimaryIdSkinGoal());
            userInfo.setIdSecondarySkinGoal(loginTO.userAccount.getSecondaryIdSkinGoal());
            // Now is the default. A server date that parses with DBAdapter.dbDateTimeFormat
            // replaces it, and a parse failure only prints the trace and keeps now.
            userInfo.setProgramStartTime(System.currentTimeMillis());
            if(loginTO.userAccount.getProgramStartDate() != null) {
                try {
                    userInfo.setProgramStartTime(DBAdapter.dbDateTimeFormat.parse(loginTO.userAccount.getProgramStartDate()).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Read after setSkinRegimeId above. A null result stops the login before the program
            // level is set.
            SkinRegime highestSelectedSkinRegime = dataManager.getHighestSelectedSkinRegime();
            if(highestSelectedSkinRegime == null){
                onInitError();
                return;
            }
            userInfo.setProgramLevel(highestSelectedSkinRegime.getLevel());
            //END skin data

            //Settings
            if(loginTO.notificationPreferences != null){
                Settings settings = Prefs.getSettings();
                settings.setMyRoutine(loginTO.notificationPreferences.routineCards);
                settings.setLifeCardsAlerts(loginTO.notificationPreferences.lifeCardsAlerts);
                settings.setCompletionFeedback(loginTO.notificationPreferences.completionFeedback);
                settings.setSkinAnalysisAlerts(loginTO.notificationPreferences.skinAnalysisAlert);
                settings.setDiscoverMore(loginTO.notificationPreferences.discoverNewCards);
                settings.setSkinProgramAlerts(loginTO.notificationPreferences.skinProgramAlert);
                settings.setSiiAlert(loginTO.notificationPreferences.skinIndexAlert);
                Prefs.saveSettings(settings);
            }

            //Profile
            userInfo.setBirthDate(userAccount.getBirthdate());
            userInfo.setName(userAccount.getName());
            userInfo.setLastname(userAccount.getLastname());
            userInfo.setPhone(userAccount.getPhone());
            userInfo.setAvatar(userAccount.getAvatar());
            dataManager.saveUserInfo();
        } catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
            dataManager.logout(false);
            onInitError();
            blockBack = false;
            return;
        }

        saveDataInBackground(loginTO, email, facebookToken);
    }

    /**
     * Worker thread. All writes happen inside one SQLite transaction, begun here and ended in the
     * finally block. The transaction commits only if setTransactionSuccessful is reached, so any
     * exception rolls back every row written here. Encrypted images are downloaded synchronously,
     * and the analysis, geolocations, histories, favourites and task days are stored. On success
     * the stored user is saved and the flow continues on the UI thread.
     */
    private void saveDataInBackground(final LoginTO loginTO, final String email, final String facebookToken) {
        Thread t3 = new Thread(new Runnable() {
            @Override
            public void run() {
                final DataManager dataManager = DataManager.getInstance(ctx);
                DBAdapter dbAdapter = DBAdapter.getInstance();
                dbAdapter.getWritableDatabase().beginTransaction();
                try{
                    //Descarga de imagenes
                    ImageUtils imageUtils = ImageUtils.getInstance();
                    // Progress goes 110, 220, and so on up to 880 across the downloads, then 1000
                    // once the analysis images are done. With no skin analysis in the response, it
                    // stops at 110.
                    progressSaving.setStepDuration(5000);
                    updateProgress(110);

                    // The account's key is passed with every download to
                    // downloadEncriptedImageSync, and the returned value is a local path, or null
                    // on failure.
                    String publicKey = loginTO.userAccount.getEncryptKey();

                    //Descarga de las imagenes de usuario
                    if(loginTO.userAccount.getAvatar() != null && loginTO.userAccount.getAvatar().length() > 0) {
                        String pathAvatar = imageUtils.downloadEncriptedImageSync(loginTO.userAccount.getAvatar(), publicKey);
                        if(pathAvatar == null) {
                            throw new ConnectException();
                        } else {
                            imageUtils.updateProfilePic(imageUtils.getFilePath(pathAvatar));
                        }
                    }

                    if(loginTO.skinAnalysis != null) {
                        //Descarga de las imagenes de analisis de piel
                        updateProgress(220);
                        // Each required picture must download or the save aborts. The stored
                        // result then holds the returned local path in place of the server's
                        // value.
                        String pathProfilePic = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getUserPicture(), publicKey);
                        if(pathProfilePic == null) throw new ConnectException();
                        loginTO.skinAnalysis.setUserPicture(pathProfilePic);
                        Prefs.setBTBPMainPicturePath(imageUtils.getFilePath(pathProfilePic).getPath());

                        updateProgress(330);
                        String pathAcne = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getAcneSeverityPicture(), publicKey);
                        if(pathAcne == null) throw new ConnectException();
                        loginTO.skinAnalysis.setAcneSeverityPicture(pathAcne);

                        updateProgress(440);
                        String pathWrinkles = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getWrinklesSeverityPicture(), publicKey);
                        if(pathWrinkles == null) throw new ConnectException();
                        loginTO.skinAnalysis.setWrinklesSeverityPicture(pathWrinkles);

                        updateProgress(550);
                        String pathDarkCircles = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getDarkCirclesSeverityPicture(), publicKey);
                        // The dark-circles picture is the only optional one here: a failed
                        // download keeps the server's value and the save goes on.
                        if(pathDarkCircles != null) {
                            loginTO.skinAnalysis.setDarkCirclesSeverityPicture(pathDarkCircles);
                        }

                        updateProgress(660);
                        String pathSpots = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getDarkSpotsSeverityPicture(), publicKey);
                        if(pathSpots == null) throw new ConnectException();
                        loginTO.skinAnalysis.setDarkSpotsSeverityPicture(pathSpots);

                        updateProgress(770);
                        String pathUneven = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getUnevenSkinSeverityPicture(), publicKey);
                        if(pathUneven == null) throw new ConnectException();
                        loginTO.skinAnalysis.setUnevenSkinSeverityPicture(pathUneven);

                        updateProgress(880);
                        // The morph picture is downloaded only when the analysis has one; if it is
                        // present, it is required.
                        if(loginTO.skinAnalysis.getMorphPicture() != null) {
                            String pathMorph = imageUtils.downloadEncriptedImageSync(loginTO.skinAnalysis.getMorphPicture(), publicKey);
                            if(pathMorph == null) throw new ConnectException();
                            loginTO.skinAnalysis.setMorphPicture(pathMorph);
                        }

                        progressSaving.setStepDuration(2000);
                        updateProgress(1000);
                        // The result is flagged uploaded before the insert, as are the
                        // geolocations and lifestyle rows below.
                        loginTO.skinAnalysis.setUploaded(true);

                        Dao<SkinAnalysisResult, Integer> daoAnalysis = dbAdapter.getDao(SkinAnalysisResult.class);
                        daoAnalysis.create(loginTO.skinAnalysis);

                        // Picks the concern with the highest score. The comparison is strict, so a
                        // tie keeps the earlier one in the order acne, wrinkles, spots, dark
                        // circles, uneven tone, and scores that are all 0 or less leave it null.
                        // Example: acne 0.4, wrinkles 0.7, spots 0.7 gives "wrinkles". All five
                        // scores go into skinConcerns either way.
                        String skinConditionMostSevere = null;
                        double mostSevereScore = 0;
                        Map<String, Double> skinConcerns = new HashMap<>();
                        skinConcerns.put("acne", loginTO.skinAnalysis.getAcneSeverityScore());
                        if(loginTO.skinAnalysis.getAcneSeverityScore() > mostSevereScore){
                            skinConditionMostSevere = "acne";
                            mostSevereScore = loginTO.skinAnalysis.getAcneSeverityScore();
                        }

                        skinConcerns.put("wrinkles", loginTO.skinAnalysis.getWrinklesSeverityScore());
                        if(loginTO.skinAnalysis.getWrinklesSeverityScore() > mostSevereScore){
                            skinConditionMostSevere = "wrinkles";
                            mostSevereScore = loginTO.skinAnalysis.getWrinklesSeverityScore();
                        }

                        skinConcerns.put("spots", loginTO.skinAnalysis.getDarkSpotsSeverityScore());
                        if(loginTO.skinAnalysis.getDarkSpotsSeverityScore() > mostSevereScore){
                            skinConditionMostSevere = "spots";
                            mostSevereScore = loginTO.skinAnalysis.getDarkSpotsSeverityScore();
                        }

                        skinConcerns.put("dark_circles", loginTO.skinAnalysis.getDarkCirclesSeverityScore());
                        if(loginTO.skinAnalysis.getDarkCirclesSeverityScore() > mostSevereScore){
                            skinConditionMostSevere = "dark_circles";
                            mostSevereScore = loginTO.skinAnalysis.getDarkCirclesSeverityScore();
                        }

                        skinConcerns.put("uneven_skin_tone", loginTO.skinAnalysis.getUnevenSkinSeverityScore());
                        if(loginTO.skinAnalysis.getUnevenSkinSeverityScore() > mostSevereScore){
                            skinConditionMostSevere = "uneven_skin_tone";
                            mostSevereScore = loginTO.skinAnalysis.getUnevenSkinSeverityScore();
                        }

                        dataManager.getUserInfo().setHighestSeveritySkinCondition(skinConditionMostSevere);
                        dataManager.getUserInfo().setSkinConcerns(skinConcerns);
                        dataManager.saveUserInfo();
                    }

                    // Geolocations are inserted as new rows with no duplicate check. A missing or
                    // empty list writes nothing.
                    if(loginTO.geolocations != null && loginTO.geolocations.size() > 0){
                        Dao<GeoLocation, Integer> geoDAO = dbAdapter.getDao(GeoLocation.class);
                        for (GeoLocation geolocation : loginTO.geolocations) {
                            geolocation.setUploaded(true);
                            geoDAO.create(geolocation);
                        }
                    }

                    if(loginTO.lifestyleHistory != null && loginTO.lifestyleHistory.size() > 0) {
                        Dao<LifestyleHistory, ?> dao = dbAdapter.getDao(LifestyleHistory.class);
                        // Existing rows are deleted first, so a non-empty server list replaces
                        // local history entirely. A null or empty list leaves local rows
                        // untouched.
                        dao.deleteBuilder().delete();
                        for(LifestyleHistory lifestyleHistory : loginTO.lifestyleHistory){
                            lifestyleHistory.setUploaded(true);
                            dao.create(lifestyleHistory);
                        }
                    }

                    if(loginTO.skinImpactIndexHistory != null && loginTO.skinImpactIndexHistory.size() > 0) {
                        Dao<SIIValue, ?> dao = dbAdapter.getDao(SIIValue.class);
                        // After the delete, queryForEq can only find rows inserted earlier in this
                        // loop. A repeated date in the server list therefore updates the first
                        // insert instead of adding a second row. Example: dates [d1, d1] create id
                        // N, then the second takes id N and overwrites it.
                        dao.deleteBuilder().delete();
                        for(SIIValue value : loginTO.skinImpactIndexHistory){
                            List<SIIValue> array = dao.queryForEq("date", value.getDate());
                            if(array.size() > 0){
                                value.setId(array.get(0).getId());
                            }
                            value.setUploaded(true);
                            dao.createOrUpdate(value);
                        }
                    }
                    // Not deleted first. A local entry with the same timestamp lends its id, so
                    // createOrUpdate overwrites it instead of adding a duplicate.
                    if(loginTO.manualLifestyleInputs != null && loginTO.manualLifestyleInputs.size() > 0) {
                        Dao<ManualLifestyleHistory, ?> dao = dbAdapter.getDao(ManualLifestyleHistory.class);
                        for(ManualLifestyleHistory history : loginTO.manualLifestyleInputs){
                            List<ManualLifestyleHistory> array = dao.queryForEq("timestamp", history.getTimestamp());
                            if(array.size() > 0){
                                history.setId(array.get(0).getId());
                            }
                            dao.createOrUpdate(history);
                        }
                    }

                    // Favourites are written with createOrUpdate, keyed by whatever id each
                    // favourite already carries; no lookup is done.
                    if(loginTO.favoritesContentCards != null && loginTO.favoritesContentCards.size() > 0) {
                        Dao<ContentCardFavourite, Integer> dao = DBAdapter.getInstance().getDao(ContentCardFavourite.class);
                        for(ContentCardFavourite favourite : loginTO.favoritesContentCards){
                            dao.createOrUpdate(favourite);
                        }
                    }

                    // Task days are matched by day, the same way as the SII values, so one row per
                    // day is kept.
                    if(loginTO.completedTaskCards != null && loginTO.completedTaskCards.size() > 0) {
                        Dao<TaskDay, Integer> dao = dbAdapter.getDao(TaskDay.class);
                        for(TaskDay task: loginTO.completedTaskCards){
                            List<TaskDay> array = dao.queryForEq("day", task.getDay());
                            if(array.size() > 0){
                                task.setId(array.get(0).getId());
                            }
                            dao.createOrUpdate(task);
                        }
                    }

                    // Marks the transaction for commit; the endTransaction call in finally then
                    // commits. An exception before this line leaves it unmarked and endTransaction
                    // rolls back.
                    dbAdapter.getWritableDatabase().setTransactionSuccessful();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user is saved to Prefs only after every database write
                            // succeeded, so preCreate sees a stored user only after a complete
                            // save. Facebook logins get the "facebook" login type.
                            User auth = new User(loginTO.userAccount.getId(), email);
                            if(facebookToken != null) {
                                auth.setLoginType("facebook");
                            }
                            Prefs.saveUser(auth);

                            EventsUtils.postSimple(SimpleEventType.USER_LOGIN);
                            LocationJob.scheduleJob(ctx);
                            Utils.configureCrashlyticsId();

                            checkEmailValidatedAndContinue();
                        }
                    });
                } catch (Exception e){
                    // ConnectException comes from the failed image downloads above and is not
                    // reported to Crashlytics. Any other exception is printed and reported. Both
                    // are followed by a local logout and the retry error.
                    if (!(e instanceof ConnectException)) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    dataManager.logout(false);
                    onInitError();
                    blockBack = false;
                } finally {
                    dbAdapter.getWritableDatabase().endTransaction();
                }
            }
        });
        t3.start();
    }

    /**
     * Callable from the worker thread: the progress change is posted to the UI thread, which owns
     * the view.
     */
    public void updateProgress(final int progress){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressSaving.setSecondaryProgressAnimated(progress);
            }
        });
    }

    /**
     * Callable from either thread, since it posts to the UI thread. It undoes both the login
     * loading state and the saveUserData lock: fields re-enabled, configuring overlay hidden,
     * password panel shown. It then asks the user to retry and re-enables back navigation.
     */
    private void onInitError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.login_edEmail).setEnabled(true);
                findViewById(R.id.login_edPass).setEnabled(true);
                findViewById(R.id.login_btLogin).setVisibility(View.VISIBLE);
                findViewById(R.id.login_btLogin).setEnabled(true);
                findViewById(R.id.login_pbLoading).setVisibility(View.GONE);
                findViewById(R.id.login_layConfiguring).setVisibility(View.GONE);
                findViewById(R.id.login_btForgotPass).setVisibility(View.VISIBLE);
                findViewById(R.id.login_layPassword).setVisibility(View.VISIBLE);
                findViewById(R.id.login_layFacebook).setVisibility(View.VISIBLE);
                AlertFactory.showMessage(ctx, R.string.oops, R.string.error_saving_data_retry);
                blockBack = false;
            }
        });
    }

    /**
     * The Facebook SDK delivers its login result here. Forwarding it to callbackManager is what
     * fires onSuccess, onCancel or onError in loginFacebook.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing while a save is running. Otherwise it steps back one panel. Login panel →
     * normal back. Step one → login panel, or finishRecovery in recovery-only mode. Step two with
     * a pending code asks first, then clears the flag and goes to step one or finishes; without a
     * pending code it goes to step one at once. Step three → step two, with recoveryCode kept.
     */
    @Override
    public void onBackPressed() {
        if(!blockBack) {
            if (layLogin.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
            } else if (layForgotPass1.getVisibility() == View.VISIBLE) {
                if(!onlyRecoverPass) {
                    layLogin.setVisibility(View.VISIBLE);
                    layForgotPass1.setVisibility(View.GONE);
                    setTitle(StringsManager.getString(R.string.login));
                } else {
                    finishRecovery();
                }
            } else if (layForgotPass2.getVisibility() == View.VISIBLE) {
                if(Prefs.isEmailCodePending()){
                    AlertFactory.showConfirmDialog(ctx,
                            StringsManager.getAsStringDefault(R.string.warning, R.string.warning_eng),
                            StringsManager.getAsStringDefault(R.string.canceling_password_recovery, R.string.canceling_password_recovery_eng),
                            new OnOneOffClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    Prefs.setEmailCodePending(false, null);
                                    if (!onlyRecoverPass) {
                                        layForgotPass1.setVisibility(View.VISIBLE);
                                        layForgotPass2.setVisibility(View.GONE);
                                    } else {
                                        finishRecovery();
                                    }
                                }
                            });
                } else {
                    layForgotPass1.setVisibility(View.VISIBLE);
                    layForgotPass2.setVisibility(View.GONE);
                }
            } else if (layForgotPass3.getVisibility() == View.VISIBLE){
                layForgotPass2.setVisibility(View.VISIBLE);
                layForgotPass3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A token-expired launch ends with restartApp(false), since the old session token may not be
     * valid. Otherwise the caller gets RESULT_OK and the screen closes.
     */
    private void finishRecovery(){
        if(tokenExpiredLogin){
            restartApp(false);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
