package com.raldeto.ponds.skinadvisorlive.gui.activity.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.BuildConfig;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.MSASupportActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SkinResultsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.debug.ContentCardsDownloaderActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.debug.LoadStepLogActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.debug.SyncLogsList;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.SettingsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.ViewProfileActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.sii.SkinIndexActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImagePicker;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

/**
 * Screen with the app's shell: toolbar (set as support action bar), drawer with the sections,
 * bottom bar (chat, program, Skin Impact Index) and the help overlay. Creation runs preCreate,
 * the shell plus getLayoutResId, the title from getScreenTitle, then afterCreate; once preCreate
 * has finished the screen, the rest is skipped.
 */
public abstract class BaseToolbarActivity extends BaseActivity {
    private static boolean locationChecked = false;

    protected View appBarLayout;
    protected View navBar;
    protected DrawerLayout drawer;
    protected boolean blockDrawer = false;
    protected Integer currentThemeId;

    private TextView txTitle;
    private ImagePicker imagePicker;

    protected abstract int getLayoutResId();

    @Nullable
    public String getScreenTitle() {
        return null;
    }

    /**
     * A custom toolbar is a light bar on the screen's own background (none at all when the title
     * is empty); the default one is a solid dark bar.
     */
    public boolean hasCustomToolbar() {
        return false;
    }

    /**
     * The bottom bar with the chat, program and Skin Impact Index sections.
     */
    protected boolean hasNavigationBar() {
        return false;
    }

    /**
     * Id of the drawer item of this screen, 0 when the screen is no drawer section.
     */
    public int getMenuItemCurrentSection() {
        return 0;
    }

    public void preCreate() {
    }

    public void afterCreate() {
        checkLocationStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentThemeId = DataManager.getInstance(this).getTheme();
        setTheme(currentThemeId);
        super.onCreate(savedInstanceState);

        preCreate();
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_base_toolbar);
        ViewGroup content = (ViewGroup) findViewById(R.id.base_layContent);
        getLayoutInflater().inflate(getLayoutResId(), content, true);

        appBarLayout = findViewById(R.id.appbarLayout);
        navBar = findViewById(R.id.bbar_layout);
        drawer = (DrawerLayout) findViewById(R.id.base_drawer);
        txTitle = (TextView) findViewById(R.id.appbar_txTitle);

        setSupportActionBar((Toolbar) findViewById(R.id.appbar_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        configureToolbar();
        configureDrawer();
        navBar.setVisibility(hasNavigationBar() ? View.VISIBLE : View.GONE);

        afterCreate();
    }

    private void configureToolbar() {
        String title = getScreenTitle();
        setTitle(title != null ? title : "");

        TextView btBack = (TextView) findViewById(R.id.appbar_btBack);
        TextView btMenu = (TextView) findViewById(R.id.appbar_btMenu);
        if (hasCustomToolbar()) {
            // A light bar over the screen's own colours; a screen without title draws its own header
            int textColor = ContextCompat.getColor(this, R.color.dark_jungle_green);
            appBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            txTitle.setTextColor(textColor);
            btBack.setTextColor(textColor);
            btMenu.setTextColor(textColor);
            if (title == null || title.length() == 0) {
                appBarLayout.setVisibility(View.GONE);
            }
        }

        btBack.setVisibility(isTaskRoot() ? View.GONE : View.VISIBLE);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNavBar();
            }
        });
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (txTitle != null) {
            txTitle.setText(title);
        }
    }

    /* Drawer */

    private boolean isDrawerEnabled() {
        return Prefs.getAuth() != null && (hasNavigationBar() || getMenuItemCurrentSection() != 0);
    }

    /**
     * The drawer opens for a signed-in user on the section screens.
     */
    private void updateDrawerAvailability() {
        boolean enabled = isDrawerEnabled();
        drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.appbar_btMenu).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void configureDrawer() {
        updateDrawerAvailability();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (blockDrawer && newState != DrawerLayout.STATE_IDLE) {
                    drawer.closeDrawers();
                }
            }
        });

        OnOneOffClickListener navListener = new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                onNavItemClicked(v.getId());
                resetDelayed(v, 1000);
            }
        };
        int[] items = {R.id.nav_btProfile, R.id.nav_btAnalysis, R.id.nav_btProgram, R.id.nav_btSII,
                R.id.nav_btSettings, R.id.nav_btSupport, R.id.nav_btLogout, R.id.nav_btDebugCards,
                R.id.nav_btDebugSteps, R.id.nav_btDebugSync, R.id.nav_btDebugLocation};
        for (int id : items) {
            View item = findViewById(id);
            item.setOnClickListener(navListener);
            boolean selected = id == getMenuItemCurrentSection();
            item.setSelected(selected);
            item.setBackgroundColor(ContextCompat.getColor(this, selected ? R.color.gui_nav_selected : R.color.transparent));
        }

        TextView txVersion = (TextView) findViewById(R.id.nav_txVersion);
        txVersion.setText(BuildConfig.VERSION_NAME);
        // The debug screens are shown by a long press on the version
        txVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                View layDebug = findViewById(R.id.nav_layDebug);
                layDebug.setVisibility(layDebug.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            }
        });
    }

    private void onNavItemClicked(int id) {
        closeNavBar();
        if (id == getMenuItemCurrentSection()) {
            return;
        }
        Intent intent = null;
        switch (id) {
            case R.id.nav_btProfile:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_SIDE_PROFILE);
                intent = new Intent(this, ViewProfileActivity.class);
                break;
            case R.id.nav_btAnalysis:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_SIDE_ANALYSIS);
                DataManager dm = DataManager.getInstance(this);
                if (dm.isAnalysisInProgress() || dm.getAnalysisImageId() != null || dm.getLastSkinAnalysis() != null) {
                    intent = new Intent(this, SkinResultsActivity.class);
                } else {
                    intent = ChatActivity.getIntent(this, "New Scan", false);
                }
                break;
            case R.id.nav_btProgram:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_SIDE_PROGRAM);
                intent = new Intent(this, CardsActivity.class);
                intent.putExtra("focusTab", "task");
                break;
            case R.id.nav_btSII:
                intent = new Intent(this, SkinIndexActivity.class);
                break;
            case R.id.nav_btSettings:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_SIDE_SETTINGS);
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.nav_btSupport:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_SIDE_HELP);
                intent = new Intent(this, MSASupportActivity.class);
                break;
            case R.id.nav_btDebugCards:
                intent = new Intent(this, ContentCardsDownloaderActivity.class);
                break;
            case R.id.nav_btDebugSteps:
                intent = new Intent(this, LoadStepLogActivity.class);
                break;
            case R.id.nav_btDebugSync:
                intent = new Intent(this, SyncLogsList.class);
                break;
            case R.id.nav_btDebugLocation:
                intent = new Intent(this, SyncLogsList.class);
                intent.putExtra("locationLogs", true);
                break;
            case R.id.nav_btLogout:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_SIDE_SIGN_OUT);
                AlertFactory.showConfirmDialog(ctx, StringsManager.getAsStringDefault(R.string.want_to_logout, R.string.want_to_logout_eng),
                        StringsManager.getAsStringDefault(R.string.message_logout, R.string.message_logout_eng),
                        StringsManager.getAsStringDefault(R.string.yes, R.string.yes_eng),
                        StringsManager.getAsStringDefault(R.string.no, R.string.no_eng), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AnalyticsManager.registerSignOut();
                                // The logout sync uploads the pending data; the logout waits for it
                                SyncUtils.getInstance(getApplicationContext()).startManualSync(true);
                                logout();
                            }
                        }, null);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void openNavBar() {
        if (!blockDrawer) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void closeNavBar() {
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            closeNavBar();
        } else {
            super.onBackPressed();
        }
    }

    /* Bottom bar */

    /**
     * Marks the bottom bar button of the section ("chat", "cards" or "sii") as the current one;
     * the others open their section.
     */
    public void configureBottomBar(final String section) {
        final boolean logged = Prefs.getAuth() != null;
        // Called again once the user has signed in
        updateDrawerAvailability();
        configureBottomBarButton(R.id.bbar_btChat, "chat", section, logged);
        configureBottomBarButton(R.id.bbar_btCards, "cards", section, logged);
        configureBottomBarButton(R.id.bbar_btSII, "sii", section, logged);
    }

    private void configureBottomBarButton(int id, final String buttonSection, final String currentSection, boolean logged) {
        View bt = findViewById(id);
        boolean current = buttonSection.equals(currentSection);
        bt.setSelected(current);
        bt.setEnabled(current || logged || buttonSection.equals("chat"));
        bt.setAlpha(current ? 1f : bt.isEnabled() ? 0.6f : 0.3f);
        if (current) {
            bt.setOnClickListener(null);
            bt.setClickable(false);
        } else {
            bt.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onOneClick(View v) {
                    openSection(buttonSection, currentSection);
                    resetDelayed(v, 1000);
                }
            });
        }
    }

    private void openSection(String section, String currentSection) {
        Intent intent;
        switch (section) {
            case "chat":
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_BOTTOM_CHAT);
                intent = new Intent(this, ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case "cards":
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_BOTTOM_PROGRAM);
                intent = new Intent(this, CardsActivity.class);
                break;
            default:
                AnalyticsManager.registerNavigation(AnalyticsManager.NAVIGATION_TYPE_BOTTOM_SKININDEX);
                intent = new Intent(this, SkinIndexActivity.class);
                break;
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The sections don't pile up: only the chat stays under the others
        if (!currentSection.equals("chat")) {
            finish();
        }
    }

    /* Other */

    public void postponeTransition() {
        supportPostponeEnterTransition();
    }

    /**
     * Asks once per run to turn the location on when the app may read it but the phone has it off.
     */
    protected void checkLocationStatus() {
        if (locationChecked || Prefs.getAuth() == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationChecked = true;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gui_location_off_title)
                    .setMessage(R.string.gui_location_off_message)
                    .setPositiveButton(StringsManager.getAsString(R.string.enable), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(StringsManager.getAsString(R.string.cancel), null)
                    .show();
        }
    }

    /**
     * Lets the user take or pick a new profile picture; the screen, an
     * ImagePicker.OnPhotoSelectedListener, gets the picture.
     */
    public void launchProfilePictureEdition() {
        imagePicker = new ImagePicker(this, (ImagePicker.OnPhotoSelectedListener) this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (imagePicker != null) {
            imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Removes the user's session and data (deferred until a running sync ends) and starts the app
     * again at the splash screen.
     */
    public void logout() {
        DataManager.getInstance(ctx).logout();
        restartApp(false);
    }
}
