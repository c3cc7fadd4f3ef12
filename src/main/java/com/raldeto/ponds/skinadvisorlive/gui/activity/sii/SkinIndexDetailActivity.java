/*
 * Shows a scrollable day-by-day chart of skin index values and, for the focused day, the value,
 * its risk level and that day's environment, lifestyle and task data. loadGraph builds a list with
 * one entry per day: days without a value are filled in between stored values, and 30 empty days
 * are added on each side. It inflates one item view per day, and once layout has run it places the
 * points and hands the list to the scroll view and the line chart. When the scroll view focuses an
 * item, onItemFocused highlights its date label and updateTrendDetail animates the detail panels
 * and reloads them for that day. A swipe refresh starts a manual sync and reloads the graph when a
 * sync-finished broadcast arrives, a time-tick receiver reloads it when the day changes, and
 * viewing time is reported on back press.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.sii;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.manager.OverlayHelpManager;
import com.raldeto.ponds.skinadvisorlive.gui.views.AnimatedTextView;
import com.raldeto.ponds.skinadvisorlive.gui.views.LineChart;
import com.raldeto.ponds.skinadvisorlive.gui.views.TintImageView;
import com.raldeto.ponds.skinadvisorlive.gui.views.TrendsChartScroll;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.SimpleAnimationListener;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SkinIndexDetailActivity extends BaseToolbarActivity implements TrendsChartScroll.OnItemFocusedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sizes in dp for the highlight behind the focused date label. A label wider than 24dp gets
     * its own width plus 8dp; a narrower one gets a 28dp circle.
     */
    private static final int CUR_DATE_CIRCLE_WIDTH = 28;
    private static final int CUR_DATE_MIN_WIDTH = 24;
    private static final int CUR_DATE_PADDING = 8;
    private DataManager dataManager;
    private SwipeRefreshLayout layRefresh;
    private TextView txValue;
    private TextView txSILevel;
    private int colorDark;
    private int colorWhite;
    private View imSelectedItem;
    private TextView txDate;
    private LineChart chartTrends;
    private View layTrendDetail;
    private SIIValue selectedItem;
    private BroadcastReceiver receiver = null;
    private List<SIIValue> items;
    private LayoutInflater inflater;
    /**
     * resumeMoment is stamped in onResume, and the time since then is added to viewingTime, in
     * milliseconds, by onPause and onBackPressed.
     */
    private long resumeMoment = 0;
    private long viewingTime = 0;
    /**
     * The day the graph was last built for; the time-tick receiver compares it with the current
     * date.
     */
    private Date latestDate = new Date();

    /**
     * ACTION_TIME_TICK arrives each minute. The graph is rebuilt only when Utils.isSameDay says
     * latestDate and now differ, so the new day gets its own slot.
     */
    private BroadcastReceiver receiverTime = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utils.isSameDay(latestDate, new Date())){
                latestDate = new Date();
                loadGraph();
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sii_detail;
    }
    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.skin_impact_index_caps);
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        dataManager = DataManager.getInstance(ctx);
        inflater = getLayoutInflater();

        layRefresh = (SwipeRefreshLayout) findViewById(R.id.dsii_layRefresh);
        layRefresh.setOnRefreshListener(this);

        txValue = (TextView) findViewById(R.id.siit_txValue);
        txSILevel = (TextView) findViewById(R.id.siit_txLevel);
        colorDark = getResources().getColor(R.color.black);
        colorWhite = getResources().getColor(R.color.white);
        imSelectedItem = findViewById(R.id.siit_imSelectedItem);

        txDate = (TextView) findViewById(R.id.siit_txDate);
        chartTrends = (LineChart) findViewById(R.id.siit_chartTrends);
        layTrendDetail = findViewById(R.id.siit_layTrendDetail);

        ((TextView) findViewById(R.id.siit_txMax)).setText(NumberFormat.getInstance().format(100));
        ((TextView) findViewById(R.id.siit_txMin)).setText(NumberFormat.getInstance().format(0));

        // loadGraph reads chartTrends, inflater and dataManager, so it must run after they are set
        // above.
        loadGraph();
        showOnboarding();

        // Registered once per activity instance and unregistered in onDestroy.
        registerReceiver(receiverTime, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void loadGraph() {
        // Type 0 is passed to getSIIValues and to each padding item. The gap items from
        // getMiddleItems use the two-argument constructor.
        int type = 0;
        items = dataManager.getSIIValues(type);
        chartTrends.clear();
        // Guarantees at least one entry, so items.get(0) and the last-item lookup below cannot
        // fail. If updateSIIOfDay returns null, the calculator is given null input.
        if (items.size() == 0) { // Add at least one item with current date if there is nothing
            Integer skinIndex = dataManager.updateSIIOfDay(new Date());
            if (skinIndex == null){
                skinIndex = SkinImpactIndexCalculator.calculateSkinImpactIndex(null);
            }
            items.add(new SIIValue(skinIndex, new Date(), type));
        }
        // First and last dates are taken before gap filling and padding, and bound the 30-day
        // padding on each side.
        Calendar firstDate = items.get(0).getDateIns();
        Calendar lastDate = items.get(items.size() - 1).getDateIns();
        int dateField = Calendar.DAY_OF_MONTH;

        // Fill the gaps with empty items
        List<SIIValue> tempList = new ArrayList<>();
        Date prevDate = null;
        int i;
        // Inserts the missing days before each stored value. Example: stored days on the 1st and
        // the 4th give 1st, 2nd, 3rd, 4th, with the 2nd and 3rd empty.
        for (i = 0; i < items.size(); i++){
            SIIValue siiValue = items.get(i);
            Calendar curDate = siiValue.getDateIns();
            tempList.addAll(getMiddleItems(prevDate,curDate.getTime()));
            tempList.add(siiValue);
            prevDate = curDate.getTime();
        }
        items = tempList;

        // Add 30 empty items to the left and 30 empty items to the right
        for (i = 1; i <= 30; i++){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(firstDate.getTime());
            calendar.add(dateField,-i);
            SIIValue value = new SIIValue(null,calendar.getTime(), type);
            items.add(0,value);

            calendar = Calendar.getInstance();
            calendar.setTime(lastDate.getTime());
            calendar.add(dateField,+i);
            SIIValue value1 = new SIIValue(null,calendar.getTime(), type);
            items.add(value1);
        }

        // Reversed before the views are inflated, so the item views, the scroll view and the chart
        // all use the same display order.
        if (UiUtils.isRTL()){
            Collections.reverse(items);
        }

        final LinearLayout layItems = (LinearLayout) findViewById(R.id.siit_laySIIValues);
        // loadGraph runs again on refresh and on day change, so the old item views are dropped
        // first.
        layItems.removeAllViews();
        int colorManatee = getResources().getColor(R.color.manatee);
        for (i = 0; i < items.size(); i++){
            final SIIValue siiValue = items.get(i);
            View item = inflater.inflate(R.layout.item_trends,layItems,false);

            TextView txDate = (TextView) item.findViewById(R.id.ittrend_txDate);
            txDate.setText(siiValue.getDateField());
            final ImageView imPoint = (ImageView) item.findViewById(R.id.ittrend_imPoint);

            if (siiValue.getValue() != null){ // Has a value: show point
                // The parent height is only known after layout. Example: a parent height of 210
                // and a value of 50 give 210*(1-50/105) = 110, minus half a 20px point = top
                // margin 100. The scale of 105 matches chartTrends.setMaxValue(105), so a value of
                // 100 sits just below the top and the point lines up with the drawn line.
                imPoint.post(new Runnable() { // We need to wait for the layout creation, then we will repositionate the point relative to the graph values
                    @Override
                    public void run() {
                        int height = ((ViewGroup) imPoint.getParent()).getHeight();
                        int pos = (int) (height*(1 - (float) siiValue.getValue()/105)) - imPoint.getHeight()/2;
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imPoint.getLayoutParams();
                        layoutParams.setMargins(0,pos,0,0);
                        imPoint.setLayoutParams(layoutParams);
                    }
                });
                // Only valued items get an item view attached. The scroll view's item width and
                // onItemFocused's label lookup both rely on that view.
                siiValue.setItemChart(item);
            }
            else{ // No value: just hide the point and color the font different
                imPoint.setVisibility(View.GONE);
                txDate.setTextColor(colorManatee);
            }
            layItems.addView(item);
        }

        final TrendsChartScroll scroll = (TrendsChartScroll) findViewById(R.id.siit_scrollChart);
        scroll.setOnItemFocusedListener(this);

        // Posted so widths are measured. The width of the first item with a chart view is used as
        // the item width passed to setFeatureItems.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                for (SIIValue item : items){
                    if (item.getItemChart() != null){
                        scroll.setFeatureItems(items, item.getItemChart().getWidth());
                        break;
                    }
                }
            }
        });
        // After 200 ms the chart is stretched to the full width of the row of day items. It gets
        // the same 105 maximum used to place the points.
        chartTrends.postDelayed(new Runnable() {
            @Override
            public void run() {
                chartTrends.setMinimumWidth(layItems.getWidth());
                chartTrends.setMaxValue(105);
                chartTrends.setSIIValues(items);
            }
        },200);
    }

    /**
     * Returns the days strictly between prevDate and curDate; the list is empty for the first item
     * (null prevDate) and for consecutive days. Days are compared as yyyyMMdd, so the time of day
     * does not matter. Example: prev on the 1st at 22:00 and cur on the 3rd at 08:00 adds the 2nd
     * (stamped 22:00); the 3rd at 22:00 is after cur and stops the loop. A cur on the same day as
     * prev adds nothing.
     */
    private List<SIIValue> getMiddleItems(Date prevDate, Date curDate) {
        List<SIIValue> siiValues = new ArrayList<>();
        if (prevDate != null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Calendar prevCal = Calendar.getInstance();
            prevCal.setTime(prevDate);
            prevCal.add(Calendar.DAY_OF_MONTH, 1); // Don't take the first day

            while(!prevCal.getTime().after(curDate) && !dateFormat.format(prevCal.getTime()).equals(dateFormat.format(curDate))){
                siiValues.add(new SIIValue(null,prevCal.getTime()));
                prevCal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return siiValues;
    }

    /**
     * Shown when the step has not been shown before, or when the intent carries
     * showOnboarding=true. The 600 ms delay lets the screen lay out first. The flag is saved once
     * the overlay is shown, and completing the flow opens CardsActivity.
     */
    private void showOnboarding() {
        if (!Prefs.hasOnboardingStepBeenShown("OnboardingSII") || getIntent().getBooleanExtra("showOnboarding", false)) {
            txValue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final OverlayHelpManager overlay = new OverlayHelpManager(SkinIndexDetailActivity.this);
                    overlay.setDismissOnTouch(false);
                    overlay.setCustomAlpha(0.5f);
                    overlay.setAutoHide(false);
                    overlay.setFlowListener(new OverlayHelpManager.FlowListener() {
                        @Override
                        public boolean onFlowStep(View viewStep) {
                            return false;
                        }

                        @Override
                        public void onFlowCompleted() {
                            startActivity(new Intent(ctx, CardsActivity.class));
                        }
                    });
                    overlay.showOverlay(null, StringsManager.getInstance().getStringIgnoreHtml(R.string.help_sii_detail), R.color.dark_jungle_green, false);
                    Prefs.setOnboardingVar("OnboardingSII", true);
                }
            }, 600);
        }
    }

    /**
     * Refocusing the selected item returns early, so the detail panels do not animate again.
     * Otherwise the previous item's date label goes back to dark.
     */
    @Override
    public void onItemFocused(SIIValue item) {
        if (this.selectedItem != null && selectedItem.getItemChart() != null){
            if(selectedItem.equals(item)){
                return;
            }
            ((TextView) selectedItem.getItemChart().findViewById(R.id.ittrend_txDate)).setTextColor(colorDark);
        }

        // Called before selectedItem is reassigned, because updateTrendDetail compares the old
        // selection's date to choose the exit animation.
        updateTrendDetail(item);
        this.selectedItem = item;
        // The label comes from the item view attached in loadGraph.
        final TextView itTxDate = (TextView) selectedItem.getItemChart().findViewById(R.id.ittrend_txDate);
        itTxDate.setTextColor(colorWhite);
        ViewGroup.LayoutParams layoutParams = imSelectedItem.getLayoutParams();
        // Example: a 40dp label gets a 48dp highlight; a 20dp label gets the 28dp circle.
        if (itTxDate.getWidth() > Utils.convertDpToPixel(CUR_DATE_MIN_WIDTH,ctx)){
            layoutParams.width = (int) (itTxDate.getWidth() + Utils.convertDpToPixel(CUR_DATE_PADDING,ctx));
        }
        else {
            layoutParams.width = (int) Utils.convertDpToPixel(CUR_DATE_CIRCLE_WIDTH,ctx);
        }
        imSelectedItem.setLayoutParams(layoutParams);
    }

    /**
     * Uses out_end when moving to an earlier date than the current selection, and out_start
     * otherwise, including the first selection. The end listener writes the text only if item is
     * still selected, so scrolling past several days quickly shows only the last one.
     */
    public void updateTrendDetail(final SIIValue item){
        int anim = R.anim.out_start;
        if (selectedItem != null && selectedItem.getDateIns().after(item.getDateIns())){
            anim = R.anim.out_end;
        }
        Animation animation = AnimationUtils.loadAnimation(ctx, anim);
        animation.setAnimationListener(new SimpleAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                if (selectedItem.equals(item)) {
                    txValue.setText(NumberFormat.getInstance().format(item.getValue()));
                    txDate.setText(item.getDateToShow());
                    txSILevel.setText(StringsManager.getString(R.string.x_risk, dataManager.getSkinIndexRangeText(item.getValue())));
                    layTrendDetail.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.alpha_scale_in));
                }
            }
        });

        layTrendDetail.startAnimation(animation);

        // One Animation instance is shared by both panels, and its end listener reloads the
        // environment, lifestyle and task views for the item's date. Both panels then fade in with
        // a single fade-in animation.
        Animation animDashboard = AnimationUtils.loadAnimation(ctx, R.anim.alpha_out);
        final View layEnvironment = findViewById(R.id.dsii_layEnvironment);
        final View layLifestyleTask = findViewById(R.id.dsii_layBottom);

        animDashboard.setAnimationListener(new SimpleAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                loadEnvironmentData(item.getDateIns().getTime());
                loadLifestyle(item.getDateIns().getTime());
                loadTaskCompletion(item.getDateIns().getTime());
                Animation fadeIn = AnimationUtils.loadAnimation(ctx, R.anim.alpha_in);
                layEnvironment.startAnimation(fadeIn);
                layLifestyleTask.startAnimation(fadeIn);
            }
        });
        layEnvironment.startAnimation(animDashboard);
        layLifestyleTask.startAnimation(animDashboard);
    }

    /**
     * Each mark is accent-coloured only when a TaskDay exists and that part of the day is done; a
     * missing TaskDay greys out both.
     */
    private void loadTaskCompletion(Date time) {
        TaskDay taskDay = dataManager.getTaskDay(time);
        TintImageView imDoneMorning = (TintImageView) findViewById(R.id.dsii_imTaskDoneMorning);
        TintImageView imDoneEvening = (TintImageView) findViewById(R.id.dsii_imTaskDoneEvening);

        int disabledColor = getResources().getColor(R.color.platinum);
        int doneColor = Utils.getColorTheme(ctx, R.attr.colorAccent);

        if (taskDay != null && taskDay.isDoneMorning()){
            imDoneMorning.setColorFilter(doneColor);
        }else{
            imDoneMorning.setColorFilter(disabledColor);
        }

        if (taskDay != null && taskDay.isDoneEvening()){
            imDoneEvening.setColorFilter(doneColor);
        }else{
            imDoneEvening.setColorFilter(disabledColor);
        }
    }

    /**
     * Activity comes only from the history, which is 0 when there is none. Sleep falls back to
     * dataManager.getSleepingSeconds whenever the history gives 0.
     */
    private void loadLifestyle(Date time) {
        LifestyleHistory lvHistory = dataManager.getLifestyleVariableHistory(time);
        int sleepingSeconds = 0, activitySeconds = 0;

        if (lvHistory != null){
            sleepingSeconds = lvHistory.getSleepingSeconds();
            activitySeconds = lvHistory.getActivitySeconds();
        }

        // No sleeping time in the history: ask the data manager for it
        if (sleepingSeconds == 0){
            sleepingSeconds = (int) dataManager.getSleepingSeconds(time);
        }

        ((TextView) findViewById(R.id.dsii_txSleepingTime)).setText(Utils.formatSeconds(sleepingSeconds));
        ((TextView) findViewById(R.id.dsii_txActivity)).setText(Utils.formatSeconds(activitySeconds));

        CircularProgressView pbSleep = (CircularProgressView) findViewById(R.id.dsii_pbSleepingTime);
        // Progress is set to 0 and its animation reset before the real value, so the ring animates
        // again on every selection.
        pbSleep.setProgress(0);
        pbSleep.resetAnimation();
        pbSleep.setProgress(sleepingSeconds);

        CircularProgressView pbActivity = (CircularProgressView) findViewById(R.id.dsii_pbActivity);
        pbActivity.setProgress(0);
        pbActivity.resetAnimation();
        pbActivity.setProgress(activitySeconds);
    }

    /**
     * Uses the geolocation record dataManager reports as closest to the date. With none, the data
     * block and last-update text are hidden and the no-data message is shown.
     */
    private void loadEnvironmentData(Date date) {
        GeoLocation geoData = dataManager.getClosestGeolocation(date);
        TextView txEnvDate = (TextView) findViewById(R.id.dsii_txLastUpdateEnv);
        if (geoData != null){
            findViewById(R.id.dsii_layEnvironmentData).setVisibility(View.VISIBLE);
            findViewById(R.id.dsii_txNoDataEnvironment).setVisibility(View.GONE);

            txEnvDate.setVisibility(View.VISIBLE);
            // The record's timestamp is shown as "dd MMM HH:mm" inside the last-update string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm");
            txEnvDate.setText(StringsManager.getString(R.string.last_update,dateFormat.format(geoData.getDate())));

            CircularProgressView pbHum = (CircularProgressView) findViewById(R.id.dsii_pbHumidity);
            pbHum.setProgress(0);
            pbHum.resetAnimation();
            pbHum.setProgress(geoData.getHumidity().floatValue());

            CircularProgressView pbTemp = (CircularProgressView) findViewById(R.id.dsii_pbTemp);
            pbTemp.setProgress(0);
            pbTemp.resetAnimation();
            pbTemp.setProgress(geoData.getTemperature().floatValue());

            CircularProgressView pbUv = (CircularProgressView) findViewById(R.id.dsii_pbUv);
            pbUv.setProgress(0);
            pbUv.resetAnimation();
            pbUv.setProgress(geoData.getUv().floatValue());

            CircularProgressView pbPollution = (CircularProgressView) findViewById(R.id.dsii_pbPollution);
            pbPollution.setProgress(0);
            pbPollution.resetAnimation();
            pbPollution.setProgress(geoData.getPollution().floatValue());

            // Each label counts up to the integer part of its value over 2000 ms. Humidity gets a
            // "%" suffix and temperature a "º C" suffix.
            AnimatedTextView.animateTextView((TextView) findViewById(R.id.dsii_txHumidity), geoData.getHumidity().intValue(), 2000, "%");
            AnimatedTextView.animateTextView((TextView) findViewById(R.id.dsii_txTemp), geoData.getTemperature().intValue(), 2000, "º C");
            AnimatedTextView.animateTextView((TextView) findViewById(R.id.dsii_txUv), geoData.getUv().intValue(), 2000);
            AnimatedTextView.animateTextView((TextView) findViewById(R.id.dsii_txPollution), geoData.getPollution().intValue(), 2000);
        }else{
            txEnvDate.setVisibility(View.GONE);
            findViewById(R.id.dsii_layEnvironmentData).setVisibility(View.GONE);
            findViewById(R.id.dsii_txNoDataEnvironment).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // The receiver is created lazily and registered for the DATA_SYNCED action. Only a
        // broadcast whose type extra is SYNC_FINISHED stops the spinner and rebuilds the graph.
        SyncUtils.getInstance(ctx).startManualSync();
        if (receiver == null)
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("type") && intent.getStringExtra("type").equals("SYNC_FINISHED")) {
                        layRefresh.setRefreshing(false);
                        loadGraph();
                    }
                }
            };
        registerReceiver(receiver, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A refresh left running while stopped may have finished unseen: reload now
        if (layRefresh != null && layRefresh.isRefreshing() && receiver == null) {
            layRefresh.setRefreshing(false);
            loadGraph();
        }
    }

    @Override
    protected void onStop() {
        // Unregistering and clearing the field makes the next onRefresh create and register a
        // fresh receiver. It also lets onStart spot a refresh still shown as running.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in afterCreate.
        unregisterReceiver(receiverTime);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        resumeMoment = System.currentTimeMillis();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Skipped while resumeMoment is still 0, so only time after an onResume is counted.
        if (resumeMoment != 0){
            viewingTime += (System.currentTimeMillis() - resumeMoment);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (resumeMoment != 0){
            viewingTime += (System.currentTimeMillis() - resumeMoment);
        }
        // The accumulated milliseconds are cast to int and sent as the dashboard display event
        // before the activity closes.
        AnalyticsManager.registerEventSkinImpactIndexDashboardDisplayed((int) viewingTime);
        super.onBackPressed();
    }


}
