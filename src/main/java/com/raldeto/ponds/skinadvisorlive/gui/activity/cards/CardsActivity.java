/*
 * Shows three card lists (tasks, content and insights) as tabs in a swipeable pager, and runs a
 * first-time help overlay for each tab. preCreate closes the screen when no login is stored and
 * sets a slide-in transition. afterCreate builds the pager, tabs and bottom bar, picks the start
 * tab from the "focusTab" extra and starts onboarding after two seconds. In full mode each
 * onboarding step stores its Prefs flag and, when its overlay flow ends, moves to the next tab
 * (tasks to content to insight to tasks), and onPageSelected starts that tab's step. The three
 * fragment fields are set once in setupViewPager and then read by the broadcast receiver, the
 * onboarding methods and onActivityResult.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.View;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.ContentCardsFragment;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.insight.InsightListFragment;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task.TasksListFragment;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.ViewPagerAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.manager.OverlayHelpManager;

import java.util.ArrayList;
import java.util.List;

public class CardsActivity extends BaseToolbarActivity {

    /* Member Variables */
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private TasksListFragment tasksFragment;
    private ContentCardsFragment contentCardsFragment;
    private InsightListFragment insightListFragment;

    private DataManager dataManager;

    /**
     * Reloads every tab when the update-cards broadcast arrives. The null checks cover a broadcast
     * that comes before setupViewPager has created the fragments. It is registered in onStart and
     * unregistered in onStop, so it only fires while the activity is started.
     */
    private BroadcastReceiver receiverUpdateCards = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Update cards
            if (tasksFragment != null) {
                tasksFragment.showTodayCards();
            }
            if (contentCardsFragment != null) {
                contentCardsFragment.loadContentCards();
            }
            if (insightListFragment != null) {
                insightListFragment.loadCards();
            }
        }
    };

    /* ******************************************
     *
     * Callbacks
     *
     * ******************************************/

    @Override
    public void preCreate() {
        super.preCreate();

        // Must be set here, before getScreenTitle and the onboarding code read it.
        dataManager = DataManager.getInstance(this);

        // If no user logged in, close
        if (Prefs.getAuth() == null) {
            // finish() only asks for the activity to close; the rest of preCreate still runs after
            // it.
            finish();
        }

        // Setup Activity transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition trans = new Slide(Gravity.START);
            // Leaves the navigation bar background out of the slide, so only the window content
            // animates in from the start edge.
            trans.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setEnterTransition(trans);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_cards;
    }

    @Override
    protected boolean hasNavigationBar() {
        return true;
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return dataManager.getSkinProgramName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if has changed theme, if so, reload
        if (currentThemeId != null && currentThemeId != DataManager.getInstance(ctx).getTheme()) {
            // Restarts the screen when the theme stored in DataManager differs from the one this
            // instance was built with. A null currentThemeId skips the check. finish() removes the
            // old instance, and the fade replaces the slide transition.
            Intent intent = new Intent(ctx, CardsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        // Links view
        viewPager = (ViewPager) findViewById(R.id.cards_viewPager);
        // The adapter must be set before setupWithViewPager so the tabs take their titles from it.
        // The onboarding methods later read getCustomView() of these tabs.
        setupViewPager();

        tabLayout = (TabLayout) findViewById(R.id.cards_tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        UiUtils.setupTabs(getLayoutInflater(), tabLayout);

        configureBottomBar("cards");

        // Maps "task", "content" and "insight" to pages 0, 1 and 2. Any other value leaves the
        // pager on its first page.
        if (getIntent().hasExtra("focusTab")) {
            switch (getIntent().getStringExtra("focusTab")) {
                case "task":
                    viewPager.setCurrentItem(0);
                    break;
                case "content":
                    viewPager.setCurrentItem(1);
                    break;
                case "insight":
                    viewPager.setCurrentItem(2);
                    break;
            }
        }

        // Show Onboarding with delay
        tabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if has to show only other onboarding
                boolean hasShown = showOnboarding();

                // If hasn't shown anything, then normal onboarding for tasks
                if (!hasShown && viewPager.getCurrentItem() == 0) {
                    showOnboardingTaskIfNeeded();
                }
            }
        }, 2000);
    }

    /* ******************************************
     *
     * Content
     *
     * ******************************************/

    private void setupViewPager() {

        // The order of addFragment calls fixes the tab indices (0 routine, 1 discover, 2 my life)
        // that every switch in this class relies on. Only the first two fragments receive the
        // intent extras as arguments.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // My routine
        tasksFragment = new TasksListFragment();
        tasksFragment.setArguments(getIntent().getExtras());
        adapter.addFragment(tasksFragment, StringsManager.getAsString(R.string.my_routine_tab));
        // Discover
        contentCardsFragment = new ContentCardsFragment();
        contentCardsFragment.setArguments(getIntent().getExtras());
        adapter.addFragment(contentCardsFragment, StringsManager.getAsString(R.string.discover_tab));
        // My Life
        insightListFragment = new InsightListFragment();
        adapter.addFragment(insightListFragment, StringsManager.getAsString(R.string.my_life_tab));

        viewPager.setAdapter(adapter);
        // onPageSelected fires both for user swipes and for the setCurrentItem calls in the
        // onboarding flows. This is how the full onboarding moves from one tab to the next.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Show onboarding
                showOnboardingIfNeeded(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Re-runs the Prefs-gated onboarding check for whichever tab is showing now.
     */
    public void refreshOnboarding() {
        showOnboardingIfNeeded(viewPager.getCurrentItem());
    }

    /**
     * Each step runs only while its Prefs flag is unset, and positions other than 0 to 2 do
     * nothing.
     */
    public void showOnboardingIfNeeded(int position) {
        switch (position) {
            case 0:
                showOnboardingTaskIfNeeded();
                break;
            case 1:
                if (!Prefs.hasOnboardingStepBeenShown("OnboardingContentCards")) {
                    showOnboardingContent(true);
                }
                break;
            case 2:
                if (!Prefs.hasOnboardingStepBeenShown("OnboardingInsightCards")) {
                    showOnboardingInsight(true);
                }
                break;
        }
    }

    public void showOnboardingTaskIfNeeded() {
        if (!Prefs.hasOnboardingStepBeenShown("OnboardingTaskCards")) {
            showOnboardingTasks(true);
        }
    }

    /**
     * Returns true only when task cards exist and "onboardingTab" names a known tab. That tab then
     * gets its single-step version (fullOnboarding false), without checking its Prefs flag. For
     * example, "content" calls showOnboardingContent(false) and returns true, so the tasks
     * onboarding is skipped even if the content list has no cards and nothing appears. Exceptions
     * are printed and count as nothing shown.
     */
    private boolean showOnboarding() {
        boolean hasTaskCards = dataManager.hasTaskCards();
        try {
            if (hasTaskCards) {
                String tab = getIntent().getStringExtra("onboardingTab");
                if (tab != null) {
                    switch (tab) {
                        case "task":
                            showOnboardingTasks(false);
                            return true;
                        case "content":
                            showOnboardingContent(false);
                            return true;
                        case "insight":
                            showOnboardingInsight(false);
                            return true;
                        default:
                            return false;
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed to the Discover fragment only while page 1 is current; on other pages
        // they stop here.
        switch (viewPager.getCurrentItem()) {
            case 1:
                if(contentCardsFragment != null) {
                    contentCardsFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Runs only when the tasks list has cards. views and mens are parallel lists, so index i of
     * each describes one overlay step. blockDrawer stays true until onFlowCompleted resets it. The
     * Prefs flag is stored right after the overlay starts, so the step counts as shown even if the
     * flow is never finished.
     */
    private void showOnboardingTasks(final boolean fullOnboarding) {

        if (tasksFragment != null && tasksFragment.hasCards()) {
            // Close drawer
            closeNavBar();
            blockDrawer = true;

            // Get views that has effect shown in onboarding
            final OverlayHelpManager overlay = new OverlayHelpManager(this);
            final List<View> views = new ArrayList<>();
            final List<String> mens = new ArrayList<>();

            // First is the tab "my routine"
            views.add(tabLayout.getTabAt(0).getCustomView());
            mens.add(StringsManager.getAsString(R.string.help_tab_tasks));
            // Done button of the first card
            View btDone = null;
            // The done-button step is added only when a first card view exists, so the flow has
            // either one or two steps.
            if (tasksFragment != null) {
                View firstCardView = tasksFragment.getFirstCardView();
                if (firstCardView != null) {
                    btDone = firstCardView.findViewById(R.id.ittask_layDone);
                    views.add(btDone);
                    mens.add(StringsManager.getAsString(R.string.help_task_bt_done));
                }
            }

            overlay.setAutoHide(false);
            overlay.setCustomAlpha(0.5f);
            overlay.setDismissOnTouch(false);
            // A final copy is needed so the anonymous listener can capture btDone.
            final View finalBtDone = btDone;
            overlay.setFlowListener(new OverlayHelpManager.FlowListener() {

                @Override
                public boolean onFlowStep(View view) {

                    boolean canceled = false;
                    closeNavBar();
                    // When the flow is at the tab step and a done button exists, the first card is
                    // scrolled into view first. The offset is three quarters of the card height: a
                    // 200 px card gives 150. After the scroll and a 400 ms pause, showNextStep
                    // moves on by hand. This is the only case where the method returns true.
                    if (finalBtDone != null && view.equals(views.get(0))) {
                        // Show the first card centered on screen for the done
                        final NestedScrollView scrollView = tasksFragment.getScrollView();
                        final View firstCardView = tasksFragment.getFirstCardView();
                        UiUtils.focusViewInScrollWithOffset(scrollView, firstCardView, (int) (firstCardView.getHeight() * 0.75), new Runnable() {
                            @Override
                            public void run() {

                                scrollView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        overlay.showNextStep();
                                    }
                                }, 400);
                            }
                        });

                        canceled = true;
                    }
                    return canceled;
                }

                @Override
                public void onFlowCompleted() {

                    blockDrawer = false;
                    // Once the flow finishes, the drawer is unlocked and the scroll view is passed
                    // to focusViewInScroll as both container and target, if it exists.
                    final NestedScrollView scrollView = tasksFragment.getScrollView();
                    if(scrollView != null) {
                        UiUtils.focusViewInScroll(scrollView, scrollView);
                    }

                    // Se inicia onboarding de la siguiente
                    if (fullOnboarding) {
                        // After 300 ms, switching to page 1 fires onPageSelected, which starts the
                        // content onboarding unless its flag is already set.
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(1);
                            }
                        }, 300);
                    }
                    else {
                        // In single-step mode the screen can return to the caller once the help
                        // ends, when the launching intent asked for that.
                        if(getIntent().getBooleanExtra("finishAfterOnboarding", false)){
                            onBackPressed();
                        }
                    }
                }
            });
            overlay.showOverlay(views, mens, R.color.dark_jungle_green, false);
            Prefs.setOnboardingVar("OnboardingTaskCards", true);
        }
    }

    private void showOnboardingContent(final boolean fullOnboarding) {

        // Uses the same gating, drawer lock and flag-after-show pattern as the tasks onboarding,
        // with one overlay step anchored to tab 1.
        if (contentCardsFragment != null && contentCardsFragment.hasCards()) {
            // Close drawer
            drawer.closeDrawers();
            blockDrawer = true;

            // Show overlay
            OverlayHelpManager overlay = new OverlayHelpManager(this);
            overlay.setAutoHide(false);
            overlay.setCustomAlpha(0.5f);
            overlay.setDismissOnTouch(false);

            overlay.setFlowListener(new OverlayHelpManager.FlowListener() {
                @Override
                public boolean onFlowStep(View view) {
                    closeNavBar();
                    return false;
                }

                @Override
                public void onFlowCompleted() {
                    blockDrawer = false;

                    // Se inicia onboarding de la siguiente
                    if (fullOnboarding) {
                        // After 300 ms, page 2 becomes current, which leads to the insight
                        // onboarding through onPageSelected.
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(2);
                            }
                        }, 300);
                    } else {
                        if (getIntent().getBooleanExtra("finishAfterOnboarding", false)) {
                            onBackPressed();
                        }
                    }
                }
            });
            // Unlike the tasks flow, this uses the single-view showOverlay overload. getTabAt(1)
            // must exist for getCustomView() not to fail.
            overlay.showOverlay(tabLayout.getTabAt(1).getCustomView(), StringsManager.getAsString(R.string.help_tab_content), R.color.dark_jungle_green, false);
            Prefs.setOnboardingVar("OnboardingContentCards", true);
        }
    }

    private void showOnboardingInsight(final boolean fullOnboarding) {

        // Runs only when the insight list has cards, with one step anchored to tab 2.
        if (insightListFragment != null && insightListFragment.hasCards()) {
            // Close drawer
            closeNavBar();
            blockDrawer = true;

            // Show overlay
            OverlayHelpManager overlay = new OverlayHelpManager(this);
            overlay.setAutoHide(false);
            overlay.setCustomAlpha(0.5f);
            overlay.setDismissOnTouch(false);

            overlay.setFlowListener(new OverlayHelpManager.FlowListener() {
                @Override
                public boolean onFlowStep(View view) {
                    closeNavBar();
                    return false;
                }

                @Override
                public void onFlowCompleted() {
                    blockDrawer = false;

                    // Se inicia onboarding de la siguiente
                    if (fullOnboarding) {
                        // Returning to page 0 runs the tasks step again only if its flag is still
                        // unset. Once the tasks onboarding has been shown, the cycle ends here.
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(0);
                            }
                        }, 300);
                    } else {
                        if (getIntent().getBooleanExtra("finishAfterOnboarding", false)) {
                            onBackPressed();
                        }
                    }
                }
            });
            // The help text is read with getStringIgnoreHtml, whereas the other tabs use
            // StringsManager.getAsString.
            overlay.showOverlay(tabLayout.getTabAt(2).getCustomView(), StringsManager.getInstance().getStringIgnoreHtml(R.string.help_tab_insight), R.color.dark_jungle_green, false);
            Prefs.setOnboardingVar("OnboardingInsightCards", true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listens for the app-specific update-cards action only between onStart and onStop.
        registerReceiver(receiverUpdateCards, new IntentFilter("com.raldeto.ponds.skinadvisorlive.BROADCAST_UPDATE_CARDS"));
    }

    @Override
    protected void onStop() {

        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed so that super.onStop still runs.
            unregisterReceiver(receiverUpdateCards);
        } catch (Exception ex) {
            // Nothing
        }

        super.onStop();
    }
}
