/*
 * Runs one screen that either creates a new account or edits the signed-in user's profile, chosen
 * by the "edit" intent extra. afterCreate binds the views and fills the form: first with local
 * defaults, then with the stored profile in edit mode, or in create mode with a pending
 * registration or a Google email. confirm() checks the fields in a fixed order and builds a
 * UserAccount. It sends that account to jsonService.saveUser, sending either a Facebook token or a
 * password. In create mode an AsyncTask then uploads the avatar and skin analysis, saveAnalysis
 * follows, and finishSavingProfile stores the result locally. The fields edit, facebookToken,
 * password and birthday are shared across these steps and decide which branch each step takes.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.FileUtils;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.event.FileUploadedEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.ApiErrorList;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ValidateEmailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.terms.TermsAndPolicyActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.CustomSpinnerAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogEnterPassword;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.gui.views.SmoothProgressBar;
import com.raldeto.ponds.skinadvisorlive.services.LocationJob;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncAdapter;
import com.raldeto.ponds.skinadvisorlive.utils.EventsUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImagePicker;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.SkinConcern;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseToolbarActivity implements View.OnClickListener, ImagePicker.OnPhotoSelectedListener, DialogEnterPassword.OnPasswordEnteredListener {

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on LOGIN_RC and
     * RC_CHANGE_PASS; RC_NEW_PICTURE is sent but has no case in its switch.
     */
    private static final int RC_NEW_PICTURE = 1;
    private static final int RC_CHANGE_PASS = 3;
    private static final int LOGIN_RC = 2;
    private DataManager dataManager;
    /**
     * Created at construction so it is never null. onActivityResult forwards every result to it,
     * which is how the FacebookCallback registered in loginFacebook gets invoked.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * A non-null value marks the account as Facebook-backed. confirm then sends a token instead of
     * a password, and onBackPressed in create mode reverts the form instead of warning. It is set
     * in loadEdition, or after a successful Graph request, and cleared only by restoreForm.
     */
    private String facebookToken = null;
    /**
     * True when editing an existing profile, false when registering. It is fixed in preCreate and
     * read by almost every method here.
     */
    private boolean edit;
    /**
     * birthday is the date currently shown. oldBirthday is set only by loadEdition and serves as
     * the baseline hasFormBeenEdited compares against.
     */
    private Date birthday = null;
    private Date oldBirthday = null;
    private TextView txSkin, txName;
    private EditText editName, editLastname;
    private SmoothProgressBar progressSaving;
    private JSONService jsonService;
    private NestedScrollView scrollView;
    private RecyclerView rvSkins;
    private CustomSpinnerAdapter<SkinType> skinsAdapter;
    private List<SkinType> skinTypes;
    /**
     * Password typed into DialogEnterPassword in edit mode. It is kept so the dialog is not shown
     * again on a retry. It is reset to null after a successful password change or a 401/403
     * response, which makes the next save ask for it again.
     */
    private String password = null;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_profile;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        // Depends on edit already being set, which preCreate guarantees before the base class
        // setup continues.
        return StringsManager.getAsString(edit ? R.string.edit_profile : R.string.create_account);
    }

    @Override
    protected boolean hasNavigationBar() {
        return false;
    }

    @Override
    public void preCreate() {
        // Read before super.preCreate() so that edit already holds the right mode for anything the
        // base class does next, including asking for the screen title.
        edit = getIntent().getBooleanExtra("edit", false);
        super.preCreate();
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        // Both services are obtained before any loader below runs, because loadSpinners, loadForm
        // and loadEdition all read from dataManager.
        jsonService = JSONService.getDefaultInstance();
        dataManager = DataManager.getInstance(this);

        txName = (TextView) findViewById(R.id.prof_txName);
        editName = (EditText) findViewById(R.id.prof_edName);
        editLastname = (EditText) findViewById(R.id.prof_edLastName);
        txSkin = (TextView) findViewById(R.id.prof_edSkin);
        progressSaving = (SmoothProgressBar) findViewById(R.id.prof_pbProgress);
        scrollView = (NestedScrollView) findViewById(R.id.prof_scrollView);

        // One watcher is shared by both name fields, so editing either one rebuilds the header
        // text from both. For example, "Ana" and "Ruiz" give "Ana Ruiz"; with both fields empty
        // the header holds a single space.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                txName.setText(editName.getText().toString() + " " + editLastname.getText().toString());
            }
        };
        editName.addTextChangedListener(textWatcher);
        editLastname.addTextChangedListener(textWatcher);

        ((TextView) findViewById(R.id.prof_txMandatory)).setText("* " + StringsManager.getAsString(R.string.mandatory_fields));
        findViewById(R.id.prof_btConfirm).setOnClickListener(this);
        findViewById(R.id.prof_btPicture).setOnClickListener(this);
        EditText edBirthdate = (EditText) findViewById(R.id.prof_edBirthdate);
        edBirthdate.setOnClickListener(this);
        txSkin.setOnClickListener(this);
        // Gives focus to the picture button so that no text field starts focused.
        findViewById(R.id.prof_btPicture).requestFocus();

        UiUtils.enablePeekPassword((EditText) findViewById(R.id.prof_edPass1), (ImageView) findViewById(R.id.prof_icPassEye));
        UiUtils.enablePeekPassword((EditText) findViewById(R.id.prof_edPass2), (ImageView) findViewById(R.id.prof_icPass2Eye));

        // Order matters here. loadForm writes generic defaults first, and loadEdition or
        // loadPendingRegistration then overwrite the same fields with more specific values.
        loadSpinners();
        loadForm();
        if (edit)
            loadEdition();
        else {
            // Create mode starts with no Facebook session, so facebookToken (null) and the SDK
            // state agree until the user taps the Facebook button.
            LoginManager.getInstance().logOut();
            findViewById(R.id.prof_btFacebook).setOnClickListener(this);
            findViewById(R.id.prof_btChangePass).setVisibility(View.GONE);
            // A pending registration is saved by the upload task in confirm and cleared by
            // finishSavingProfile. Finding one means an earlier registration did not finish, so
            // the form is refilled from it. Otherwise only the email is prefilled, and only when a
            // Google email is stored.
            UserAccount pendingUserRegistration = Prefs.getPendingUserRegistration();
            if (pendingUserRegistration != null) {
                loadPendingRegistration(pendingUserRegistration);
            } else {
                String googleEmail = Prefs.getGoogleEmail();
                if (googleEmail != null)
                    ((TextView) findViewById(R.id.prof_edEmail)).setText(googleEmail);
            }

            // Terms handling is wired only in create mode; loadEdition hides the terms section
            // instead.
            configureTerms();
        }
    }

    /**
     * A null thumbnail is ignored. Otherwise the picked image's uri is handed to
     * EditProfilePictureActivity for further editing.
     */
    @Override
    public void onPhotoSelected(Bitmap thumb, Uri path) {
        if (thumb != null) {
            Intent intent = new Intent(ctx, EditProfilePictureActivity.class);
            intent.putExtra("uri", path);
            startActivityForResult(intent, RC_NEW_PICTURE);
        }
    }

    /**
     * Facebook gets every result first, whatever its code. Only RESULT_OK is then acted on.
     * LOGIN_RC means the user signed in to an existing account from dialogEmailRegistered.
     * RC_CHANGE_PASS clears the cached password so the next save asks for the new one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOGIN_RC:
                    ValidateEmailActivity.onEmailValidated(ctx);
                    break;

                case RC_CHANGE_PASS:
                    password = null;
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In create mode back never leaves the screen: a Facebook-prefilled form is reverted to manual
     * entry, and otherwise a message asks the user to finish. In edit mode a confirmation appears
     * only when hasFormBeenEdited reports a change.
     */
    @Override
    public void onBackPressed() {
        if (!edit) {
            if (facebookToken != null) {
                restoreForm();
            } else
                AlertFactory.showMessage(this, R.string.app_name, R.string.finish_profile_creation);
        } else {
            if (hasFormBeenEdited()) {
                AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.changes_will_be_lost, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditProfileActivity.super.onBackPressed();
                    }
                });
            } else
                super.onBackPressed();
        }
    }

    /**
     * Undoes what a successful Facebook login did in create mode. The email becomes editable again
     * and is reset to the Google email (or empty), the Facebook and password sections reappear,
     * and both the token and the SDK session are dropped.
     */
    private void restoreForm() {
        EditText edEmail = (EditText) findViewById(R.id.prof_edEmail);
        String googleEmail = Prefs.getGoogleEmail();
        if (googleEmail != null)
            edEmail.setText(googleEmail);
        else
            edEmail.setText("");
        edEmail.setEnabled(true);
        findViewById(R.id.prof_layFacebook).setVisibility(View.VISIBLE);
        findViewById(R.id.prof_layPasswords).setVisibility(View.VISIBLE);
        facebookToken = null;
        LoginManager.getInstance().logOut();
    }

    /**
     * Compares name, last name, phone, skin type and birthday with the stored profile, stopping at
     * the first difference. A stored null phone counts as unchanged only while the field is empty.
     * A birthday counts as changed when one is set now and none was stored, or when it falls on a
     * different day. For example, the same day at another hour is unchanged.
     */
    private boolean hasFormBeenEdited() {
        boolean edited = false;
        UserInfo userInfo = dataManager.getUserInfo();
        if (!userInfo.getName().equals(((EditText) findViewById(R.id.prof_edName)).getText().toString()))
            edited = true;
        else if (!userInfo.getLastname().equals(((EditText) findViewById(R.id.prof_edLastName)).getText().toString()))
            edited = true;
        else {
            String newPhone = ((EditText) findViewById(R.id.prof_edPhone)).getText().toString();
            // The phone checks return directly, so the skin type and birthday checks run only when
            // name, last name and phone all match.
            if (userInfo.getPhone() == null) {
                if (newPhone.length() > 0)
                    return true;
            } else {
                if (!userInfo.getPhone().equals(newPhone))
                    return true;
            }

            SkinType selectedSkinType = getSelectedSkinType();
            SkinType skinType = dataManager.getSkinType();
            if (selectedSkinType != null && !selectedSkinType.equals(skinType))
                edited = true;
            else if (birthday != null && oldBirthday == null)
                edited = true;
            else if (birthday != null && !Utils.isSameDay(birthday, oldBirthday))
                edited = true;

        }
        return edited;
    }

    /**
     * The check image's selected state is the only record of terms acceptance; confirm reads it in
     * create mode. OnOneOffClickListener wraps the toggle, while tapping the text opens
     * TermsAndPolicyActivity.
     */
    private void configureTerms() {
        final TextView txTerms = (TextView) findViewById(R.id.prof_txTerms);
        ImageView imTerms = (ImageView) findViewById(R.id.prof_imCheckTerms);
        imTerms.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                view.setSelected(!view.isSelected());
            }
        });
        txTerms.setTextColor(getResources().getColor(R.color.manatee));
        txTerms.setText(StringsManager.getString(R.string.mens_terms_registration));
        txTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, TermsAndPolicyActivity.class);
                startActivity(intent);
                txTerms.setText(StringsManager.getString(R.string.mens_terms_registration));
            }
        });
    }

    /**
     * Turns the form into an edit form. The confirm button reads "save", and the second-password,
     * terms, Facebook and password sections are hidden. Once the email is validated it can no
     * longer be edited.
     */
    private void loadEdition() {
        User auth = Prefs.getAuth();
        ((FontTextView) findViewById(R.id.prof_btConfirm)).setTextId(R.string.save);
        findViewById(R.id.prof_layPass2).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.prof_edName)).setText(dataManager.getName());
        ((TextView) findViewById(R.id.prof_edLastName)).setText(dataManager.getUserInfo().getLastname());
        EditText edEmail = (EditText) findViewById(R.id.prof_edEmail);
        edEmail.setText(auth.getEmail());
        if (auth.isEmailValidated())
            edEmail.setEnabled(false);
        // The birthday is parsed twice so that birthday and oldBirthday are separate Date objects.
        // If parsing throws, for example on a missing or malformed stored date, the exception is
        // only logged and both fields stay null.
        try {
            String birthDate = dataManager.getUserInfo().getBirthDate();
            birthday = JSONService.apiDateFormat.parse(birthDate);
            oldBirthday = JSONService.apiDateFormat.parse(birthDate);
            ((TextView) findViewById(R.id.prof_edBirthdate)).setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(birthday));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.prof_edPhone)).setText(dataManager.getUserInfo().getPhone());
        selectSkinType(dataManager.getSkinType());
        findViewById(R.id.prof_layTerms).setVisibility(View.GONE);
        findViewById(R.id.prof_layFacebook).setVisibility(View.GONE);
        findViewById(R.id.prof_layPasswords).setVisibility(View.GONE);

        // For Facebook accounts facebookToken is set to the current token, or to "" when there is
        // none. "" is still non-null, so confirm takes the Facebook path, finds no valid token and
        // calls loginFacebook. Password accounts get the change-password button instead.
        if (auth.getLoginType().equals("facebook")) {
            findViewById(R.id.prof_btChangePass).setVisibility(View.GONE);
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null)
                facebookToken = accessToken.getToken();
            else
                facebookToken = "";
        } else {
            findViewById(R.id.prof_btChangePass).setOnClickListener(this);
        }
    }

    /**
     * Refills the form from a saved UserAccount. The terms box is pre-checked because a
     * registration is saved only after confirm has already required the terms to be accepted.
     */
    private void loadPendingRegistration(UserAccount userAccount) {
        ((TextView) findViewById(R.id.prof_edName)).setText(userAccount.getName());
        ((TextView) findViewById(R.id.prof_edLastName)).setText(userAccount.getLastname());
        ((TextView) findViewById(R.id.prof_edEmail)).setText(userAccount.getEmail());
        // A birthdate that fails to parse is logged and skipped, leaving the birthday field as it
        // was.
        try {
            String birthDate = userAccount.getBirthdate();
            setSelectedBirthday(JSONService.apiDateFormat.parse(birthDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.prof_edPhone)).setText(userAccount.getPhone());
        findViewById(R.id.prof_imCheckTerms).setSelected(true);
        selectSkinType(userAccount.getSkinType());
    }

    /**
     * Defaults shared by both modes. Passing null to showProfilePic makes it refresh the picture
     * unconditionally.
     */
    private void loadForm() {
        editName.setText(dataManager.getName());
        ((TextView) findViewById(R.id.prof_edEmail)).setText(Utils.getEmailUser());
        selectSkinType(dataManager.getSkinType());
        showProfilePic(null);
        ((EditText) findViewById(R.id.prof_edBirthdate)).setHint(StringsManager.getString(R.string.date_of_birth));
    }

    /**
     * The chosen SkinType is kept as txSkin's tag, which getSelectedSkinType reads back. A null
     * argument leaves the previous choice untouched.
     */
    private void selectSkinType(SkinType skinType) {
        if (skinType != null) {
            txSkin.setText(skinType.toString());
            txSkin.setTag(skinType);
        }
    }


    /**
     * The change-password and Facebook buttons get this listener only in edit or create mode
     * respectively, so their cases fire only in that mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.prof_btConfirm:
                confirm();
                break;

            case R.id.prof_btPicture:
                launchProfilePictureEdition();
                break;

            case R.id.prof_edBirthdate:
                showDatePicker();
                break;

            case R.id.prof_edSkin:
                showSkinSpinner();
                break;

            case R.id.prof_btChangePass:
                Intent intent = new Intent(ctx, ChangePasswordActivity.class);
                startActivityForResult(intent, RC_CHANGE_PASS);
                break;

            case R.id.prof_btFacebook:
                loginFacebook();
                break;
        }
    }

    /**
     * The SDK session is logged out first so each tap starts a fresh login, and the callback is
     * registered again on every call. On success a Graph "me" request fetches email, last_name and
     * birthday while a progress dialog is shown.
     */
    private void loginFacebook() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                final AlertDialog pDialog = AlertFactory.progressDialog(ctx, R.string.wait_a_moment, true);
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The response is used only while the progress dialog is still
                                // showing; a dialog already closed means the result is dropped.
                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                    try {
                                        if (object != null) {
                                            String email = null;
                                            if (object.has("email")) {
                                                email = object.getString("email");
                                            }

                                            // A missing email ends the Facebook session and offers
                                            // a retry that calls loginFacebook again, because an
                                            // account cannot be saved without an email.
                                            if (email == null) {
                                                loginManager.logOut();
                                                AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.no_email_facebook, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        loginFacebook();
                                                    }
                                                });
                                            } else {
                                                // In edit mode the new token goes straight into
                                                // confirm; this is how confirm recovers after it
                                                // found the token missing or expired. In create mode
                                                // the Facebook data prefills the form and the
                                                // password fields are hidden, because no password is
                                                // needed.
                                                facebookToken = loginResult.getAccessToken().getToken();
                                                if (edit)
                                                    confirm();
                                                else {
                                                    if (object.has("last_name")) {
                                                        String lastname = object.getString("last_name");
                                                        ((TextView) findViewById(R.id.prof_edLastName)).setText(lastname);
                                                    }
                                                    if (object.has("birthday")) {
                                                        try {
                                                            // The birthday arrives in month/day/year order, for
                                                            // example "07/15/1990". If parsing fails the
                                                            // birthday field is left as it was.
                                                            Date birthday = new SimpleDateFormat("MM/dd/yyyy").parse(object.getString("birthday"));

                                                            setSelectedBirthday(birthday);
                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    EditText edEmail = (EditText) findViewById(R.id.prof_edEmail);
                                                    edEmail.setText(email);
                                                    edEmail.setEnabled(false);
                                                    findViewById(R.id.prof_layFacebook).setVisibility(View.GONE);
                                                    findViewById(R.id.prof_layPasswords).setVisibility(View.GONE);
                                                }
                                                Log.d("FacebookLogin", "Login successfull");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,last_name,birthday");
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
        // Asks for the email and birthday read permissions that the Graph request fields rely on.
        loginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_birthday"));
    }

    /**
     * The dialog opens on the current birthday, or on today's date moved back 20 years when none
     * is set. The same Calendar is then overwritten with the picked year, month and day; both
     * DatePicker and Calendar count months from zero.
     */
    private void showDatePicker() {
        final Calendar cal = Calendar.getInstance();
        if (birthday != null)
            cal.setTime(birthday);
        else
            cal.add(Calendar.YEAR, -20);
        Utils.hideSoftKeyboard(editName);
        new DatePickerDialog(ctx,
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker datePicker,
                                          int year, int monthOfYear, int dayOfMonth) {
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date date = cal.getTime();
                        setSelectedBirthday(date);
                    }
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The only setter that also updates the visible field. The date is shown in the device
     * locale's medium format, while confirm converts it with JSONService.apiDateFormat for the
     * API.
     */
    private void setSelectedBirthday(Date date) {
        birthday = date;
        ((TextView) findViewById(R.id.prof_edBirthdate)).setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(birthday));
    }

    /**
     * Validates in a fixed order: name, last name, email, skin type, phone length, password and
     * then terms. Each step runs only when the previous ones passed, and a passing field has its
     * error display cleared. The top three failures also scroll back to the top so the error is
     * visible.
     */
    private void confirm() {
        final User auth = Prefs.getAuth();
        String name = editName.getText().toString();
        String lastName = editLastname.getText().toString();
        EditText edEmail = (EditText) findViewById(R.id.prof_edEmail);
        FontTextView txErrorEmail = (FontTextView) findViewById(R.id.prof_txErrorEmail);
        final FontTextView txErrorPass = (FontTextView) findViewById(R.id.prof_txErrorPass);
        final String email = edEmail.getText().toString();
        final EditText edPass = (EditText) findViewById(R.id.prof_edPass1);

        if (name.length() == 0) {
            UiUtils.showFieldError(true, editName, findViewById(R.id.prof_txErrorName), (TextView) findViewById(R.id.prof_txNameAx), false);
            scrollView.smoothScrollTo(0, 0);
        } else {
            UiUtils.showFieldError(false, editName, findViewById(R.id.prof_txErrorName), (TextView) findViewById(R.id.prof_txNameAx), false);
            if (lastName.length() == 0) {
                UiUtils.showFieldError(true, editLastname, findViewById(R.id.prof_txErrorLastName), (TextView) findViewById(R.id.prof_txLastNameAx), false);
                scrollView.smoothScrollTo(0, 0);
            } else {
                UiUtils.showFieldError(false, editLastname, findViewById(R.id.prof_txErrorLastName), (TextView) findViewById(R.id.prof_txLastNameAx), false);
                if (!Utils.isEmailValid(email)) {
                    txErrorEmail.setText(StringsManager.getString(R.string.email_invalid));
                    UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.prof_txEmailAx), false);
                    scrollView.smoothScrollTo(0, 0);
                } else {
                    UiUtils.showFieldError(false, edEmail, txErrorEmail, (TextView) findViewById(R.id.prof_txEmailAx), false);

                    final SkinType skinType = getSelectedSkinType();
                    if (skinType == null)
                        AlertFactory.showMessage(ctx, R.string.oops, R.string.must_select_skin_type);
                    else {

                        EditText edPhone = (EditText) findViewById(R.id.prof_edPhone);
                        String phone = edPhone.getText().toString();
                        // A phone longer than 100 characters is rejected; an empty phone is
                        // allowed and is simply left out of the request.
                        if (phone.length() > 100) {
                            UiUtils.showFieldError(true, edPhone, findViewById(R.id.prof_txErrorPhone), (TextView) findViewById(R.id.prof_txPhoneAx), true);
                        } else {
                            UiUtils.showFieldError(false, edPhone, findViewById(R.id.prof_txErrorPhone), (TextView) findViewById(R.id.prof_txPhoneAx), true);
                            // Password accounts in edit mode must re-enter their password on each
                            // save. The dialog calls back onPasswordEntered, which stores the
                            // password and re-runs confirm, and the stored password then skips
                            // this branch. New password-based accounts instead have both password
                            // fields checked by Utils.validatePassword.
                            if (edit) {
                                if (facebookToken == null && password == null) {
                                    new DialogEnterPassword(ctx, this).show();
                                    return;
                                }
                            } else if (facebookToken == null) {
                                if (!Utils.validatePassword(edPass, (EditText) findViewById(R.id.prof_edPass2), txErrorPass, (TextView) findViewById(R.id.prof_txErrorPass2), (TextView) findViewById(R.id.prof_txPassAx), (TextView) findViewById(R.id.prof_txPass2Ax), false))
                                    return;
                            }

                            ImageView imTerms = (ImageView) findViewById(R.id.prof_imCheckTerms);
                            // Terms acceptance is required only when creating an account.
                            if (edit || imTerms.isSelected()) {

                                // An empty string stands for "no birthday", and the check below
                                // leaves the birthdate unset in that case.
                                String birthdate = "";
                                if (birthday != null) {
                                    birthdate = JSONService.apiDateFormat.format(birthday);
                                }

                                Utils.hideSoftKeyboard(edEmail);

                                final UserAccount userAccount = new UserAccount();
                                // The id is sent only when a stored user exists with a non-zero
                                // id.
                                if (auth != null && auth.getId() != 0) {
                                    userAccount.setId(auth.getId());
                                }
                                if (birthdate != null && birthdate.length() > 0) {
                                    userAccount.setBirthdate(birthdate);
                                }
                                if (phone.length() > 0)
                                    userAccount.setPhone(phone);
                                userAccount.setEmail(email);
                                // A Facebook save needs a live SDK token. When it is missing or
                                // expired, loginFacebook is run again and this attempt stops; in
                                // edit mode a successful login calls confirm again. The field
                                // facebookToken, not the SDK token, is what gets sent.
                                if (facebookToken != null) {
                                    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                    if (accessToken == null || accessToken.isExpired()) {
                                        loginFacebook();
                                        return;
                                    }
                                    userAccount.setFacebookAccessToken(facebookToken);
                                } else if (edit) {
                                    userAccount.setPassword(password);
                                } else {
                                    userAccount.setPassword(edPass.getText().toString());
                                }
                                userAccount.setName(name);
                                userAccount.setLastname(lastName);
                                userAccount.setSkinGoal(dataManager.getSkinProgram());
                                userAccount.setSkinRegime(dataManager.getHighestSelectedSkinRegime());
                                userAccount.setSkinType(skinType);
                                // The registration date is stamped with the current time in the
                                // local database's datetime format.
                                userAccount.setMscRegistrationDate(DBAdapter.dbDateTimeFormat.format(new Date()));
                                userAccount.setAvatar(dataManager.getUserInfo().getAvatar());

                                // Saving mode hides the confirm button and disables
                                // change-password. Every error path below reverses all three
                                // changes so the user can retry.
                                findViewById(R.id.prof_pbSaving).setVisibility(View.VISIBLE);
                                findViewById(R.id.prof_btConfirm).setVisibility(View.INVISIBLE);
                                findViewById(R.id.prof_btChangePass).setEnabled(false);

                                userAccount.setDeviceId(Utils.getUUID());
                                jsonService.saveUser(userAccount, new JSONService.DataListener<UserAccount>() {
                                    @Override
                                    public void onResponse(final UserAccount userAccountApi) {
                                        // Registration continues in the background by uploading
                                        // the avatar and skin analysis. Editing goes straight to
                                        // finishSavingProfile with the server's copy of the
                                        // account.
                                        if (!edit) {
                                            findViewById(R.id.prof_pbSaving).setVisibility(View.GONE);
                                            findViewById(R.id.prof_layConfiguring).setVisibility(View.VISIBLE);
                                            progressSaving.setStepDuration(10000);
                                            progressSaving.setSecondaryProgress(0);
                                            new AsyncTask<Void, Void, Boolean>() {

                                                @Override
                                                protected Boolean doInBackground(Void... voids) {
                                                    // The server's account is saved as a pending
                                                    // registration before anything else, so an
                                                    // interrupted upload can be resumed by afterCreate.
                                                    // A custom avatar file, when one exists, is uploaded
                                                    // first, and a failed upload ends the task with
                                                    // false. The task's result is then whatever
                                                    // SyncAdapter.uploadSkinAnalysis returns.
                                                    String userKey = userAccountApi.getEncryptKey();
                                                    Prefs.savePendingUserRegistration(userAccountApi);
                                                    dataManager.clearSkinAnalysis();
                                                    uploadStep = 1;
                                                    // Progress is uploadStep × 125. Step 1 gives 125,
                                                    // and each FileUploadedEvent adds another 125: 250
                                                    // after the first event, 375 after the second.
                                                    updateProgress(1 * 125);
                                                    boolean ok;
                                                    File file = ImageUtils.getInstance().getCustomProfilePictureFile();
                                                    if (file != null && file.exists()) {
                                                        String fileUrl = FileUtils.getInstance().uploadImageSync(file, "avatar", userKey);
                                                        ok = fileUrl != null;
                                                        if (!ok)
                                                            return false;
                                                        userAccount.setAvatar(fileUrl);
                                                    }

                                                    return SyncAdapter.uploadSkinAnalysis(userKey);
                                                }


                                                @Override
                                                protected void onPostExecute(Boolean result) {
                                                    // Saving the analysis needs both a successful upload
                                                    // and a last analysis waiting to be sent; otherwise
                                                    // the error is shown. The server id is copied onto
                                                    // the local account, and progress jumps to 2 × 500 =
                                                    // 1000 before saveAnalysis runs.
                                                    if (result) {
                                                        final SkinAnalysisResult lastSkin = dataManager.getLastSkinAnalysisToUpload();
                                                        if (lastSkin != null) {
                                                            userAccount.setSkinAnalysisResult(lastSkin);
                                                            userAccount.setId(userAccountApi.getId());
                                                            progressSaving.setStepDuration(3000);
                                                            updateProgress(2 * 500);
                                                            jsonService.saveAnalysis(userAccount, new JSONService.DataListener<Boolean>() {
                                                                @Override
                                                                public void onResponse(Boolean data) {
                                                                    // The analysis is attached to the server's account
                                                                    // so finishSavingProfile can mark exactly that
                                                                    // result as uploaded.
                                                                    userAccountApi.setSkinAnalysisResult(lastSkin);
                                                                    finishSavingProfile(userAccountApi);
                                                                }

                                                                @Override
                                                                public void onError(int code, String message) {
                                                                    showError();
                                                                }

                                                            });
                                                        } else showError();
                                                    } else showError();
                                                }

                                                // Returns the screen to its editable state with a
                                                // retry message. The pending registration saved in
                                                // doInBackground is not cleared here.
                                                private void showError() {
                                                    findViewById(R.id.prof_pbSaving).setVisibility(View.GONE);
                                                    findViewById(R.id.prof_layConfiguring).setVisibility(View.GONE);
                                                    findViewById(R.id.prof_btConfirm).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.prof_btChangePass).setEnabled(true);
                                                    AlertFactory.showMessage(ctx, StringsManager.getAsString(R.string.oops), StringsManager.getAsString(R.string.error_saving_data_retry));
                                                }
                                            }.execute();
                                        } else {
                                            finishSavingProfile(userAccountApi);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        if ((code == 500 || code == 400) && message != null && message.length() > 0) {
                                            ApiErrorList.Error error = getErrorAPI(message);
                                            String errorMessage = null;
                                            if (error == null)
                                                errorMessage = StringsManager.getAsString(R.string.error_saving_data);
                                            else if (error.code == 110004) {
                                                dialogEmailRegistered(email);
                                            } else
                                                errorMessage = error.message;
                                            if (errorMessage != null)
                                                AlertFactory.showMessage(ctx, StringsManager.getAsString(R.string.oops), errorMessage);
                                        } else if (code == 401 || code == 403) {
                                            if (edit) {
                                                if (facebookToken != null) {
                                                    AlertFactory.showMessage(ctx, R.string.oops, R.string.facebook_login_error);
                                                    LoginManager.getInstance().logOut();
                                                } else {
                                                    password = null;
                                                    AlertFactory.showMessage(ctx, R.string.oops, R.string.wrong_pass);
                                                }
                                            } else {
                                                txErrorEmail.setText(StringsManager.getString(R.string.email_already_registered));
                                                UiUtils.showFieldError(true, edEmail, txErrorEmail, (TextView) findViewById(R.id.prof_txEmailAx), false);
                                            }
                                        } else
                                            AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);

                                        findViewById(R.id.prof_pbSaving).setVisibility(View.GONE);
                                        findViewById(R.id.prof_btConfirm).setVisibility(View.VISIBLE);
                                        findViewById(R.id.prof_btChangePass).setEnabled(true);
                                    }
                                });
                            } else {
                                AlertFactory.showMessage(ctx, R.string.oops, R.string.you_must_accept_terms);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Offers to sign in with the same email through LoginActivity, started under LOGIN_RC so a
     * successful sign-in reaches onActivityResult. "Try again" just returns focus to the email
     * field.
     */
    private void dialogEmailRegistered(final String email) {
        AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.mens_email_registered, R.string.log_in, R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, LoginActivity.class);
                intent.putExtra("prefilledEmail", email);
                startActivityForResult(intent, LOGIN_RC);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.prof_edEmail).requestFocus();
            }
        });
    }

    /**
     * Shared step counter for the upload progress bar. doInBackground resets it to 1 and
     * onFileUploaded increments it.
     */
    private int uploadStep = 1;

    /**
     * Event-bus subscriber. Each uploaded file moves the bar forward by one 125-unit step.
     */
    @Subscribe
    public void onFileUploaded(FileUploadedEvent event) {
        uploadStep++;

        updateProgress(uploadStep * 125);
    }

    /**
     * Posts to the UI thread so that it can be called from doInBackground and from event handlers
     * as well as from the main thread.
     */
    public void updateProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressSaving.setSecondaryProgressAnimated(progress);
            }
        });
    }

    /**
     * Clears the pending registration and copies name, phone, last name, birthdate and skin type
     * from the server's account into local storage. Creating an account then saves a new User,
     * tagged "facebook" when a token was used, and routes to email validation. Editing updates the
     * stored user's id and email and closes with RESULT_OK.
     */
    public void finishSavingProfile(UserAccount userAccountApi) {
        Prefs.savePendingUserRegistration(null);
        UserInfo userInfo = dataManager.getUserInfo();
        dataManager.setName(userAccountApi.getName());
        userInfo.setPhone(userAccountApi.getPhone());
        userInfo.setLastname(userAccountApi.getLastname());
        userInfo.setBirthDate(userAccountApi.getBirthdate());
        // Expects the server's account to carry a skin type, since its id is read without a null
        // check.
        dataManager.setSkinType(userAccountApi.getSkinType().getId());
        dataManager.saveUserInfo();

        if (!edit) { //Finishing registration
            dataManager.markAnalysisUploaded(userAccountApi.getSkinAnalysisResult());
            User user = new User(userAccountApi.getId(), userAccountApi.getEmail());
            if (facebookToken != null) {
                user.setLoginType("facebook");
            }
            Prefs.saveUser(user);

            Utils.configureCrashlyticsId();
            EventsUtils.postSimple(SimpleEventType.USER_LOGIN);
            AnalyticsManager.registerEventProfileInfoGiven();
            LocationJob.scheduleJob(ctx);

            // Registration ends on the email validation screen. It is opened when the address is
            // not validated and also when the check itself fails; only a confirmed validation
            // skips it.
            JSONService.getDefaultInstance().isEmailValidated(new JSONService.DataListener<Boolean>() {
                @Override
                public void onResponse(Boolean validated) {
                    if (!validated)
                        ValidateEmailActivity.open(ctx, true);
                    else
                        ValidateEmailActivity.onEmailValidated(ctx);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e("Registration", "Error checking for email validation status. Opening ValidateEmailActivity...");
                    ValidateEmailActivity.open(ctx, true);
                }
            });
        } else {
            User auth = Prefs.getAuth();
            auth.setId(userAccountApi.getId());
            auth.setEmail(userAccountApi.getEmail());
            Prefs.saveUser(auth);

            AnalyticsManager.registerEventProfileInfoEdited();

            setResult(RESULT_OK);
            // An unvalidated email gets a new validation mail on each save. The validation screen
            // is opened as well only when the caller passed the "openEmailValidation" extra.
            if (!auth.isEmailValidated()) {
                resendValidationMail();
                if (getIntent().getBooleanExtra("openEmailValidation", false))
                    ValidateEmailActivity.open(ctx, true);
            }
            finish();
        }
    }

    public void resendValidationMail() {
        new JSONService(JSONUtils.getInstance()).resendValidationEmail(new JSONService.DataListener<Boolean>() {
            @Override
            public void onResponse(Boolean data) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    private SkinConcern getSkinConcern(AnalysisResult result, String text) {
        SkinConcern res = null;

        for (SkinConcern concern : result.getMainConcerns()) {
            if (concern.getConcernName().contains(text)) {
                res = concern;
                break;
            }
        }
        if (res == null)
            for (SkinConcern concern : result.getAdditionalConcerns()) {
                if (concern.getConcernName().contains(text)) {
                    res = concern;
                    break;
                }
            }
        return res;
    }

    /**
     * Returns the first error in the parsed list, or null when the list is missing or empty, so
     * the caller shows its generic message in that case.
     */
    private ApiErrorList.Error getErrorAPI(String strJson) {
        ApiErrorList.Error res = null;
        ApiErrorList apiErrorList = JSONService.parseErrors(strJson);
        if (apiErrorList.errors != null && apiErrorList.errors.size() > 0)
            res = apiErrorList.errors.get(0);
        return res;
    }

    /**
     * Reads the tag set by selectSkinType or by the list's click handler; it is null until a skin
     * type is chosen.
     */
    private SkinType getSelectedSkinType() {
        SkinType res = null;
        if (txSkin.getTag() != null)
            res = (SkinType) txSkin.getTag();
        return res;
    }

    /**
     * A RecyclerView acts as an inline dropdown under the skin field. Nested scrolling is turned
     * off so it scrolls together with the outer NestedScrollView. Picking an item stores it in
     * txSkin's tag, hides the list and shows the field again.
     */
    private void loadSpinners() {
        skinTypes = dataManager.getSkinTypes();
        rvSkins = (RecyclerView) findViewById(R.id.prof_rvSkins);
        rvSkins.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(ctx);
        rvSkins.setLayoutManager(llm);
        skinsAdapter = new CustomSpinnerAdapter<SkinType>(ctx, new CustomSpinnerAdapter.OnItemClickedListener<SkinType>() {
            @Override
            public void onItemClicked(SkinType item, int position) {
                txSkin.setText(item.toString());
                txSkin.setTag(item);
                findViewById(R.id.prof_edSkinParent).setVisibility(View.VISIBLE);
                rvSkins.setVisibility(View.GONE);
            }
        });
        skinsAdapter.setItems(skinTypes);
        rvSkins.setAdapter(skinsAdapter);
    }

    /**
     * Moves the current choice to the front before showing the list. For example, [A, B, C] with C
     * selected becomes [C, A, B]. The field is made INVISIBLE rather than GONE, so its space stays
     * in the layout while the list shows.
     */
    private void showSkinSpinner() {
        Utils.hideSoftKeyboard(findViewById(R.id.prof_edLastName));
        SkinType skinType = getSelectedSkinType();
        if (skinType != null) {
            skinTypes.remove(skinType);
            skinTypes.add(0, skinType);
        }
        skinsAdapter.setItems(skinTypes);
        findViewById(R.id.prof_edSkinParent).setVisibility(View.INVISIBLE);
        rvSkins.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the picture when called directly with null (from loadForm) or when a PICTURE_TAKED
     * event arrives; other event types are ignored. The placeholder is shown whenever no picture
     * could be displayed.
     */
    @Subscribe
    public void showProfilePic(SimpleEventType eventType) {
        if (eventType == null || eventType == SimpleEventType.PICTURE_TAKED) {
            boolean set = ImageUtils.getInstance().displayProfilePicture((ImageView) findViewById(R.id.prof_imPicture));
            findViewById(R.id.prof_layPlaceholder).setVisibility(set ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Cancelling the password dialog leaves the form as it is, without saving.
     */
    @Override
    public void onCanceled() {
    }

    /**
     * Stores the password first so that the re-run of confirm passes the password check and goes
     * on to save.
     */
    @Override
    public void onPasswordEntered(String pass) {
        this.password = pass;
        confirm();
    }
}
