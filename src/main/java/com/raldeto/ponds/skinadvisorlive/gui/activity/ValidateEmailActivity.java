package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.EditProfileActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

/**
 * Waits until the user has validated the account's email: asks the server whenever the screen
 * comes back and on Continue, sends the email again, or lets the user change the address. Once
 * validated it goes on like the screen that opened it would have.
 */
public class ValidateEmailActivity extends BaseToolbarActivity {
    private static final String EXTRA_EMAIL_SENT = "emailSent";

    private boolean checking = false;

    public static void open(Activity ctx) {
        open(ctx, false);
    }

    /**
     * Opens the screen in place of ctx, which is finished; a result ctx owed goes to this screen.
     * emailSent tells that a validation email has just been sent, otherwise one is sent now.
     */
    public static void open(Activity ctx, boolean emailSent) {
        Intent intent = new Intent(ctx, ValidateEmailActivity.class);
        intent.putExtra(EXTRA_EMAIL_SENT, emailSent);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        ctx.startActivity(intent);
        ctx.finish();
    }

    /**
     * Goes on once the email is validated: a screen started for a result returns RESULT_OK to its
     * caller, any other one opens the chat.
     */
    public static void onEmailValidated(Activity ctx) {
        if (ctx.getCallingActivity() != null) {
            ctx.setResult(Activity.RESULT_OK);
        } else {
            Intent intent = new Intent(ctx, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        }
        ctx.finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_validate_email;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return getString(R.string.gui_validate_email_title);
    }

    @Override
    public void preCreate() {
        super.preCreate();
        if (Prefs.getAuth() == null) {
            finish();
        }
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        ((TextView) findViewById(R.id.validate_txMessage)).setText(getString(R.string.gui_validate_email_message, Prefs.getAuth().getEmail()));

        findViewById(R.id.validate_btContinue).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                checkValidated(true);
                resetDelayed(v, 1000);
            }
        });
        findViewById(R.id.validate_btResend).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                resendEmail(true);
                resetDelayed(v, 3000);
            }
        });
        findViewById(R.id.validate_btChange).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                // The profile screen saves the new address, sends the email and opens this screen again
                Intent intent = new Intent(ctx, EditProfileActivity.class);
                intent.putExtra("edit", true);
                intent.putExtra("openEmailValidation", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });

        if (!getIntent().getBooleanExtra(EXTRA_EMAIL_SENT, false)) {
            resendEmail(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            checkValidated(false);
        }
    }

    private void checkValidated(final boolean userAsked) {
        if (checking) {
            return;
        }
        checking = true;
        final View progress = findViewById(R.id.validate_pb);
        progress.setVisibility(View.VISIBLE);
        new JSONService(JSONUtils.getInstance()).isEmailValidated(new JSONService.DataListener<Boolean>() {
            @Override
            public void onResponse(Boolean validated) {
                checking = false;
                progress.setVisibility(View.GONE);
                if (validated) {
                    User auth = Prefs.getAuth();
                    auth.setEmailValidated(true);
                    Prefs.saveUser(auth);
                    onEmailValidated(ValidateEmailActivity.this);
                } else if (userAsked) {
                    Toast.makeText(ctx, R.string.gui_validate_email_pending, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int code, String message) {
                checking = false;
                progress.setVisibility(View.GONE);
                if (userAsked) {
                    AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                }
            }
        });
    }

    private void resendEmail(final boolean userAsked) {
        new JSONService(JSONUtils.getInstance()).resendValidationEmail(new JSONService.DataListener<Boolean>() {
            @Override
            public void onResponse(Boolean data) {
                if (userAsked) {
                    Toast.makeText(ctx, R.string.gui_validate_email_sent, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (userAsked) {
                    AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                }
            }
        });
    }
}
