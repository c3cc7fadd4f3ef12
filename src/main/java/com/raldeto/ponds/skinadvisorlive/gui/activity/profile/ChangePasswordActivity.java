/*
 * Lets the user change their password from a form with old, new and confirm fields, and also
 * offers a way into password recovery. On save, the old and new fields must be non-empty and the
 * new and confirm values must pass Utils.validatePassword. Then two requests run in a chain: a
 * login with the stored email and the old password, and, only if that login succeeds, the
 * change-password request. While they run, a progress view takes the place of the save button. The
 * screen closes with RESULT_OK after the success dialog is dismissed, or when the recovery screen
 * returns RESULT_OK.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.LoginTO;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

public class ChangePasswordActivity extends BaseToolbarActivity implements View.OnClickListener {


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_pass;
    }

    @Override
    @Nullable
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.change_pass);
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        // The save button is handled by this activity's onClick; the recovery button gets its own
        // listener below.
        findViewById(R.id.chpass_btSave).setOnClickListener(this);
        findViewById(R.id.chpass_btForgotPass).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                // The flag makes LoginActivity open for password recovery only; its result comes
                // back through onActivityResult.
                Intent i=new Intent(ctx,LoginActivity.class);
                i.putExtra("onlyRecoverPass", true);
                startActivityForResult(i,1);
            }
        });
    }

    @Override
    public void onClick(View view) {
        String oldPass = ((EditText)findViewById(R.id.chpass_edOldPass)).getText().toString();
        String newPass = ((EditText)findViewById(R.id.chpass_edNewPass)).getText().toString();
        String confPass = ((EditText)findViewById(R.id.chpass_edConfirmPass)).getText().toString();

        // Only the old and new fields are checked for emptiness here; the confirm value is handed
        // to Utils.validatePassword together with the new one.
        if(oldPass.length()==0||newPass.length()==0){
            AlertFactory.showMessage(ctx, R.string.oops, R.string.complete_all_fields);
        }else{
            // getEmail and getId are called on this value later, so a stored auth user is required
            // once validation passes.
            final User auth = Prefs.getAuth();

            if(Utils.validatePassword(ctx, newPass, confPass)){

                // The save button is hidden so a second request cannot be started; every success
                // and error callback below puts it back.
                findViewById(R.id.chpass_pbSaving).setVisibility(View.VISIBLE);
                findViewById(R.id.chpass_btSave).setVisibility(View.GONE);

                JSONService service = new JSONService(JSONUtils.getInstance());
                // Logging in with the old password first checks it before any change is sent; the
                // facebook token is null and the flag is false here.
                service.login(auth.getEmail(), oldPass, null, false, new JSONService.DataListener<LoginTO>() {
                    @Override
                    public void onResponse(LoginTO data) {
                        JSONService service = new JSONService(JSONUtils.getInstance());
                        service.changePassword(auth.getId(), oldPass, newPass, confPass, new JSONService.DataListener<Boolean>() {
                            @Override
                            public void onResponse(Boolean data) {
                                findViewById(R.id.chpass_pbSaving).setVisibility(View.GONE);
                                findViewById(R.id.chpass_btSave).setVisibility(View.VISIBLE);
                                showPassChanged();
                                setResult(RESULT_OK);
                            }

                            @Override
                            public void onError(int code, String message) {
                                // A message containing "Forbidden" is shown as an invalid old
                                // password, any other non-empty server text is shown as it is, and
                                // a null or empty message counts as a connection error.
                                if(message != null && message.contains("Forbidden")) {
                                    AlertFactory.showMessage(ctx, R.string.oops, R.string.old_pass_invalid);
                                }
                                else if(message != null && !message.isEmpty())
                                    AlertFactory.showMessage(ctx, StringsManager.getAsString(R.string.oops), message);
                                else
                                    AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                                findViewById(R.id.chpass_pbSaving).setVisibility(View.GONE);
                                findViewById(R.id.chpass_btSave).setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Code 0 is treated as a connection failure, and any other code as a
                        // rejected old password.
                        if(code!=0) {
                            AlertFactory.showMessage(ctx, R.string.oops, R.string.old_pass_invalid);
                        }
                        else {
                            AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                        }
                        findViewById(R.id.chpass_pbSaving).setVisibility(View.GONE);
                        findViewById(R.id.chpass_btSave).setVisibility(View.VISIBLE);
                    }
                });
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK returned here, such as one from the
        // recovery screen, closes this screen with RESULT_OK too.
        if(resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The activity finishes only through the dialog's dismiss listener, so the user sees the
     * confirmation first.
     */
    public void showPassChanged(){
        AlertDialog alert = AlertFactory.showMessage(ctx, R.string.password_changed, R.string.password_changed_mens);
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
    }

}
