/*
 * Shows the signed-in user's skin impact index. loadSII reads the value off the main thread, then
 * showSII on the UI thread shows either a no-data state or a filled state; the filled state
 * animates the number and the progress bar and may start an onboarding overlay. loadSII runs on
 * every resume unless the theme has changed, in which case the activity restarts itself. It also
 * runs when a matching sync broadcast arrives while the screen is resumed. The sii field is shared
 * by the worker thread, the UI thread and the click listener.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.sii;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.Nullable;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogPopupMessage;
import com.raldeto.ponds.skinadvisorlive.gui.manager.OverlayHelpManager;
import com.raldeto.ponds.skinadvisorlive.gui.views.AnimatedTextView;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncAdapter;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SkinIndexActivity extends BaseToolbarActivity {

    private BroadcastReceiver receiver;
    /**
     * Null until a value has been loaded, and also when DataManager returns none; it is written on
     * the background thread in loadSII and read on the UI thread.
     */
    private Integer sii;
    /**
     * Limits the collecting-data popup to once per activity instance, even though showSII runs on
     * every resume and every matching broadcast.
     */
    private boolean overlayShowed = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sii_home;
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Override
    protected boolean hasNavigationBar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getInstance().getStringIgnoreHtml(R.string.skin_impact_index_caps);
    }


    @Override
    public void preCreate() {
        super.preCreate();

        // finish() only marks the activity to close, so the transition setup below still runs.
        if (Prefs.getAuth() == null) {
            Log.e("SkinIndexActivity", "User not logged in. Closing activity.");
            finish();
        }

        // Slide and window enter transitions need Lollipop or later; excluding the navigation bar
        // background keeps it from sliding in with the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //slide
            Slide transition = new Slide(Gravity.END);
            transition.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setEnterTransition(transition);
        }
    }


    @Override
    public void afterCreate() {
        super.afterCreate();

        configureBottomBar("sii");

        //assume no data
        findViewById(R.id.sii_layContent).setVisibility(View.GONE);

        // Receives the DATA_SYNCED action registered in onResume; only intents whose "type" extra
        // is GEOLOCATION_DATA trigger a reload, and all others are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("type")) {
                    String type = intent.getStringExtra("type");
                    if (type.equals("GEOLOCATION_DATA")) {
                        loadSII();
                    }
                }
            }
        };

        // With a value, opens the detail screen and passes on the showOnboarding extra this screen
        // was started with; without one, shows the collecting-data popup instead.
        OnOneOffClickListener onClickListener = new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                if (sii != null) {
                    Intent intent = new Intent(ctx, SkinIndexDetailActivity.class);
                    intent.putExtra("showOnboarding", getIntent().getBooleanExtra("showOnboarding", false));
                    startActivity(intent);
                } else {
                    DialogPopupMessage.show(ctx, StringsManager.getAsString(R.string.collecting_data2));
                }
            }
        };

        View btDetail = findViewById(R.id.sii_btDetail);
        btDetail.setOnClickListener(onClickListener);

        findViewById(R.id.sii_txSii).setOnClickListener(onClickListener);
    }


    /**
     * Carica il SII, lo mostra, lanciando il calcolo in background. Eventualmente mostra l'overlay
     */
    public void loadSII() {

        // The index is read on a plain worker thread so the UI thread isn't blocked. The content
        // layout becomes visible only after that read. SyncAdapter.calculateSII then runs on the
        // same thread, and this method does not read the value again after it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                sii = DataManager.getInstance(ctx).getSkinImpactIndex();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.sii_layContent).setVisibility(View.VISIBLE);
                        showSII();
                    }
                });

                //ricalcola il sii, se serve
                SyncAdapter.calculateSII();
            }
        }).start();
    }

    private void showSII() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.sii_pb);
        final TextView txStatus = (TextView) findViewById(R.id.sii_txStatus);
        View txNodata = findViewById(R.id.sii_txNoData);
        TextView txLastUpdate = (TextView) findViewById(R.id.sii_txLastUpdate);

        // No-data state: the bar gets the base gradient at 1000, the same value startAnimation
        // sets as secondary progress, and the status text keeps its space while invisible.
        if (sii == null) {

            progressBar.setProgressDrawable(UiUtils.getDrawable(ctx, R.drawable.progress_gradient_base));

            progressBar.setProgress(1000);

            txStatus.setVisibility(View.INVISIBLE);
            txNodata.setVisibility(View.VISIBLE);

            txLastUpdate.setVisibility(View.GONE);

            // The popup appears only while no sync is active and only the first time for this
            // instance.
            if (!overlayShowed && !SyncUtils.getInstance(ctx).isSyncActive()) {
                overlayShowed = true;
                DialogPopupMessage.show(ctx, StringsManager.getAsString(R.string.collecting_data2));
            }
        } else {
            // The gradient is resolved from a theme attribute, so it follows the theme that
            // onResume compares against.
            progressBar.setProgressDrawable(UiUtils.getDrawable(ctx, Utils.getAttributeValue(ctx, R.attr.bgProgressGradient)));

            // Resetting to 0 makes the animation start from empty each time a value is shown.
            progressBar.setProgress(0);

            txStatus.setVisibility(View.VISIBLE);
            txNodata.setVisibility(View.GONE);
            txLastUpdate.setVisibility(View.VISIBLE);


            // The pattern gives day, short month and 24-hour time in the default locale, taken
            // from the current device clock when the screen is shown.
            SimpleDateFormat df = new SimpleDateFormat("d MMM HH:mm");
            txLastUpdate.setText(StringsManager.getString(R.string.last_update, df.format(new Date())));

            String range = DataManager.getInstance(ctx).getSkinIndexRiskRangeText(sii);
            txStatus.setText(range);

            startAnimation();
            showOnboarding();
        }

        //tengo traccia del fatto che abbiamo visto la SII screen
        AnalyticsManager.registerEventSkinImpactIndexDisplayed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is created in afterCreate; registering here and unregistering in onPause
        // means broadcasts trigger reloads only while the screen is resumed.
        if (receiver != null) {
            registerReceiver(receiver, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));
        }

        // When the theme differs, the activity restarts itself with a fade, and this finishing
        // instance skips loadSII.
        if (currentThemeId != null && currentThemeId != DataManager.getInstance(ctx).getTheme()) {
            //dobbiamo riesumare l'activity
            Intent intent = new Intent(ctx, SkinIndexActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            loadSII();
        }
    }

    @Override
    protected void onPause() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onPause();
    }

    private void startAnimation() {

        if (this.sii != null) {
            // The final local captures the value at scheduling time, so the delayed runnable is
            // not affected if the field changes before it runs.
            final int sii = this.sii;
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.sii_pb);
            progressBar.setSecondaryProgress(1000);

            final TextView txSii = (TextView) findViewById(R.id.sii_txSii);

            // The text counter and the bar both start after a 200 ms delay and both run for 1500
            // ms.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {

                    AnimatedTextView.animateTextView(txSii, sii, 1500);

                    // Progress goes to ten times the index; for example, an index of 63 animates
                    // from 0 to 630 and slows toward the end.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, sii * 10);
                    animation.setDuration(1500); // 1.5 seconds
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                }
            }, 200);
        }
    }

    /**
     * se necessario, lancia l'onboarding overlay
     */
    private void showOnboarding() {

        //showing overlay
        if (!Prefs.hasOnboardingStepBeenShown("OnboardingSII") || getIntent().getBooleanExtra("showOnboarding", false)) {
            // The overlay opens when the OnboardingSII step is not yet recorded or the intent
            // requests it. Its 1700 ms delay equals the 200 ms delay plus the 1500 ms animation in
            // startAnimation, so it opens as the animation ends.
            final View txTitle = findViewById(R.id.appbar_txTitle);

            txTitle.postDelayed(new Runnable() {
                @Override
                public void run() {

                    OverlayHelpManager overlay = new OverlayHelpManager(SkinIndexActivity.this);
                    overlay.setDismissOnTouch(false);
                    overlay.setCustomAlpha(0.5f);
                    overlay.setAutoHide(false);
                    overlay.setNextBtnText(StringsManager.getAsString(R.string.next));
                    // onFlowStep returns false for every step. On completion, the flow clicks the
                    // detail button, which goes through the shared listener; sii was non-null when
                    // this overlay was scheduled.
                    overlay.setFlowListener(new OverlayHelpManager.FlowListener() {

                        @Override
                        public boolean onFlowStep(View highlightedView) {
                            return false;
                        }

                        @Override
                        public void onFlowCompleted() {
                            findViewById(R.id.sii_btDetail).performClick();
                        }
                    });

                    overlay.showOverlay(txTitle, StringsManager.getInstance().getStringIgnoreHtml(R.string.help_sii_home), R.color.dark_jungle_green, false);
                }
            }, 1700);
        }
    }
}
