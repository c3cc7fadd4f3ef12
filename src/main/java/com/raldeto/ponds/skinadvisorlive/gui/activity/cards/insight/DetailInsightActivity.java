/*
 * Shows one insight card in detail: the card arrives as JSON in the launching intent, and its full
 * record is then looked up through DataManager. Lifecycle order matters: preCreate parses the card
 * and postpones the enter transition, and afterCreate fills the header, resumes the transition
 * once the cover image settles, and dispatches on the card type to bindLifestyle, bindEnvironment
 * or bindSII. Each bind method turns stored history into Graph items, averages or fits a trend,
 * and picks a description by comparing the result with thresholds held on the card. It then adds a
 * GraphManager view per graph to one container. Time between resume and pause is summed and
 * reported to analytics when the user goes back.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.insight;

import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.format.DateUtils;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.graph.Graph;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.EnvironmentInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.InsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.LifestyleInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.SIIInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenPictureActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.utils.GraphManager;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class DetailInsightActivity extends BaseToolbarActivity implements View.OnClickListener{

    /**
     * Card parsed from the intent extra; its type string chooses the bind method and is also sent
     * with the analytics event.
     */
    private InsightCard card;
    private DataManager dataManager;
    /**
     * Bottom panel, set only when the card detail is found; it is slid in after creation and
     * animated out on back.
     */
    private View layBottom;
    /**
     * Wall-clock millis of the last onResume; 0 means the screen has not resumed yet, so no span
     * is added.
     */
    private long resumeMoment = 0;
    /**
     * Accumulated milliseconds on screen, summed over each resume-to-pause span.
     */
    private long viewingTime = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_insight;
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return "";
    }

    @Override
    public void preCreate() {
        super.preCreate();
        // Postponed so the shared-element enter transition waits for the cover image; both image
        // callbacks in afterCreate resume it.
        postponeTransition();
        try{
            // A malformed extra throws JsonSyntaxException and leaves card null; a missing extra
            // also leaves it null, and both cases reach the check below.
            card = new Gson().fromJson(getIntent().getStringExtra("insightCard"), InsightCard.class);
        }catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        if(card == null){
            Log.e("DetailInsightActivity", "Insight Card not supplied");
            finish();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setEnterTransition(new Fade());
            getWindow().setExitTransition(new Fade());
        }
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        findViewById(R.id.ins_btCloseBar).setOnClickListener(this);
        dataManager = DataManager.getInstance(this);

        TextView txTitle = (TextView)findViewById(R.id.ins_txTitle);
        // Title is upper-cased before HTML parsing, so any markup in it is parsed in upper case as
        // well.
        txTitle.setText(Html.fromHtml(card.getTitle().toUpperCase()));

        // Summary is preferred; the subtitle is used only when the summary is null.
        String subtitle = card.getSummary();
        if(subtitle == null){
            subtitle = card.getSubtitle();
        }
        TextView txSubtitle = (TextView)findViewById(R.id.ins_txSubtitle);
        txSubtitle.setText(Html.fromHtml(subtitle));

        final ImageView imCover = (ImageView)findViewById(R.id.ins_imCover);
        // The postponed transition is started on success and on error alike, so a failed image
        // load cannot leave the screen waiting.
        ImageUtils.getInstance().displayImage(imCover, card.getImage(), new ImageUtils.FileLoadingListener() {
            @Override
            public void onFileLoaded() {
                supportStartPostponedEnterTransition();
                // Redraws the cover 1200 ms after loading, once the enter transition has had time
                // to run.
                imCover.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imCover.invalidate();
                    }
                }, 1200);
            }

            @Override
            public void onError() {
                supportStartPostponedEnterTransition();
            }
        });
        imCover.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                // Opens the full-screen picture with the cover view passed along, using the same
                // image reference as the cover.
                FullScreenPictureActivity.open(ctx, card.getImage(), imCover);
            }
        });

        // The intent carries only the summary card; the typed detail with thresholds and messages
        // comes from the database.
        InsightCard cardDetail = dataManager.getInsightCardDetail(card);
        if(cardDetail != null){
            // A type other than the three listed adds no graphs, but the bottom panel still
            // animates in.
            switch (card.getType()) {
                case "Lifestyle":
                    bindLifestyle(cardDetail);
                    break;
                case "Environment":
                    bindEnvironment(cardDetail);
                    break;
                case "SII":
                    bindSII(cardDetail);
                    break;
            }
            layBottom = findViewById(R.id.ins_layBottom);
            // Delayed 300 ms so the panel slides in after the screen appears; fill-after keeps it
            // in its end position.
            layBottom.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_to_bottom);
                    animation.setFillAfter(true);
                    layBottom.startAnimation(animation);
                }
            }, 300);
        }else{
            Log.e("MSA", "InsightCardDetail not found in DB");
            // Without the detail there are no thresholds to classify against, so the screen
            // closes.
            finish();
        }

    }

    /**
     * Builds a sleep graph in hours and an activity graph in minutes from tracked history, or from
     * manual entries for the last week when nothing is tracked.
     */
    private void bindLifestyle(InsightCard cardDetail){
        LifestyleInsightCard lifestyleCard = (LifestyleInsightCard) cardDetail;
        List<LifestyleHistory> list = dataManager.getLifestyleHistoryList();
        int defaultSleepingSeconds = dataManager.getDefaultSleepingSeconds();
        float avSleep = 0;
        float avActivity = 0;
        int count = 0;
        List<Graph.Item> itemsSleep = new ArrayList<>();
        List<Graph.Item> itemsActivity = new ArrayList<>();
        SimpleDateFormat daySdf = new SimpleDateFormat("EEEEE");
        if(list.size() > 0){
            for(LifestyleHistory vh : list){
                int sleepingSeconds = vh.getSleepingSeconds();
                // Zero sleep is treated as untracked and replaced by the user's default, so it
                // neither drags the average down nor plots an empty bar.
                if(sleepingSeconds == 0){
                    sleepingSeconds = defaultSleepingSeconds;
                }
                // Sums sleep in hours and activity in minutes; both are divided by count after the
                // loop.
                avSleep += (sleepingSeconds / 3600f);
                avActivity += (vh.getActivitySeconds() / 60f);
                count ++;
                String day = daySdf.format(vh.getActivityDate());
                itemsSleep.add(new Graph.Item(sleepingSeconds/3600f, day));
                itemsActivity.add(new Graph.Item(vh.getActivitySeconds()/60f, day));
            }
        }else{
            // No tracked history: fill the past week with manual or default sleep data
            Calendar cal = Calendar.getInstance();
            // Starts seven days back at 23:59 and steps one day at a time until the calendar
            // reaches today, so at most seven past days are filled and today is excluded.
            cal.add(Calendar.DAY_OF_MONTH, -7);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            long programStartTime = dataManager.getUserInfo().getProgramStartTime();
            while (!DateUtils.isToday(cal.getTimeInMillis())){
                // Days before the program start are skipped, so a user who joined three days ago
                // gets three entries.
                if(cal.getTimeInMillis() >= programStartTime){
                    ManualLifestyleHistory manualLifestyleHistory = dataManager.getManualLifestyleHistory(cal.getTime(), false);
                    Integer sleepingSeconds = defaultSleepingSeconds;
                    if(manualLifestyleHistory != null && manualLifestyleHistory.getSleepingSeconds() != null){
                        sleepingSeconds = manualLifestyleHistory.getSleepingSeconds();
                    }
                    avSleep += (sleepingSeconds / 3600f);
                    count ++;
                    String day = daySdf.format(cal.getTime());
                    itemsSleep.add(new Graph.Item(sleepingSeconds/3600f, day));
                    // Activity is plotted as zero for these days and never added to avActivity, so
                    // the activity average stays 0.
                    itemsActivity.add(new Graph.Item(0, day));
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // With no entries both averages stay 0 instead of dividing by zero.
        if(count > 0){
            avSleep /= count;
            avActivity /= count;
            // Turns the average from minutes to seconds: 1800 s and 3600 s give 30 and 60 minutes,
            // 90 / 2 = 45, times 60 = 2700, which is compared with the card's activity bounds.
            avActivity *= 60;
        }
        Graph graphSleeping = new Graph();
        graphSleeping.setTitle(StringsManager.getAsString(R.string.sleeping_time));
        // Sleep bounds fall back to 10 and 5 hours when the card has none.
        Double max_slp = lifestyleCard.getSleepingAvgMaxValue();
        if(max_slp == null){
            max_slp = 10.0;
        }
        Double min_slp = lifestyleCard.getSleepingAvgMinValue();
        if(min_slp == null){
            min_slp = 5.0;
        }
        // Below min gives the below message, and an average equal to max already counts as above;
        // for example 7.5 hours with bounds 5 and 10 gives the within message.
        if(avSleep < min_slp){
            graphSleeping.setDescription(lifestyleCard.getSleepingBelowAvgMessage());
        }else if(avSleep >= max_slp){
            graphSleeping.setDescription(lifestyleCard.getSleepingAboveAvgMessage());
        }else{
            graphSleeping.setDescription(lifestyleCard.getSleepingWithinAvgMessage());
        }
        graphSleeping.setyAxis(new Graph.YAxis(StringsManager.getAsString(R.string.hours_abv), 10, 2, 4));
        graphSleeping.addHighlights(new Graph.Highlight(StringsManager.getAsString(R.string.recommended), 10, max_slp.intValue()));
        graphSleeping.setItems(itemsSleep);
        if(lifestyleCard.getContentCardId() != null)
            graphSleeping.setContentCardLink(lifestyleCard.getContentCardId());


        Graph graphActivity = new Graph();
        graphActivity.setTitle(StringsManager.getAsString(R.string.activity_levels));
        // Unlike sleep, activity uses a strict greater-than, so an average exactly at max gets the
        // within message; the bounds are truncated to int first.
        if(avActivity < lifestyleCard.getActivityAvgMinValue().intValue()){
            graphActivity.setDescription(lifestyleCard.getActivityBelowAvgMessage());
        }else if(avActivity > lifestyleCard.getActivityAvgMaxValue().intValue()){
            graphActivity.setDescription(lifestyleCard.getActivityAboveAvgMessage());
        }else{
            graphActivity.setDescription(lifestyleCard.getActivityWithinAvgMessage());
        }
        graphActivity.setyAxis(new Graph.YAxis("", 100, 0, 10));
        // The max bound is divided by 60 to match the graph items, which are in minutes, while the
        // averages above are in seconds.
        graphActivity.addHighlights(new Graph.Highlight(StringsManager.getAsString(R.string.recommended), 100, lifestyleCard.getActivityAvgMaxValue().intValue()/60));
        graphActivity.setItems(itemsActivity);

        ViewGroup layInclude = (ViewGroup)findViewById(R.id.ins_layInclude);
        layInclude.addView(new GraphManager(ctx, graphSleeping).getGraphView());
        layInclude.addView(new GraphManager(ctx, graphActivity).getGraphView());
    }

    /**
     * Builds four graphs from per-day location records: temperature, humidity, UV and pollution,
     * each with its own description band.
     */
    private void bindEnvironment(InsightCard cardDetail){
        EnvironmentInsightCard envCard = (EnvironmentInsightCard)cardDetail;

        List<GeoLocation> list = dataManager.getGeolocationHistoryListByDay();
        List<Graph.Item> itemsTemp = new ArrayList<>();
        List<Graph.Item> itemsHum = new ArrayList<>();
        List<Graph.Item> itemsUv = new ArrayList<>();
        List<Graph.Item> itemsPollution = new ArrayList<>();
        SimpleDateFormat daySdf = new SimpleDateFormat("EEEEE");
        float avTemp = 0;
        float avHum = 0;
        float avUV = 0;
        float avPollution = 0;
        int count = 0;


        // Each record adds to its sum and plots one item; the getters are unboxed, so every record
        // must carry all four values.
        for(GeoLocation geo : list) {
            avTemp += geo.getTemperature();
            avHum += geo.getHumidity();
            avUV += geo.getUv();
            avPollution += geo.getPollution();

            count++;
            String day = daySdf.format(geo.getDate());
            itemsTemp.add(new Graph.Item(geo.getTemperature().floatValue(), day));
            itemsHum.add(new Graph.Item(geo.getHumidity().floatValue(), day));
            itemsUv.add(new Graph.Item(geo.getUv().floatValue(), day));
            itemsPollution.add(new Graph.Item(geo.getPollution().floatValue(), day));
        }
        if(count > 0){
            avTemp /= (float)count;
            avHum /= (float)count;
            avUV /= count;
            avPollution /= count;
        }

        Graph graphTemp = new Graph();
        graphTemp.setTitle(StringsManager.getAsString(R.string.temperature));
        // Temperature and humidity compare the float average with the card's bounds without
        // truncation, unlike the UV and pollution bands below.
        if(avTemp <  envCard.temperatureAvgMinValue){
            graphTemp.setDescription(envCard.temperatureBelowAvgMessage);
        }else if(avTemp > envCard.temperatureAvgMaxValue){
            graphTemp.setDescription(envCard.temperatureAboveAvgMessage);
        }else{
            graphTemp.setDescription(envCard.temperatureWithinAvgMessage);
        }
        graphTemp.setyAxis(new Graph.YAxis("", 40, -10, 10));
        graphTemp.addHighlights(new Graph.Highlight(StringsManager.getAsString(R.string.ideal), envCard.temperatureAvgMaxValue.intValue(), envCard.temperatureAvgMinValue.intValue()));
        graphTemp.setItems(itemsTemp);
        if(envCard.temperatureContentCardLink != null)
            graphTemp.setContentCardLink(envCard.temperatureContentCardLink);


        Graph graphHum = new Graph();
        graphHum.setTitle(StringsManager.getAsString(R.string.humidity_label));
        if(avHum < envCard.humidityAvgMinValue){
            graphHum.setDescription(envCard.humidityBelowAvgMessage);
        }else if(avHum > envCard.humidityAvgMaxValue){
            graphHum.setDescription(envCard.humidityAboveAvgMessage);
        }else{
            graphHum.setDescription(envCard.humidityWithinAvgMessage);
        }
        graphHum.setyAxis(new Graph.YAxis("", 100, 0, 10));
        graphHum.addHighlights(new Graph.Highlight(StringsManager.getAsString(R.string.ideal), envCard.humidityAvgMaxValue.intValue(), envCard.humidityAvgMinValue.intValue()));
        graphHum.setItems(itemsHum);
        if(envCard.humidityContentCardLink != null)
            graphHum.setContentCardLink(envCard.humidityContentCardLink);

        Graph graphUV = new Graph();
        graphUV.setTitle(StringsManager.getAsString(R.string.uv_level));
        // Bands are tested in ascending order and the first bound the average is below wins; with
        // bounds 3, 6, 8 and 11, an average of 6.4 fails the first two and gets the high message,
        // and 11 or more gets the extreme one. Each bound is truncated, so 2.5 acts as 2.
        if(avUV < envCard.uvLowValue.intValue()){
            graphUV.setDescription(envCard.uvLowMessage);
        }else if(avUV < envCard.uvModerateValue.intValue()){
            graphUV.setDescription(envCard.uvModerateMessage);
        }else if(avUV < envCard.uvHighValue.intValue()){
            graphUV.setDescription(envCard.uvHighMessage);
        }else if(avUV < envCard.uvVeryHighValue.intValue()){
            graphUV.setDescription(envCard.uvVeryHighMessage);
        }else{
            graphUV.setDescription(envCard.uvExtremeMessage);
        }
        graphUV.setyAxis(new Graph.YAxis("", 15, 1, 14));
        // UV and pollution are drawn with a gradient highlight rather than an ideal band, since
        // they have no single min-max range.
        graphUV.setGradientHighlight(true);
        graphUV.setItems(itemsUv);
        if(envCard.uvContentCardLink != null)
            graphUV.setContentCardLink(envCard.uvContentCardLink);


        Graph graphPollution = new Graph();
        graphPollution.setTitle(StringsManager.getAsString(R.string.pollution_mayus));
        // A band is used only when its message is present; otherwise the average falls through to
        // the next band and, in the end, to the hazardous message.
        if(avPollution < envCard.pollutionGoodValue.intValue() && envCard.pollutionGoodMessage != null){
            graphPollution.setDescription(envCard.pollutionGoodMessage);
        }else if(avPollution < envCard.pollutionModerateValue.intValue() && envCard.pollutionModerateMessage != null){
            graphPollution.setDescription(envCard.pollutionModerateMessage);
        }else if(avPollution < envCard.pollutionSensitiveGroupsValue.intValue() && envCard.pollutionSensitiveMessage != null){
            graphPollution.setDescription(envCard.pollutionSensitiveMessage);
        }else if(avPollution < envCard.pollutionUnhealthyHighValue.intValue() && envCard.pollutionUnhealthyHighMessage != null){
            graphPollution.setDescription(envCard.pollutionUnhealthyHighMessage);
        }else if(avPollution < envCard.pollutionVeryUnhealthyValue.intValue() && envCard.pollutionVeryUnhealthyMessage != null){
            graphPollution.setDescription(envCard.pollutionVeryUnhealthyMessage);
        }else{
            graphPollution.setDescription(envCard.pollutionHazardousMessage);
        }
        graphPollution.setyAxis(new Graph.YAxis("", 500, 0, 10));
        graphPollution.setGradientHighlight(true);
        graphPollution.setItems(itemsPollution);
        if(envCard.pollutionContentCardLink != null)
            graphPollution.setContentCardLink(envCard.pollutionContentCardLink);

        ViewGroup layInclude = (ViewGroup)findViewById(R.id.ins_layInclude);
        layInclude.addView(new GraphManager(ctx, graphTemp).getGraphView());
        layInclude.addView(new GraphManager(ctx, graphHum).getGraphView());
        layInclude.addView(new GraphManager(ctx, graphUV).getGraphView());
        layInclude.addView(new GraphManager(ctx, graphPollution).getGraphView());
    }

    /**
     * Fits a straight line through the week's SII values and classifies the week as rising,
     * falling or steady from the slope.
     */
    private void bindSII(InsightCard cardDetail){
        SIIInsightCard siiCard = (SIIInsightCard)cardDetail;
        List<SIIValue> list = dataManager.getSIIValuesOfWeek();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEE");
        List<Graph.Item> items = new ArrayList<>();
        // Linear regression over the week's values gives the trend direction
        SimpleRegression reg = new SimpleRegression();
        // x is the item's position in the list, not its date, so the slope is the change per
        // entry; values 40, 45 and 50 give a slope of 5.
        int c = 0;
        for(SIIValue siiValue : list){
            String day = sdf.format(siiValue.getDateIns().getTime());
            items.add(new Graph.Item(siiValue.getValue().intValue(), day));
            // Values are truncated to int both for plotting and for the regression.
            reg.addData(c, siiValue.getValue().intValue());
            c ++;
        }

        Graph graph = new Graph();
        // The steady zone is symmetric: with a max steady slope of 2, a slope of 5 is an uptrend,
        // -3 a downtrend and 1.5 steady. With fewer than two values getSlope returns NaN, every
        // comparison is false, and the steady message is shown.
        if(reg.getSlope() > siiCard.getMaxSteadySlope()){
            graph.setDescription(siiCard.getUptrendMessage());
        }else if(reg.getSlope() < -siiCard.getMaxSteadySlope()){
            graph.setDescription(siiCard.getDowntrendMessage());
        }else{
            graph.setDescription(siiCard.getSteadyMessage());
        }
        graph.setTitle(StringsManager.getAsString(R.string.sii_variation));
        graph.setyAxis(new Graph.YAxis("", 100, 0, 10));
        graph.setItems(items);
        ViewGroup layInclude = (ViewGroup)findViewById(R.id.ins_layInclude);
        // The only graph here is built with setIsBarChart(false), unlike the lifestyle and
        // environment graphs.
        layInclude.addView(new GraphManager(ctx, graph).setIsBarChart(false).getGraphView());
    }

    @Override
    public void onClick(View view) {
        // Only the close-bar button registers this listener, so any click here is treated as going
        // back.
        onBackPressed();
    }

    @Override
    protected void onResume() {
        // Marks the start of a visible span; onPause and onBackPressed add the time since this
        // mark.
        resumeMoment = System.currentTimeMillis();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(resumeMoment != 0){
            // Adds this span so viewing time survives leaving and returning to the screen.
            viewingTime += System.currentTimeMillis() - resumeMoment;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Runs the hide animation on the bottom panel first; finishing is delayed 250 ms so the
        // animation can be seen.
        Animation hideAnimation = AnimationUtils.loadAnimation(ctx, R.anim.alpha_scale_in);
        layBottom.startAnimation(hideAnimation);
        layBottom.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the real back handling are caught and printed inside the
                    // delayed call rather than thrown.
                    DetailInsightActivity.super.onBackPressed();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }, 250);
        if(resumeMoment != 0){
            viewingTime += System.currentTimeMillis() - resumeMoment;
        }
        // Sent at once, before the delayed finish; millis become whole seconds by integer
        // division, so 12750 ms is reported as 12.
        AnalyticsManager.registerEventInsightCardViewed(card.getType(), (int)(viewingTime / 1000));
    }
}
