/*
 * Shows six notification and feedback switches taken from the settings saved in Prefs. Every
 * change is logged to analytics, saved back to Prefs and sent to the server through JSONService.
 * When the screen is created, and again whenever it gets an activity result, it checks whether the
 * phone allows notifications for the app. If not, a non-cancelable dialog offers the app's system
 * details screen or leaves the screen. Switching an option off also asks for confirmation, and
 * cancelling turns the switch back on.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Settings;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

public class SettingsActivity extends BaseToolbarActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Loaded once in afterCreate. onCheckedChanged changes this instance in place before saving
     * it.
     */
    private Settings settings;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.settings);
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        settings = Prefs.getSettings();
        loadSettings();
        checkNotificationsInPhone();
    }

    /**
     * Asks NotificationManagerCompat whether the phone allows notifications for this app. "Enable"
     * opens the app's system details screen with request code 1, and onActivityResult runs this
     * check again when the user returns. "Cancel" leaves the screen through onBackPressed. If the
     * settings screen cannot be started, the exception is printed and the dialog action does
     * nothing more.
     */
    private void checkNotificationsInPhone() {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        if (!areNotificationsEnabled) {
            android.support.v7.app.AlertDialog alertDialog = AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.notifs_disabled_in_phone, R.string.enable, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            alertDialog.setCancelable(false);
        }
    }

    /**
     * Runs for any request code, so the notification check repeats after returning from any
     * started activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        checkNotificationsInPhone();
    }

    /**
     * The id array and the value array are index-aligned, so element i of options belongs to view
     * i. Each switch is given its value before the listener is attached, so loading does not
     * trigger saving or analytics.
     */
    private void loadSettings() {
        int[] resComps = {R.id.stts_cbCompletionFeedback, R.id.stts_cbDiscoverMore, R.id.stts_cbSIIAlert, R.id.stts_cbSkinProgramAlerts, R.id.stts_cbSkinAnalysisAlerts, R.id.stts_cbLifeAlerts};
        boolean[] options = {settings.isCompletionFeedback(), settings.isDiscoverMore(), settings.isSiiAlert(), settings.isSkinProgramAlerts(), settings.isSkinAnalysisAlerts(), settings.isLifeCardsAlerts()};
        for (int i = 0; i < resComps.length; i++) {
            CompoundButton cb = (CompoundButton) findViewById(resComps[i]);
            cb.setChecked(options[i]);
            cb.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public int getMenuItemCurrentSection() {
        return R.id.nav_btSettings;
    }

    /**
     * True while a turn-off confirmation is on screen, so only one can be open at a time. The
     * dialog's dismiss listener resets it.
     */
    private boolean dialogShowed = false;

    /**
     * The new value is saved at once, before the confirmation is answered. If the user cancels,
     * setChecked(true) calls this method again with true, which logs and saves the restored value.
     * Each call saves all settings locally and sends them to the server.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b == false && dialogShowed == false)
            showAlertPush(compoundButton);

        switch (compoundButton.getId()) {
            case R.id.stts_cbCompletionFeedback:
                AnalyticsManager.registerEventSettingsChanged("CompletionFeedback", b);
                settings.setCompletionFeedback(b);
                break;
            case R.id.stts_cbDiscoverMore:
                AnalyticsManager.registerEventSettingsChanged("DiscoverMore", b);
                settings.setDiscoverMore(b);
                break;
            case R.id.stts_cbLifeAlerts:
                AnalyticsManager.registerEventSettingsChanged("LifeCardsAlerts", b);
                settings.setLifeCardsAlerts(b);
                break;
            case R.id.stts_cbSIIAlert:
                AnalyticsManager.registerEventSettingsChanged("SkinIndexAlert", b);
                settings.setSiiAlert(b);
                break;
            case R.id.stts_cbSkinAnalysisAlerts:
                AnalyticsManager.registerEventSettingsChanged("SkinAnalysisAlert", b);
                settings.setSkinAnalysisAlerts(b);
                break;
            case R.id.stts_cbSkinProgramAlerts:
                AnalyticsManager.registerEventSettingsChanged("SkinProgramAlert", b);
                settings.setSkinProgramAlerts(b);
                break;
        }
        Prefs.saveSettings(settings);
        JSONService.getDefaultInstance().saveSettings();
    }

    /**
     * OK passes a null listener and keeps the switch off. Cancel runs a one-off listener that
     * switches it back on. Dismissing the dialog either way clears dialogShowed.
     */
    private void showAlertPush(CompoundButton compoundButton) {

        dialogShowed = true;
        AlertDialog dialog = AlertFactory.
                showConfirmDialog(ctx, R.string.turn_off_notif, R.string.alert_notif_off, R.string.ok, R.string.cancel, null, new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        compoundButton.setChecked(true);
                    }
                });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                dialogShowed = false;
            }
        });
    }

}
