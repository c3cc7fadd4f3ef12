/*
 * Lets the user crop and rotate the picture whose Uri arrives under URI_PARAM, then stores it as
 * their profile picture. On save, the crop view writes a JPEG and the cropped picture replaces the
 * crop view. What happens next depends on the stored auth user. With none, the file only goes to
 * local storage. With one, the user re-authenticates by Facebook token or by a password dialog.
 * The login response gives an encrypt key, the file is uploaded on a background thread with that
 * key, and the returned URL is saved on the user account on the server and then locally. Every
 * path ends either by posting PICTURE_TAKED and finishing with RESULT_OK, or by hiding the
 * progress view and showing the save button again.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.FileUtils;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.LoginTO;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogEnterPassword;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class EditProfilePictureActivity extends BaseToolbarActivity implements View.OnClickListener{


    /**
     * This is the intent extra key for the Uri of the picture to crop; callers must put a Uri
     * under it.
     */
    public static final String URI_PARAM = "uri";
    private UCropView uCropView;
    private ImageView finalPicView;
    private View pbSaving;
    /**
     * It is created with the activity, so the same instance gets the Facebook callback in
     * loginWithFacebook and the forwarded results in onActivityResult.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_profile_pic;
    }

    @Override
    @Nullable
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.profile_pic_activity_title);
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        uCropView = (UCropView)findViewById(R.id.ppic_cropImageView);
        GestureCropImageView cropImageView = uCropView.getCropImageView();
        // The crop frame is held at a width-to-height ratio of 1.77, with pinch scaling and
        // rotation allowed and the loaded bitmap size capped at 1000.
        cropImageView.setTargetAspectRatio(1.77f);
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(true);
        cropImageView.setMaxBitmapSize(1000);

        finalPicView = (ImageView) findViewById(R.id.ppic_imView);
        pbSaving = findViewById(R.id.ppic_pbSaving);

        findViewById(R.id.ppic_btSave).setOnClickListener(this);
        findViewById(R.id.ppic_btRotateLeft).setOnClickListener(this);
        findViewById(R.id.ppic_btRotateRight).setOnClickListener(this);

        Uri path = (Uri)getIntent().getParcelableExtra(URI_PARAM);
        if(path!=null) {
            try {
                // The crop output goes to the temp file from ImageUtils, and the save and rotate
                // layouts are only made visible once the image has loaded without an exception.
                cropImageView.setImageUri(path, ImageUtils.getInstance().getTempImagefile("profile-temp.jpg"));
                findViewById(R.id.ppic_layButtons).setVisibility(View.VISIBLE);
                findViewById(R.id.ppic_layRotate).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ProfilePic", "Path invalid");
            }
        }else{
            Log.e("ProfilePic", "No path provided");
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ppic_btRotateLeft:
                rotateImage(-90);
                break;
            case R.id.ppic_btRotateRight:
                rotateImage(90);
                break;
            case R.id.ppic_btSave:
                // Save and rotate are hidden and the progress view is shown before the
                // asynchronous crop, so a second save cannot start; the onError helper below
                // restores them.
                view.setVisibility(View.INVISIBLE);
                findViewById(R.id.ppic_layRotate).setVisibility(View.INVISIBLE);
                pbSaving.setVisibility(View.VISIBLE);


                File dir = new File(ctx.getFilesDir(), "img");
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                // The crop is written as JPEG at quality 75, and the result arrives in one of the
                // two callbacks below.
                uCropView.getCropImageView().cropAndSaveImage(Bitmap.CompressFormat.JPEG, 75, new BitmapCropCallback() {

                    @Override
                    public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
                        // The output file is checked at the returned Uri's path before it is shown
                        // and uploaded; a missing file takes the same path as a crop failure.
                        final File file = new File(resultUri.getPath());
                        if(file.exists()){
                            uCropView.setVisibility(View.GONE);
                            finalPicView.setVisibility(View.VISIBLE);
                            finalPicView.setImageURI(resultUri);
                            uploadProfilePicture(file);
                        }else{
                            onError();
                        }
                    }

                    // This is a local helper shared by both failure paths, not a library callback;
                    // it restores the crop view and its controls and asks the user to retry.
                    public void onError(){
                        pbSaving.setVisibility(View.GONE);
                        uCropView.setVisibility(View.VISIBLE);
                        findViewById(R.id.ppic_layRotate).setVisibility(View.VISIBLE);
                        findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
                        AlertFactory.showMessage(ctx, R.string.error_saving_data_retry);
                    }

                    @Override
                    public void onCropFailure(@NonNull Throwable t) {
                        t.printStackTrace();
                        onError();
                    }
                });
                break;
        }
    }

    // Rotates by the given step, first snapping the current angle back to a multiple of it
    private void rotateImage(int degree){
        GestureCropImageView cropImageView = uCropView.getCropImageView();

        // Java's remainder keeps the sign of the angle, so there are four cases. At 30° a +90 step
        // turns by 60 to reach 90°, and a -90 step turns by -30 to reach 0°. At -30° a +90 step
        // turns by 30 to reach 0°, and a -90 step turns by -60 to reach -90°. At 180° the
        // remainder is 0, so the full step is applied.
        float currentAngle = cropImageView.getCurrentAngle();
        float extra = Math.round(currentAngle) % Math.abs(degree);
        if(extra!=0){
            if(extra>0){
                if(degree>0){
                    cropImageView.postRotate(Math.abs(degree)-extra);
                }else{
                    cropImageView.postRotate(-extra);
                }
            }else{
                if(degree>0){
                    cropImageView.postRotate(-extra);
                }else{
                    cropImageView.postRotate(-Math.abs(degree)-extra);
                }
            }
        }else{
            cropImageView.postRotate(degree);
        }
    }

    /**
     * A login type of "facebook" re-authenticates through Facebook and any other type asks for the
     * password; with no stored auth user, nothing is uploaded and only the local picture is
     * updated.
     */
    private void uploadProfilePicture(final File fileToUpload) {
        final User auth = Prefs.getAuth();
        if(auth!=null) {
            switch (auth.getLoginType()) {
                case "facebook":
                    loginWithFacebook(fileToUpload, auth);
                    break;
                default:
                    loginWithPass(fileToUpload, auth);
            }
        }else{
            updateLocalPic(fileToUpload);
        }
    }

    private void loginWithFacebook(final File fileToUpload, final User auth) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A current, unexpired token is reused. Otherwise a login flow is started, and its result
        // reaches the callback below through onActivityResult and callbackManager.
        if(accessToken!=null && !accessToken.isExpired()){
            login(null, accessToken.getToken(), auth, fileToUpload);
        }
        else {
            LoginManager manager = LoginManager.getInstance();
            manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    login(null, loginResult.getAccessToken().getToken(), auth, fileToUpload);
                }

                @Override
                public void onCancel() {
                    // If the Facebook login is cancelled or fails, the save button comes back, but
                    // no message is shown.
                    pbSaving.setVisibility(View.GONE);
                    findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(FacebookException e) {
                    pbSaving.setVisibility(View.GONE);
                    findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
                }
            });
            // This asks only for the email and public_profile read permissions.
            manager.logInWithReadPermissions(ctx, Arrays.asList("email", "public_profile"));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded, and callbackManager picks out the Facebook login
        // results.
        if(callbackManager!=null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loginWithPass(final File fileToUpload, final User auth) {
        DialogEnterPassword dialog = new DialogEnterPassword(ctx, new DialogEnterPassword.OnPasswordEnteredListener() {
            @Override
            public void onPasswordEntered(String pass) {
                login(pass, null, auth, fileToUpload);
            }

            @Override
            public void onCanceled() {
                pbSaving.setVisibility(View.GONE);
                findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
            }
        });
        dialog.show();
    }




    /**
     * Callers here pass either the password or the Facebook token, with the other left null. That
     * null is what lets onError choose between a wrong-password message and a Facebook error for a
     * non-zero code, while code 0 is reported as a connection failure.
     */
    private void login(final String passIntroducida, final String facebookToken, final User auth, final File fileToUpload) {
        JSONService service = JSONService.getDefaultInstance();
        service.login(auth.getEmail(), passIntroducida, facebookToken, false, new JSONService.DataListener<LoginTO>() {
            @Override
            public void onResponse(LoginTO data) {

                // The encrypt key from the fresh login is what the upload needs, which is why a
                // login has to come before every upload.
                String encryptKey = data.userAccount.getEncryptKey();

                finishUpload(encryptKey, fileToUpload, passIntroducida, facebookToken);
            }

            @Override
            public void onError(int code, String message) {
                pbSaving.setVisibility(View.GONE);
                findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
                if(code!=0) {
                    if(passIntroducida!=null)
                        AlertFactory.showMessage(ctx, R.string.oops, R.string.password_incorrect);
                    else
                        AlertFactory.showMessage(ctx, R.string.oops, R.string.facebook_login_error);
                }
                else
                    AlertFactory.showMessage(ctx, R.string.oops,  R.string.error_connection);
            }
        });
    }

    private void finishUpload(final String encryptKey, final File fileToUpload, final String userPassword, final String facebookAccessToken) {
        // uploadImageSync blocks, so it runs on a new thread; its result is handled on the UI
        // thread through runOnUiThread.
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils fu = FileUtils.getInstance();
                final String url = fu.uploadImageSync(fileToUpload, "avatar", encryptKey);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null URL means the upload failed and leads to the generic retry error.
                        if(url!=null) {

                            final DataManager dm = DataManager.getInstance(ctx);
                            final UserAccount userAccount = dm.getUserInfo().getUserAccount();
                            userAccount.setAvatar(url);

                            // The credential used for the login goes onto the account sent to the
                            // server: the password for password logins, or the Facebook token,
                            // with the other left null.
                            userAccount.setPassword(userPassword);
                            userAccount.setFacebookAccessToken(facebookAccessToken);

                            JSONService service = JSONService.getDefaultInstance();
                            service.saveUser(userAccount, new JSONService.DataListener<UserAccount>() {
                                @Override
                                public void onResponse(UserAccount data) {
                                    // The avatar URL is saved locally only after the server
                                    // accepts the account, and then the file is copied into the
                                    // local profile picture.
                                    dm.getUserInfo().setAvatar(url);
                                    dm.saveUserInfo();
                                    updateLocalPic(fileToUpload);
                                }

                                @Override
                                public void onError(int code, String message) {
                                    // A non-zero code is reported as an incorrect password; code 0
                                    // falls back to the generic retry error.
                                    if(code!=0) {
                                        pbSaving.setVisibility(View.GONE);
                                        findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
                                        AlertFactory.showMessage(ctx, R.string.password_incorrect);
                                    }else{
                                        errorSaving();
                                    }
                                }
                            });
                        }else{
                            errorSaving();
                        }
                    }
                });
            }
        });
        uploadThread.start();
    }

    /**
     * This restores only the save button and the progress view before asking the user to retry.
     */
    public void errorSaving(){
        pbSaving.setVisibility(View.GONE);
        findViewById(R.id.ppic_btSave).setVisibility(View.VISIBLE);
        AlertFactory.showMessage(ctx, R.string.error_saving_data_retry);
    }



    /**
     * The ImageUtils update runs on the calling thread, while the event, the result and finish
     * always run on the UI thread.
     */
    public void updateLocalPic(File fileToUpload) {
        ImageUtils.getInstance().updateProfilePic(fileToUpload);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(SimpleEventType.PICTURE_TAKED);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
