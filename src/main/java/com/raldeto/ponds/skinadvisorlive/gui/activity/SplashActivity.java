/*
 * Runs the launch screen, which plays logo animations and a looping background video, then decides
 * how the user gets into the app. Unless a culture is already saved in Prefs, it first fetches the
 * list of cultures from the server. Then it shows a terms label and either a fading-in start
 * button or, for a logged-in user, an automatic start after a delay, unless an update check or
 * relogin comes first. onStartClicked is the single gate that many callbacks re-enter (Google
 * connection, permission results, culture selection, sync broadcast, initialize response): it
 * handles a pending logout, local flow and text data, Google connection, permissions and master
 * sync before startApp. startApp checks email validation, opens a deep-linked content card or the
 * chat screen, and finishes. The cultures and languages lists, the currentCulture index, the
 * skipGoogleConnection flag and the sync receiver are the state these paths share.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.location.LocationServices;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.AppVersion;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.BaseContentDetailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.terms.TermsAndPolicyActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogRefreshLogin;
import com.raldeto.ponds.skinadvisorlive.services.LocationJob;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.SimpleAnimationListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elrilin.btbplibrary.BTBP;

/**
 * The Google client reports back to this activity through onConnected and onConnectionFailed, and
 * both lead back into onStartClicked or into an error dialog.
 */
public class SplashActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes for the permission prompts in checkPermissionsAndContinue;
     * onRequestPermissionsResult never reads the code, only the first grant result.
     */
    public static final int REQUEST_FINE_LOCATION = 2001;
    public static final int REQUEST_COARSE_LOCATION = 2002;
    public static final int REQUEST_SYNC_SETTINGS = 2003;
    public static final int REQUEST_CAMERA = 2004;
    public static final int REQUEST_VIDEO = 2005;
    /**
     * RC_SIGN_IN and REQUEST_FIT_CONNECTION come back through onActivityResult after the Google
     * sign-in screen or a connection resolution.
     */
    public static final int RC_SIGN_IN = 9001;
    public static final int REQUEST_FIT_CONNECTION = 9000;
    /**
     * Request codes for CultureSelectionActivity: a result for RC_START_CULTURE continues the
     * start flow, and a result for RC_TERMS_CULTURE reopens the terms.
     */
    public static final int RC_START_CULTURE = 1001;
    public static final int RC_TERMS_CULTURE = 1002;

    private Context context = null;
    /**
     * Built once in onCreate and not connected there; connect is called only after sign-in
     * succeeds or a connection failure is resolved.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Holds the dialog from googleApiError so a repeated error dismisses the one already showing
     * instead of stacking dialogs.
     */
    private android.support.v7.app.AlertDialog alertDialog;
    /**
     * Non-null only while waiting for the sync-finished broadcast; every unregister path sets it
     * back to null, so the receiver is unregistered at most once.
     */
    private BroadcastReceiver receiverSync = null;
    /**
     * Passed to DialogRefreshLogin and fed every activity result in onActivityResult, so the login
     * started from that dialog gets its result back.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Active cultures from the server, in server order; both lists stay null until getCultures
     * succeeds, and they are never filled when a saved culture skips the fetch.
     */
    private List<Culture> cultures = null;
    /**
     * Holds the first active culture seen for each language code, used to cycle the start label
     * through languages.
     */
    private List<Culture> languages = null;

    private ScalableVideoView alphaMovieView;
    private View imAmebaPlaceholder;
    /**
     * Index into languages of the label now on screen; showStartLabel advances and wraps it, and
     * onStartClicked uses it to preselect a culture.
     */
    private int currentCulture = 0;
    /**
     * Set by googleApiError for a logged-in user so onStartClicked can go on without a connected
     * Google client.
     */
    private boolean skipGoogleConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        // Tags crash reports with this device's identifier before anything else can fail.
        Crashlytics.log("Device: " + Utils.getUUID());
        alphaMovieView = (ScalableVideoView) findViewById(R.id.splash_videoPlayer);
        imAmebaPlaceholder = findViewById(R.id.splash_imAmebaPlaceholder);

         /* Animations */
        showAnim();

        Utils.configureCrashlyticsId();

        // A normal tap on the start button runs the whole start flow.
        findViewById(R.id.splash_btStart).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                onStartClicked();
            }
        });
        // A long press wipes the local chat flows, text data and saved culture. With no culture
        // saved, loadCulturesIfNeeded then fetches the cultures again.
        findViewById(R.id.splash_btStart).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                DBAdapter.dropChatFlows();
                DBAdapter.dropTextData();
                Prefs.saveCulture(null);

                Toast.makeText(ctx, "Data reseted", Toast.LENGTH_SHORT).show();

                // The button is hidden until the reload decides again whether to show it.
                view.setVisibility(View.GONE);
                loadCulturesIfNeeded();
                return true;
            }
        });

        // The sign-in options and the client must ask for the same fitness scope, so a signed-in
        // account can use the recording and history APIs.
        if (mGoogleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                    .requestEmail()
                    .requestId()
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(LocationServices.API)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                    .build();
        }

        context = this;

        // Starts either the culture fetch or the start-button logic, so the rest of the flow is
        // driven by callbacks from here on.
        loadCulturesIfNeeded();

        AnalyticsManager.registerAppOpened();

        // Another screen can relaunch this one with forcedLogout set, which only adds an
        // explanatory message; the normal flow still runs.
        boolean forcedLogout = getIntent().getBooleanExtra("forcedLogout", false);
        if (forcedLogout) {
            AlertFactory.showMessage(ctx, R.string.we_are_sorry, R.string.app_used_in_other_device);
        }
    }

    /**
     * Called from onResume each time the screen comes back, so the video restarts after every
     * return. The placeholder image is shown fully opaque while the video prepares.
     */
    private void prepareAndPlayAmeba() {
        try {
            imAmebaPlaceholder.setAlpha(1);
            alphaMovieView.setRawData(R.raw.ameba);
            alphaMovieView.setLooping(true);
            // Once prepared, the video starts and the placeholder fades out, waiting 400 ms and
            // then taking 600 ms; fillAfter keeps it transparent afterwards.
            alphaMovieView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    alphaMovieView.start();
                    Animation animation = new AlphaAnimation(1f, 0f);
                    animation.setStartOffset(400);
                    animation.setDuration(600);
                    animation.setFillAfter(true);
                    imAmebaPlaceholder.startAnimation(animation);

                }
            });
            // On a playback error the placeholder is shown again, and playback is retried only
            // while this activity is still the current one, so a splash that has gone away stops
            // retrying.
            alphaMovieView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    imAmebaPlaceholder.setAlpha(1);
                    if (currentActivity == SplashActivity.this) {
                        prepareAndPlayAmeba();
                    }
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            imAmebaPlaceholder.setAlpha(1);
            alphaMovieView.reset();
            imAmebaPlaceholder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentActivity == SplashActivity.this) {
                        prepareAndPlayAmeba();
                    }
                }
            }, 200);
        }
    }

    /**
     * The centre, top and bottom logos all start their animations in the same posted run, so they
     * begin together.
     */
    private void showAnim() {
        final View logoCenter = findViewById(R.id.splash_imLogoCenter);

        final Animation animCenter = AnimationUtils.loadAnimation(ctx, R.anim.splash_logo_center);
        final Animation animTop = AnimationUtils.loadAnimation(ctx, R.anim.splash_logo_top);
        final Animation animBottom = AnimationUtils.loadAnimation(ctx, R.anim.splash_logo_bottom);

        // Posting defers the start until the logo view has been laid out.
        logoCenter.post(new Runnable() {
            @Override
            public void run() {
                /* waits until logo settle in the center to show title and lower logos*/
                findViewById(R.id.splash_layTitle).setVisibility(View.VISIBLE);

                logoCenter.startAnimation(animCenter);
                findViewById(R.id.splash_imLogoTop).startAnimation(animTop);
                findViewById(R.id.splash_imLogoBottom).startAnimation(animBottom);
            }
        });
    }

    /**
     * A saved culture means the server list is not needed, so the terms and start logic run at
     * once. cultures and languages then stay null.
     */
    private void loadCulturesIfNeeded() {

        if (Prefs.getCulture() != null) {
            loadTermsLabel();
            showStartBtn();
        } else {
            getCultures();
        }
    }

    private void getCultures() {
        final View progressBar = findViewById(R.id.splash_progressBar);

        // The progress bar fades in and stays until a non-null response arrives; the error path
        // leaves it showing behind the retry dialog.
        progressBar.startAnimation(UiUtils.getAlphaAnimationIn());
        progressBar.setVisibility(View.VISIBLE);

        final JSONService jsonService = JSONService.getDefaultInstance();
        jsonService.getCultures(new JSONService.DataListener<List<Culture>>() {
            @Override
            public void onResponse(List<Culture> data) {
                if (data != null) {
                    progressBar.setVisibility(View.GONE);
                    cultures = new ArrayList<>();
                    languages = new ArrayList<>();
                    List<String> langCodes = new ArrayList<>();
                    // Inactive cultures are dropped. For languages, only the first culture per
                    // language code is kept: active cultures with codes A, B, A give cultures of
                    // size 3 and languages of size 2.
                    for (Culture culture : data) {
                        if (culture.isActive()) {
                            if (!langCodes.contains(culture.getLanguageCode())) {
                                languages.add(culture);
                                langCodes.add(culture.getLanguageCode());
                            }
                            cultures.add(culture);
                        }
                    }
                    loadTermsLabel();
                    showStartBtn();
                } else {
                    // A null list is handled like a network error, with the same retry dialog.
                    onError(0, "");
                }
            }

            @Override
            public void onError(int code, String message) {
                // English strings are used here because no culture has been chosen yet. Retry
                // repeats the fetch and cancel leaves the screen.
                AlertFactory.showConfirmDialog(ctx,
                        getString(R.string.oops_eng),
                        getString(R.string.connection_needed_eng),
                        getString(R.string.retry_eng),
                        getString(R.string.cancel_eng), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getCultures();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
            }
        });
    }

    /**
     * The label is first drawn in the link colour; a tap redraws it in the visited colour before
     * opening the terms.
     */
    private void loadTermsLabel() {
        final TextView txTerms = (TextView) findViewById(R.id.splash_txTerms);
        final String colorLink = getString(R.string.color_link);

        txTerms.setText(getTermsTitle(colorLink));
        txTerms.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                String colorLink = getString(R.string.color_link_visited);
                txTerms.setText(getTermsTitle(colorLink));
                openTerms();
            }
        });

        txTerms.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slide_from_bottom));
        txTerms.setVisibility(View.VISIBLE);
    }

    /**
     * The localized text is formatted with the link colour in both placeholders. If it comes back
     * empty, the English resource is formatted the same way and parsed as HTML.
     */
    private CharSequence getTermsTitle(String colorLink) {
        CharSequence termsTranslated = StringsManager.getString(R.string.mens_terms, colorLink, colorLink);
        if (termsTranslated.length() == 0) {
            termsTranslated = Html.fromHtml(getString(R.string.mens_terms_eng, colorLink, colorLink));
        }
        return termsTranslated;
    }

    /**
     * Terms need a culture. Without one, the user first picks a culture with no preselection (-1),
     * and onActivityResult calls openTerms again after RESULT_OK.
     */
    private void openTerms() {
        if (Prefs.getCulture() != null) {
            startActivity(new Intent(ctx, TermsAndPolicyActivity.class));
        } else {
            CultureSelectionActivity.open(ctx, cultures, -1, RC_TERMS_CULTURE);
        }
    }

    /**
     * With a logged-in user the button is not revealed here. A stored update-required value of
     * 1417 or more triggers a server version check, a relogin request opens the login dialog, and
     * otherwise the start flow runs by itself after 2500 ms.
     */
    private void showStartBtn() {
        final User auth = Prefs.getAuth();
        if (auth != null) {
            View btStart = findViewById(R.id.splash_btStart);

            if (auth.getUpdateRequired() >= 1417) {
                checkVersionAndNotifyUpdate();
            } else if (auth.isRequestRelogin()) {
                requestRelogin();
            } else {
                btStart.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onStartClicked();
                    }
                }, 2500);
            }
        } else {
            // Without a stored user, the button fades in and waits for a tap.
            animateStartButtonVisibility();
        }
    }

    private void animateStartButtonVisibility() {
        View btStart = findViewById(R.id.splash_btStart);
        // setFillBefore keeps the button at alpha 0 for the 2000 ms start offset, so although it
        // is VISIBLE at once it appears only after 2 s and takes 1 s to fade in.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setStartOffset(2000);
        alphaAnimation.setDuration(1000);
        btStart.startAnimation(alphaAnimation);
        btStart.setVisibility(View.VISIBLE);
        // Must follow setVisibility, because showStartLabel only runs while the button is VISIBLE.
        showStartLabel();
    }

    /**
     * The visibility check is also what ends the language cycle: once the button is hidden or
     * gone, the next recursive call does nothing.
     */
    private void showStartLabel() {
        if (findViewById(R.id.splash_btStart).getVisibility() == View.VISIBLE) {
            final TextView txStart = (TextView) findViewById(R.id.splash_txStart);

            // A saved culture shows its own start label once, with no cycling.
            Culture culture = Prefs.getCulture();
            if (culture != null) {
                txStart.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.reset_animation));
                txStart.setText(culture.getStartLabel());
            } else if (languages != null && languages.size() > 0) {
                // Wraps the index. With 3 languages it runs 0, 1, 2, and the increment to 3 is
                // reset to 0 on the next pass.
                if (currentCulture >= languages.size()) {
                    currentCulture = 0;
                }
                Culture culture1 = languages.get(currentCulture);
                txStart.setText(culture1.getStartLabel());

                final Animation inAnim = AnimationUtils.loadAnimation(ctx, R.anim.in_from_bottom_decelerate);
                final Animation outAnim = AnimationUtils.loadAnimation(ctx, R.anim.out_to_top_accelerate);

                // Each language label slides in, stays 3000 ms, then slides out. When the out
                // animation ends, the index is advanced and the method calls itself for the next
                // language.
                inAnim.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        txStart.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txStart.startAnimation(outAnim);
                            }
                        }, 3000);
                    }
                });
                outAnim.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        currentCulture++;
                        showStartLabel();
                    }
                });

                txStart.startAnimation(inAnim);
            }
        }
    }

    /**
     * Every callback that finishes a step calls back in here, so the checks below run again from
     * the top each time and only the first unmet condition acts.
     */
    public void onStartClicked() {
        boolean pendingLogout = Prefs.isPendingLogout();
        SyncUtils syncUtils = SyncUtils.getInstance(ctx);
        // A pending logout runs immediately if no sync is active; otherwise it waits for the
        // sync-finished broadcast in listenSyncFinished.
        if (pendingLogout) {
            if (!syncUtils.isSyncActive()) {
                Prefs.setPendingLogOut(false);
                DataManager.getInstance(ctx).logout();
                loadCulturesIfNeeded();
            } else {
                listenSyncFinished();
            }
        } else {
            User auth = Prefs.getAuth();
            // A user still flagged for relogin gets no action here; the relogin dialog from
            // showStartBtn deals with them.
            if (auth == null || !auth.isRequestRelogin()) {
                // Local chat flows and text data both present means the app is set up. Without
                // them, a culture has to be set up first.
                if (DBAdapter.hasFlows() && DBAdapter.hasTextData()) {
                    // When the Google client is not connected, signInGoogle runs; onConnected or
                    // googleApiError then calls back in.
                    if (mGoogleApiClient.isConnected() || skipGoogleConnection) {
                        // A false result means a permission prompt is showing, and
                        // onRequestPermissionsResult resumes from there.
                        if (checkPermissionsAndContinue()) {
                            if (syncUtils.isMasterSyncDisabled()) {
                                // With phone-wide sync off, the user is offered the sync settings
                                // screen, and the start button is shown again so they can retry
                                // after returning.
                                AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.enable_phone_sync, R.string.enable, R.string.cancel, new OnOneOffClickListener() {
                                    @Override
                                    public void onOneClick(View view) {
                                        try {
                                            Intent myIntent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                                            startActivity(myIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, null);
                                findViewById(R.id.splash_btStart).setVisibility(View.VISIBLE);
                            } else {
                                startApp();
                            }
                        }
                    } else {
                        signInGoogle();
                    }
                } else if (cultures != null && languages != null) {
                    // An existing account with no local data is set up with a fixed default
                    // culture instead of asking the user to pick one.
                    if (Prefs.getAuth() != null) {
                        configureDefaultCulture();
                    } else {
                        Culture culture = null;
                        // currentCulture can equal languages.size() if the label cycle was stopped
                        // right after its increment, so the culture stays null then.
                        if (currentCulture < languages.size()) {
                            culture = languages.get(currentCulture);
                        }

                        int indexOf;
                        if (cultures != null) {
                            // Preselects the culture whose label was on screen when the user
                            // tapped; a null culture gives -1, so nothing is preselected.
                            indexOf = cultures.indexOf(culture);
                        } else {
                            indexOf = -1;
                        }
                        CultureSelectionActivity.open(ctx, cultures, indexOf, RC_START_CULTURE);
                    }
                } else {
                    loadCulturesIfNeeded();
                }
            }
        }
    }

    /**
     * Picks the first active culture with code en_IN, sends it to the server's initialize call and
     * saves the response locally. If no such culture exists, a server-error dialog offers a retry.
     */
    private void configureDefaultCulture() {
        Log.d("Splash", "Configuring default culture for existing account");
        Culture culture = null;
        for (Culture c : cultures) {
            if (c.getCultureCode().equals("en_IN") && c.isActive()) {
                culture = c;
                break;
            }
        }

        if (culture != null) {
            Log.d("Splash", "India culture found");
            final Culture _culture = culture;
            JSONService service = JSONService.getDefaultInstance();
            service.initialize(culture, new JSONService.DataListener<InitializeResponse>() {
                @Override
                public void onResponse(final InitializeResponse data) {
                    // The response is handled on a new thread, and each UI step is posted back
                    // with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // A disabled app version stops the setup and shows the update prompt
                            // instead.
                            if (AppVersion.isCurrentVersionEnabled(data.appVersions)) {
                                DataManager dataManager = DataManager.getInstance(ctx);
                                dataManager.saveInitData(data, _culture);

                                // Old chat messages are cleared after the new init data is saved,
                                // so no messages from an earlier setup remain.
                                dataManager.clearChatMessages();

                                // The SDK gets the culture code with a hyphen instead of an
                                // underscore, for example en_IN becomes en-IN.
                                BTBP.initSDK(ctx, _culture.getCultureCode().replace("_", "-"));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-enters the start flow on the UI thread, which checks
                                        // again for local flows and text data.
                                        onStartClicked();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyUpdate();
                                    }
                                });
                            }
                        }
                    }).start();
                }

                @Override
                public void onError(int code, String message) {
                    // Retry goes through loadCulturesIfNeeded and not straight back here, so the
                    // culture checks run again first.
                    AlertFactory.showConfirmDialog(ctx,
                            getString(R.string.oops_eng),
                            getString(R.string.connection_needed_eng),
                            getString(R.string.retry_eng),
                            getString(R.string.cancel_eng), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadCulturesIfNeeded();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });
                }
            });
        } else {
            Log.e("Splash", "India culture not found");
            AlertFactory.showConfirmDialog(ctx,
                    getString(R.string.oops_eng),
                    getString(R.string.server_error_eng),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadCulturesIfNeeded();
                        }
                    });
        }
    }

    /**
     * Hides the start button and shows a progress bar and a waiting message until the background
     * sync reports that it has finished.
     */
    private void listenSyncFinished() {
        findViewById(R.id.splash_btStart).setVisibility(View.INVISIBLE);
        final View progressBar = findViewById(R.id.splash_progressBar);
        progressBar.startAnimation(UiUtils.getAlphaAnimationIn());
        progressBar.setVisibility(View.VISIBLE);

        final android.support.v7.app.AlertDialog dialog = AlertFactory.showMessage(ctx, R.string.wait_a_moment, R.string.mens_logout_pending);

        receiverSync = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with a type extra equal to SYNC_FINISHED count; other broadcasts
                // for this action are ignored and the receiver stays registered.
                if (intent.hasExtra("type") && intent.getStringExtra("type").equals("SYNC_FINISHED")) {
                    // The receiver unregisters itself and clears the field first, so finish and
                    // onDestroy do not unregister it a second time.
                    unregisterReceiver(receiverSync);
                    receiverSync = null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The forced logout runs on a new thread; the pending flag is cleared
                            // only after it returns, so a failure there leaves the logout pending.
                            DataManager.getInstance(SplashActivity.this.ctx).forceLogout(true);

                            Prefs.setPendingLogOut(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The dialog may already be closed or the window gone by
                                        // now, so dismissing is checked and wrapped in a try.
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // After logout the saved data no longer applies, so the
                                    // culture and start logic run again from the top.
                                    loadCulturesIfNeeded();
                                }
                            });
                        }
                    }).start();
                }
            }
        };
        registerReceiver(receiverSync, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));

    }

    /**
     * After a login the stored user is read again, and the start logic runs only if the relogin
     * flag has been cleared. Cancelling leaves the screen.
     */
    private void requestRelogin() {
        new DialogRefreshLogin(ctx, new DialogRefreshLogin.OnLoginListener() {
            @Override
            public void onSuccess() {
                User auth = Prefs.getAuth();
                if (auth == null || !auth.isRequestRelogin()) {
                    showStartBtn();
                }
            }

            @Override
            public void onCanceled() {
                onBackPressed();
            }
        }, callbackManager).show();
    }

    public void startApp() {
        final User auth = Prefs.getAuth();
        // A missing user or a validated email lets the app start at once; otherwise the server is
        // asked whether the email has been validated.
        if (auth == null || auth.isEmailValidated()) {

            Uri targetUrl = null;
            String action = getIntent().getAction();
            // A link that opened this activity with ACTION_VIEW comes first; if there is none, the
            // app-link target URL from the incoming intent is tried.
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                targetUrl = getIntent().getData();
            }
            if (targetUrl == null) {
                targetUrl = AppLinks.getTargetUrlFromInboundIntent(ctx, getIntent());
            }

            if (targetUrl != null) {
                try {
                    // The third path segment is read as the card id; for a path /x/y/42 the
                    // segments are x, y, 42 and the id is 42. Too few segments or a non-number
                    // throws, and the catch opens the chat instead.
                    Integer cardId = Integer.parseInt(targetUrl.getPathSegments().get(2));
                    ContentCard contentCard = DataManager.getInstance(ctx).getContentCard(cardId);

                    if (contentCard != null) {
                        BaseContentDetailActivity.open(ctx, contentCard, true);
                    } else {
                        startActivity(new Intent(ctx, ChatActivity.class));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(ctx, ChatActivity.class));
                }
            } else {
                startActivity(new Intent(ctx, ChatActivity.class));
            }

            // Runs after every branch above, so the splash always closes once the next screen has
            // been started.
            finish();
        } else {
            final View progressBar = findViewById(R.id.splash_progressBar);
            final View btStart = findViewById(R.id.splash_btStart);

            progressBar.setVisibility(View.VISIBLE);
            btStart.setVisibility(View.INVISIBLE);

            // The start button is hidden and the progress bar shown while the server answers.
            JSONService service = new JSONService(JSONUtils.getInstance());
            service.isEmailValidated(new JSONService.DataListener<Boolean>() {
                @Override
                public void onResponse(Boolean data) {
                    // When the server confirms validation, the flag is saved on the user and
                    // startApp runs again, now taking the first branch.
                    if (data) {
                        auth.setEmailValidated(true);
                        Prefs.saveUser(auth);

                        startApp();
                    } else {
                        ValidateEmailActivity.open(ctx);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // A 404 is handled like an unvalidated email; any other error restores the
                    // button so the user can try again.
                    if (code == 404) {
                        ValidateEmailActivity.open(ctx);
                    } else {
                        AlertFactory.showMessage(ctx, R.string.oops, R.string.connection_needed);
                        progressBar.setVisibility(View.INVISIBLE);
                        btStart.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Some screens return no intent, so an empty one is used instead; the login callback
        // manager and the sign-in result parser then always get a non-null intent.
        if (data == null) {
            data = new Intent();
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case RC_START_CULTURE:
                // A culture was picked: the button is hidden and the start flow runs again after
                // 500 ms. On cancel, the button is faded in again.
                if (resultCode == Activity.RESULT_OK) {
                    final View btStart = findViewById(R.id.splash_btStart);
                    btStart.setVisibility(View.INVISIBLE);
                    btStart.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onStartClicked();
                        }
                    }, 500);
                } else {
                    animateStartButtonVisibility();
                }
                break;
            case RC_TERMS_CULTURE:
                // After a culture is picked for the terms, the start logic runs and the terms are
                // opened again.
                if (resultCode == RESULT_OK) {
                    showStartBtn();
                    openTerms();
                }
                break;
            case REQUEST_FIT_CONNECTION:
                // The connection problem was fixed, so the client tries to connect again; a failed
                // fix shows the retry or skip logic in googleApiError.
                if (resultCode == Activity.RESULT_OK) {
                    mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                } else {
                    googleApiError(R.string.connection_needed);
                }
                break;
            case RC_SIGN_IN:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result != null) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    // A successful sign-in stores the account email and connects, which leads to
                    // onConnected.
                    if (result.isSuccess() && acct != null) {
                        String email = acct.getEmail();
                        Prefs.saveGoogleEmail(email);
                        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    } else {
                        // On a failed sign-in, the message depends on connectivity: a missing
                        // Google account when online, a missing connection when offline.
                        if (Utils.hasInternetConnection()) {
                            googleApiError(R.string.google_account_needed);
                        } else {
                            googleApiError(R.string.connection_needed);
                        }
                    }
                } else {
                    googleApiError(R.string.connection_needed);
                }

                break;
        }
    }

    private void signInGoogle() {
        /* Load google fit data connection */
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        // If the silent sign-in result is already there, the client connects directly without
        // showing the sign-in screen.
        if (opr.isDone()) {
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // After connecting, the permission chain runs; if a prompt is shown,
        // onRequestPermissionsResult continues later.
        if (checkPermissionsAndContinue()) {
            onStartClicked();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failure with a resolution launches it and reports back under REQUEST_FIT_CONNECTION;
        // without one, the Play services error dialog is shown.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_FIT_CONNECTION);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            try {
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a user with no stored account is blocked by a Google failure, with a dialog offering
     * retry or exit. A stored user has Google marked as skipped and the start flow continues.
     */
    private void googleApiError(int message) {
        User auth = Prefs.getAuth();
        if (auth == null) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = AlertFactory.showConfirmDialog(ctx, R.string.oops, message, R.string.retry, R.string.exit, new OnOneOffClickListener() {
                @Override
                public void onOneClick(View view) {
                    // The field is cleared before acting, so a later error does not try to dismiss
                    // a dialog that is already gone.
                    alertDialog = null;
                    signInGoogle();
                }
            }, new OnOneOffClickListener() {
                @Override
                public void onOneClick(View view) {
                    alertDialog = null;
                    // Exit only goes back while active is set.
                    if (active) {
                        onBackPressed();
                    }
                }
            });
        } else {
            skipGoogleConnection = true;
            onStartClicked();
        }
    }

    /**
     * Asks for at most one permission per call, in a fixed order, and returns false whenever it
     * asks. Each grant re-enters through onRequestPermissionsResult, so the chain moves one
     * permission per round trip.
     */
    private boolean checkPermissionsAndContinue() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAPTURE_VIDEO_OUTPUT}, REQUEST_VIDEO);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SYNC_SETTINGS}, REQUEST_SYNC_SETTINGS);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SYNC_SETTINGS}, REQUEST_SYNC_SETTINGS);
        } else {
            // Reached only when every permission checked above is granted: the location job and
            // periodic sync are set up, and true lets the caller continue.
            LocationJob.scheduleJob(ctx);

            SyncUtils.getInstance(ctx).configurePeriodicSync();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is read, because each request asks for a single permission.
        // A grant moves on to the next permission or to the start flow.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (checkPermissionsAndContinue()) {
                onStartClicked();
            }
        } else {
            // A denial shows an explanation. OK runs the check again, which asks for the same
            // permission again; cancelling the dialog closes the activity.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(StringsManager.getString(R.string.permission_required));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkPermissionsAndContinue()) {
                        onStartClicked();
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Asks the server for the user account to see whether this app version is still enabled. Any
     * error is treated as needing an update.
     */
    private void checkVersionAndNotifyUpdate() {
        JSONService.getDefaultInstance().getUserAccount(new JSONService.DataListener<UserAccount>() {
            @Override
            public void onResponse(UserAccount data) {
                if (AppVersion.isCurrentVersionEnabled(data.getAppVersions())) {
                    User user = Prefs.getAuth();
                    if (user != null) {
                        // Resetting the update-required value to 0 keeps it below 1417, so the
                        // showStartBtn call that follows goes on to relogin or auto-start instead
                        // of checking again.
                        user.setUpdateRequired(0);
                        Prefs.saveUser(user);
                    }
                    showStartBtn();
                } else {
                    notifyUpdate();
                }
            }

            @Override
            public void onError(int code, String message) {
                notifyUpdate();
            }
        });
    }

    /* Notify and prompt user to download a new version of the app */
    private void notifyUpdate() {
        // Each text uses the localized string with its English resource as the default. The update
        // button opens the store page before leaving, and both buttons leave through
        // onBackPressed.
        android.support.v7.app.AlertDialog alert = AlertFactory.showConfirmDialog(ctx,
                StringsManager.getAsStringDefault(R.string.oops, R.string.oops_eng),
                StringsManager.getAsStringDefault(R.string.alert_update_app, R.string.alert_update_app_eng),
                StringsManager.getAsStringDefault(R.string.update_now, R.string.update_now_eng),
                StringsManager.getAsStringDefault(R.string.cancel, R.string.cancel_eng),
                new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        Utils.openUrl(ctx, "https://play.google.com/store/apps/details?id=com.raldeto.ponds.skinadvisorlive");
                        onBackPressed();
                    }
                }, new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        onBackPressed();
                    }
                });
        // Making the dialog non-cancelable means only its two buttons can close it.
        if (alert != null) {
            alert.setCancelable(false);
        }
    }

    @Override
    public void finish() {
        // before exiting the app we have to unregister this receiver
        unregisterReceiverSync();

        super.finish();
    }

    /**
     * The null check and reset make this safe to call from both finish and onDestroy.
     */
    private void unregisterReceiverSync() {
        if (receiverSync != null) {
            unregisterReceiver(receiverSync);
            receiverSync = null;
        }
    }

    @Override
    public int getStatusBarResColor() {
        return R.color.status_transp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips playback if the video view has not been set up yet.
        if (alphaMovieView != null) {
            prepareAndPlayAmeba();
        }
    }

    @Override
    protected void onStop() {
        if (alphaMovieView != null) {
            // The placeholder is shown fully opaque before the video stops, so the stopped frame
            // is never left visible.
            imAmebaPlaceholder.setAlpha(1);
            alphaMovieView.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the activity is destroyed without finish being called, so the
        // receiver is still unregistered.
        unregisterReceiverSync();
        super.onDestroy();
    }
}
