/*
 * Builds and shows the app's own alert dialogs from the dialog_base layout, plus a progress dialog
 * and a toast helper. The overloads that take resource ids turn them into strings through
 * StringsManager and pass them on, step by step, to the String-based showConfirmDialog. That
 * method fills in the title and message, wires up the buttons and shows the dialog. A button whose
 * label ends up null is hidden along with its parent container. When the window token is invalid,
 * the BadTokenException is caught and null is returned instead of a dialog.
 */
package com.raldeto.ponds.skinadvisorlive.gui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;

public class AlertFactory {

    /**
     * Shows a one-button message with the oops title. The negative id is 0, so it becomes a null
     * label and that button is hidden. Returns null if the dialog could not be shown.
     */
    public static AlertDialog showMessage(final Activity ctx, final int message) {
        AlertDialog dialog = null;
        try {
            dialog = showConfirmDialog(ctx, R.string.oops, message, R.string.ok, 0, null, null);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    public static AlertDialog showMessage(final Activity ctx, final int title, final int message) {
        AlertDialog dialog = null;
        try {
            dialog = showConfirmDialog(ctx, title, message, R.string.ok, 0, null, null);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * A yes/no confirmation with no cancel listener, so dismissing it with back or an outside tap
     * calls nothing.
     */
    public static void showConfirmDialog(Activity ctx, int title, int message, View.OnClickListener onClickListener) {
        showConfirmDialog(ctx, title, message, R.string.yes, R.string.no, onClickListener, null);
    }

    /**
     * Each button label is looked up with its localized id and a paired _eng id.
     */
    public static void showConfirmDialog(Activity ctx, String title, String message, View.OnClickListener onClickListener) {
        showConfirmDialog(ctx, title, message, StringsManager.getAsStringDefault(R.string.yes, R.string.yes_eng), StringsManager.getAsStringDefault(R.string.no, R.string.no_eng), onClickListener, null);
    }

    /**
     * The negative label is null, so only the single OK button is shown.
     */
    public static void showMessage(Activity ctx, String title, String message) {
        showConfirmDialog(ctx, title, message, StringsManager.getAsStringDefault(R.string.ok, R.string.ok_eng), null, null, null);
    }

    public static void showConfirmDialog(Activity ctx, int title, int message, View.OnClickListener onClickListener, View.OnClickListener onCancelListener) {
        showConfirmDialog(ctx, title, message, R.string.yes, R.string.no, onClickListener, onCancelListener);
    }

    public static AlertDialog showConfirmDialog(Activity ctx, int title, int message, int positiveButton, int negativeButton, View.OnClickListener onClickListener, View.OnClickListener onCancelListener) {
        return showConfirmDialog(ctx, StringsManager.getAsString(title), StringsManager.getAsString(message), positiveButton, negativeButton, onClickListener,
                onCancelListener);
    }

    public static AlertDialog showConfirmDialog(Activity ctx, String title, String message, int positiveButton, int negativeButton, View.OnClickListener onClickListener, View.OnClickListener onCancelListener) {
        // A zero resource id means "no button". For example, showMessage passes 0 as
        // negativeButton, which becomes null here, and the negative button's parent is then
        // hidden.
        return showConfirmDialog(ctx, title, message, positiveButton != 0 ? StringsManager.getAsString(positiveButton) : null, negativeButton != 0 ? StringsManager.getAsString(negativeButton) : null, onClickListener, onCancelListener);

    }

    /**
     * This is where every overload ends up. The positive button dismisses the dialog and then runs
     * onClickListener. The negative button dismisses it and then runs onCancelListener. Returns
     * the shown dialog, or null on BadTokenException.
     */
    public static AlertDialog showConfirmDialog(Activity ctx, String title, String message, String positiveButton, String negativeButton, View.OnClickListener onClickListener, final View.OnClickListener onCancelListener) {
        AlertDialog dialog = null;
        try {
            // The view is inflated against a throwaway FrameLayout with attachToRoot false. This
            // resolves the root's layout params from the XML without attaching the view, and the
            // builder then takes the view as its content.
            View root = ctx.getLayoutInflater().inflate(R.layout.dialog_base, new FrameLayout(ctx), false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setView(root);

            ((TextView) root.findViewById(R.id.dial_txTitle)).setText(title);
            ((TextView) root.findViewById(R.id.dial_txMessage)).setText(message);

            TextView btPositive = (TextView) root.findViewById(R.id.dial_btPositive);
            final TextView btNegative = (TextView) root.findViewById(R.id.dial_btNegative);

            dialog = builder.create();
            // The listeners need a final copy of the dialog, because dialog itself is reassigned
            // in the catch block and so is not effectively final.
            final AlertDialog dialogRef = dialog;
            // With a null label, the button's parent is hidden, not just the button, so the layout
            // collapses around the button that remains.
            if (positiveButton != null) {
                btPositive.setText(positiveButton);
                btPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the callback runs. Any dismiss failure is
                        // logged and swallowed, so the caller's listener still runs.
                        try {
                            dialogRef.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (onClickListener != null) onClickListener.onClick(view);
                    }
                });
            } else {
                ((View) btPositive.getParent()).setVisibility(View.GONE);
            }
            if (negativeButton != null) {
                btNegative.setText(negativeButton);
                btNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            dialogRef.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (onCancelListener != null)
                            onCancelListener.onClick(view);

                    }
                });
            } else {
                ((View) btNegative.getParent()).setVisibility(View.GONE);
            }

            // A cancel by back or outside tap goes to the same onCancelListener, with btNegative
            // as the view. Callers therefore see the same event as a tap on the negative button,
            // even when that button is hidden.
            if (onCancelListener != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onCancelListener.onClick(btNegative);
                    }
                });
            }

            // show() is where BadTokenException can be thrown if the activity's window is no
            // longer valid.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }


    /**
     * Custom progress dialog
     */
    public static AlertDialog progressDialog(Activity ctx, int text, boolean cancelable) {

        // The progress dialog is shown at once and returned, and the caller must dismiss it.
        // Passing -1 as text hides the status line. cancelable decides whether back can close it.
        View layout = ctx.getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(ctx), false);

        final TextView txStatus = (TextView) layout.findViewById(R.id.dprog_tx);

        if (text != -1) {
            txStatus.setText(StringsManager.getString(text));
        } else {
            txStatus.setVisibility(View.GONE);
        }


        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setView(layout)
                .setCancelable(cancelable)
                .create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * The toast is posted to a Handler on the main looper, so this can be called from any thread.
     * It uses the application instance as its context, so no Activity is needed.
     */
    public static void showToast(String mens) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MSAApplication.getInstance(),mens,Toast.LENGTH_SHORT).show();
            }
        });
    }
}
