/*
 * Asks for the user's password in a dialog that cannot be cancelled, and reports the result
 * through OnPasswordEnteredListener. show() inflates dialog_get_pass and wires up three buttons.
 * Forgot-password opens LoginActivity with onlyRecoverPass and leaves the dialog open. The
 * negative button dismisses the dialog and then calls onCanceled. The positive button passes the
 * typed text to onPasswordEntered and then dismisses.
 */
package com.raldeto.ponds.skinadvisorlive.gui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.LoginActivity;

public class DialogEnterPassword {

    private Activity ctx;
    private AlertDialog dialog;
    /**
     * This listener is called without a null check, so the constructor must be given a non-null
     * listener.
     */
    private DialogEnterPassword.OnPasswordEnteredListener onPasswordEnteredListener;

    public DialogEnterPassword(Activity ctx, OnPasswordEnteredListener onPasswordEnteredListener) {
        this.ctx = ctx;
        this.onPasswordEnteredListener = onPasswordEnteredListener;
    }

    public void show() {

        final View root = ctx.getLayoutInflater().inflate(R.layout.dialog_get_pass, new FrameLayout(ctx), false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(root);
        // Back and outside taps cannot close the dialog, so the outcome only reaches the listener
        // through the two action buttons.
        builder.setCancelable(false);
        dialog = builder.create();

        root.findViewById(R.id.dial_btForgotPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, LoginActivity.class);
                i.putExtra("onlyRecoverPass", true);
                ctx.startActivity(i);
            }
        });

        root.findViewById(R.id.dial_btNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onPasswordEnteredListener.onCanceled();
            }
        });

        root.findViewById(R.id.dial_btPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is clicked and passed on as-is, so it may be
                // empty.
                String edPass = ((EditText) root.findViewById(R.id.dial_edPass)).getText().toString();

                onPasswordEnteredListener.onPasswordEntered(edPass);
                dialog.dismiss();
            }
        });


        dialog.show();


    }


    public interface OnPasswordEnteredListener {
        void onPasswordEntered(String pass);

        void onCanceled();
    }
}
