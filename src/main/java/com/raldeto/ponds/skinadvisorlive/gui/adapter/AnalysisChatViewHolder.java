/*
 * Renders the chat message for a skin analysis, switching by DataManager state between a writing
 * animation while analysis runs, an error with a try-again button, and four concern bars with the
 * most severe concern's image. While analysis runs, init registers a broadcast receiver for the
 * results-processed action. On receipt the receiver unregisters itself and runs init again. When
 * the item view detaches, the receiver is dropped; when it reattaches, init runs again. Results
 * come either from a stored SkinAnalysisResult or from a JSON file parsed into the library's
 * AnalysisResult. After showing them, skipStep lets the chat move on.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SkinResultsActivity;
import com.raldeto.ponds.skinadvisorlive.services.AnalyzeImageService;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.SkinConcern;

public class AnalysisChatViewHolder extends MsgViewHolder implements View.OnClickListener {
    public static final int layoutResId = R.layout.item_chat_msg_analysis;

    private Activity ctx;
    private final DataManager dataManager;
    private final ImageView imWriting;
    private final ImageView imResult;
    private final View layAnalysis;
    private final TextView txDate;
    private final TextView txError;
    private final View btTryAgain;
    private final View layError;
    /**
     * Holds the image id taken from DataManager; openResults shows the parsed file only when the
     * file's image id equals this value.
     */
    private String analysisId;
    /**
     * Set once openResults shows a matching result, so repeated init calls do not read the file
     * again. bind clears it for each new message.
     */
    private boolean analysisLoaded = false;
    /**
     * Keeps registration at most once in configureListener and lets detach and onReceive
     * unregister only when a registration exists.
     */
    private boolean receiverRegistered = false;
    /**
     * Set when a detach dropped the receiver; on reattach it makes init run again to restore the
     * listener or the current result.
     */
    private boolean listenerPaused = false;
    /**
     * progressBars, textViews and textColorsSelected share the index order 0 acne, 1 spots, 2
     * wrinkles, 3 skin tone, which both showResult overloads and selectPos rely on.
     */
    private final ArrayList<ProgressBar> progressBars;
    private final ArrayList<TextView> textViews;
    private ArrayList<Integer> textColorsSelected;
    private ChatMessage item;

    public AnalysisChatViewHolder(final Activity ctx, View itemView, ChatAdapter chatAdapter) {
        super(itemView, chatAdapter);
        this.ctx = ctx;
        dataManager = DataManager.getInstance(ctx);
        imWriting = itemView.findViewById(R.id.itchat_imWriting);
        imResult = itemView.findViewById(R.id.itchat_imResponse);
        layAnalysis = itemView.findViewById(R.id.itchat_btAnalysis);
        txDate = itemView.findViewById(R.id.itchat_txDate);
        txError = itemView.findViewById(R.id.itchat_txError);
        btTryAgain = itemView.findViewById(R.id.itchat_btTryAgain);
        layError = itemView.findViewById(R.id.itchat_res_layError);

        Glide.with(ctx).load(R.raw.writing_gif).into(imWriting);

        // The colours are added in the same slot order as the bars, so selectPos can pick the
        // colour with the bar's index.
        textColorsSelected = new ArrayList<>();
        textColorsSelected.add(ContextCompat.getColor(ctx, R.color.acne_dark_cyan));
        textColorsSelected.add(ContextCompat.getColor(ctx, R.color.spots_violet_red));
        textColorsSelected.add(ContextCompat.getColor(ctx, R.color.wrinkles_harvard_crimson));
        textColorsSelected.add(ContextCompat.getColor(ctx, R.color.skintone_medium_red_violet));

        ProgressBar pbAcne = itemView.findViewById(R.id.itchat_res_pbAcne);
        ProgressBar pbSpots = itemView.findViewById(R.id.itchat_res_pbSpots);
        ProgressBar pbWrinkles = itemView.findViewById(R.id.itchat_res_pbWrinkles);
        ProgressBar pbSkinTone = itemView.findViewById(R.id.itchat_res_pbSkinTone);

        progressBars = new ArrayList<>();
        progressBars.add(pbAcne);
        progressBars.add(pbSpots);
        progressBars.add(pbWrinkles);
        progressBars.add(pbSkinTone);

        TextView txAcne = itemView.findViewById(R.id.itchat_res_txAcne);
        TextView txSpots = itemView.findViewById(R.id.itchat_res_txSpots);
        TextView txWrinkles = itemView.findViewById(R.id.itchat_res_txWrinkles);
        TextView txSkinTone = itemView.findViewById(R.id.itchat_res_txSkinTone);

        textViews = new ArrayList<>();
        textViews.add(txAcne);
        textViews.add(txSpots);
        textViews.add(txWrinkles);
        textViews.add(txSkinTone);

        layAnalysis.setOnClickListener(this);

        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listenerPaused) {
                    listenerPaused = false;
                    init();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (receiverRegistered) {
                    receiverRegistered = false;
                    listenerPaused = true;
                    // The receiver is unregistered on detach so it does not fire for a view that
                    // is off screen; listenerPaused records that init must run again on reattach.
                    ctx.unregisterReceiver(receiver);
                }
            }
        });
    }

    @Override
    public void bind(ChatMessage item) {
        super.bind(item);
        this.item = item;
        analysisLoaded = false;
        // Clearing listenerPaused on a new binding means a stale detach from an earlier message
        // does not trigger an extra init on the next attach.
        listenerPaused = false;
        init();
    }

    /**
     * The checks run in priority order: analysis in progress, then an error code above zero, then
     * a pending image id, then the last stored analysis. If none of these holds, a new analysis is
     * started without any change to what is visible.
     */
    public void init() {
        if(dataManager.isAnalysisInProgress()) {
            layAnalysis.setVisibility(View.INVISIBLE);
            layError.setVisibility(View.GONE);
            imWriting.setVisibility(View.VISIBLE);
            configureListener();
            return;
        } else if (dataManager.getAnalysisErrorCode() > 0) {

            // A connection failure uses the app's own message; any other positive code is turned
            // into text by BTBPUtils.getMessage.
            final String s = (dataManager.getAnalysisErrorCode() == BTBP.ERROR_INTERNET_CONNECTION) ?
                    ctx.getString(R.string.error_connection_analysis) :
                    BTBPUtils.getMessage(dataManager.getAnalysisErrorCode());

            // The retry registers the receiver before it starts the analysis, so the results
            // broadcast cannot arrive while nothing is listening.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layError.setVisibility(View.GONE);
                    imWriting.setVisibility(View.VISIBLE);
                    configureListener();
                    AnalyzeImageService.doAnalysis(ctx);
                }
            };

            showFailedMessage(s, listener);
        } else if(dataManager.getAnalysisImageId() != null) {
            analysisId = dataManager.getAnalysisImageId();
            openResults();
        } else {

            SkinAnalysisResult skinAnalysis = DataManager.getInstance(ctx).getLastSkinAnalysis();
            if (skinAnalysis == null) {
                AnalyzeImageService.doAnalysis(ctx);
            } else {
                showResult(skinAnalysis);
            }
        }
    }

    /**
     * The early return stops a second registerReceiver call when init runs repeatedly while
     * analysis is still in progress.
     */
    private void configureListener() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.raldeto.ponds.skinadvisorlive.intent.action.SKIN_RESULTS_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * Each score times ten, truncated, is stored as its bar's tag for the animation in selectPos,
     * and progress is reset to 0 so the bar grows from empty. The strict greater-than keeps the
     * earlier slot on a tie, and all-zero scores select acne. Example: scores 3.2, 5.75, 5.75 and
     * 1.0 give tags 32, 57, 57 and 10 and select slot 1.
     */
    private void showResult(SkinAnalysisResult analysisResult) {
        layAnalysis.setVisibility(View.VISIBLE);
        layError.setVisibility(View.GONE);
        imWriting.setVisibility(View.GONE);

        showDate(analysisResult.getAnalysisDateInstance());

        AnalyticsManager.registerEventSkinAnalysisInfoProvided();

        List<String> images = new ArrayList<>();

        // The four placeholders let images.set write to fixed slot indexes below.
        images.add("");
        images.add("");
        images.add("");
        images.add("");

        double maxSeverityValue = 0;
        int maxSevPosition = 0;

        progressBars.get(0).setIndeterminate(false);
        progressBars.get(0).setProgress(0);
        progressBars.get(0).setTag((int) (analysisResult.getAcneSeverityScore() * 10));
        images.set(0, analysisResult.getAcneSeverityPicture());
        if (analysisResult.getAcneSeverityScore() > maxSeverityValue) {
            maxSevPosition = 0;
            maxSeverityValue = analysisResult.getAcneSeverityScore();
        }

        progressBars.get(1).setIndeterminate(false);
        progressBars.get(1).setProgress(0);
        progressBars.get(1).setTag((int) (analysisResult.getDarkSpotsSeverityScore() * 10));
        images.set(1, analysisResult.getDarkSpotsSeverityPicture());
        if (analysisResult.getDarkSpotsSeverityScore() > maxSeverityValue) {
            maxSevPosition = 1;
            maxSeverityValue = analysisResult.getDarkSpotsSeverityScore();
        }

        progressBars.get(2).setIndeterminate(false);
        progressBars.get(2).setProgress(0);
        progressBars.get(2).setTag((int) (analysisResult.getWrinklesSeverityScore() * 10));
        images.set(2, analysisResult.getWrinklesSeverityPicture());
        if (analysisResult.getWrinklesSeverityScore() > maxSeverityValue) {
            maxSevPosition = 2;
            maxSeverityValue = analysisResult.getWrinklesSeverityScore();
        }

        progressBars.get(3).setIndeterminate(false);
        progressBars.get(3).setProgress(0);
        progressBars.get(3).setTag((int) (analysisResult.getUnevenSkinSeverityScore() * 10));
        images.set(3, analysisResult.getUnevenSkinSeverityPicture());
        if (analysisResult.getUnevenSkinSeverityScore() > maxSeverityValue) {
            maxSevPosition = 3;
            maxSeverityValue = analysisResult.getUnevenSkinSeverityScore();
        }

        // Only the picture of the most severe concern is shown in the result image.
        ImageUtils.getInstance().displayImage(imResult, images.get(maxSevPosition));

        selectPos(maxSevPosition);

        skipStep();
    }

    private void showDate(Date analysisDate) {
        // Dates are shown as day-month-year and placed into the date_x string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        txDate.setText(StringsManager.getString(R.string.date_x, sdf.format(analysisDate)));
    }

    /**
     * Reads skinAnalysisResult.json and parses it with Gson. A missing file or a syntax error
     * leaves the result null, which starts a new analysis. analysisLoaded makes any later call
     * return at once after a match has been shown.
     */
    private void openResults() {
        if (analysisLoaded) {
            return;
        }
        String res = Utils.getFileText("skinAnalysisResult.json");
        AnalysisResult analysisResult = null;
        if(res != null) {
            try{
                Gson gson = new Gson();
                analysisResult = gson.fromJson(res, AnalysisResult.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        final AnalysisResult finalAnalysisResult = analysisResult;

        // The analysis area is made visible before the result is checked, so it also shows when a
        // new analysis is started below.
        if (layAnalysis.getVisibility() != View.VISIBLE) {
            imWriting.setVisibility(View.GONE);
            layError.setVisibility(View.GONE);
            layAnalysis.setVisibility(View.VISIBLE);
        }

        // A result is shown only when it belongs to the image DataManager reports; an older file
        // for another image triggers a fresh analysis instead.
        if(finalAnalysisResult != null && finalAnalysisResult.getImageId().equals(analysisId)) {
            analysisLoaded = true;
            showResult(finalAnalysisResult);
        } else {
            AnalyzeImageService.doAnalysis(ctx);
        }
    }

    /**
     * Main and additional concerns are merged and matched to slots by substring of the concern
     * name. The date comes from the "imageTimestamp" preference, falling back to now. Unlike the
     * other overload, progress is not reset, so each bar animates from its current value.
     */
    private void showResult(AnalysisResult analysisResult) {
        AnalyticsManager.registerEventSkinAnalysisInfoProvided();

        Map<String, Double> goalsConcerns = new HashMap<>();

        List<String> images = new ArrayList<>();

        images.add("");
        images.add("");
        images.add("");
        images.add("");

        long timestamp = ctx.getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE).getLong("imageTimestamp", System.currentTimeMillis());

        showDate(new Date(timestamp));

        double maxSeverityValue = 0;
        String maxSeverityName = null;
        int selectedPos = 0;

        List<SkinConcern> concerns = new ArrayList<>();
        concerns.addAll(analysisResult.getMainConcerns());
        concerns.addAll(analysisResult.getAdditionalConcerns());

        // The four checks are independent rather than else-if, so a name containing several
        // keywords fills several slots, and a later match overwrites an earlier one in the same
        // slot.
        for(SkinConcern sc : concerns) {
            if(sc.getConcernName().contains("Acne")) {
                progressBars.get(0).setIndeterminate(false);
                progressBars.get(0).setTag((int) (sc.getConcernAbsoluteSeverity() * 10));
                images.set(0, sc.getConcernImage());

                if(sc.getConcernAbsoluteSeverity() > maxSeverityValue) {
                    maxSeverityValue = sc.getConcernAbsoluteSeverity();
                    maxSeverityName = sc.getConcernName();
                    selectedPos = 0;
                }

                // The keys acne, spots, wrinkles and uneven_skin_tone name the entries of the
                // concern map saved into the user info.
                goalsConcerns.put("acne", sc.getConcernAbsoluteSeverity());
            }

            if(sc.getConcernName().contains("Spots")) {
                progressBars.get(1).setIndeterminate(false);
                progressBars.get(1).setTag((int) (sc.getConcernAbsoluteSeverity() * 10));
                images.set(1, sc.getConcernImage());

                if(sc.getConcernAbsoluteSeverity() > maxSeverityValue) {
                    maxSeverityValue = sc.getConcernAbsoluteSeverity();
                    maxSeverityName = sc.getConcernName();
                    selectedPos = 1;
                }

                goalsConcerns.put("spots", sc.getConcernAbsoluteSeverity());
            }

            if(sc.getConcernName().contains("Wrinkles")) {
                progressBars.get(2).setIndeterminate(false);
                progressBars.get(2).setTag((int) (sc.getConcernAbsoluteSeverity() * 10));
                images.set(2, sc.getConcernImage());

                if(sc.getConcernAbsoluteSeverity() > maxSeverityValue) {
                    maxSeverityValue = sc.getConcernAbsoluteSeverity();
                    maxSeverityName = sc.getConcernName();
                    selectedPos = 2;
                }

                goalsConcerns.put("wrinkles", sc.getConcernAbsoluteSeverity());
            }

            if(sc.getConcernName().contains("Uneven")) {
                progressBars.get(3).setIndeterminate(false);
                progressBars.get(3).setTag((int) (sc.getConcernAbsoluteSeverity() * 10));
                images.set(3, sc.getConcernImage());

                if(sc.getConcernAbsoluteSeverity() > maxSeverityValue) {
                    maxSeverityValue = sc.getConcernAbsoluteSeverity();
                    maxSeverityName = sc.getConcernName();
                    selectedPos = 3;
                }

                goalsConcerns.put("uneven_skin_tone", sc.getConcernAbsoluteSeverity());
            }
        }

        // maxSeverityName stays null unless some severity is above zero; only then are the highest
        // concern and the concern map written to the user info and saved.
        if(maxSeverityName != null) {
            DataManager dataManager = DataManager.getInstance(ctx);
            dataManager.getUserInfo().setHighestSeveritySkinCondition(maxSeverityName);
            dataManager.getUserInfo().setSkinConcerns(goalsConcerns);
            dataManager.saveUserInfo();
        }

        // Concern images arrive as Base64 text, so they are decoded into bytes and then into a
        // bitmap, unlike the other overload, which passes a picture string to ImageUtils.
        byte[] img = Base64.decode(images.get(selectedPos), Base64.DEFAULT);
        imResult.setImageBitmap(BitmapFactory.decodeByteArray(img,0, img.length));

        selectPos(selectedPos);

        skipStep();
    }

    /**
     * After 200 ms posted on the analysis view, the chosen slot gets its own colour and animates
     * its primary progress to its tag value. Every other slot gets the neutral colour and animates
     * its secondary progress. Each tag must already hold an int when this runs.
     */
    private void selectPos(final int pos) {
        layAnalysis.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < progressBars.size(); i++) {
                    ProgressBar progressBar = progressBars.get(i);
                    TextView textView = textViews.get(i);

                    if (i == pos) {
                        textView.setTextColor(textColorsSelected.get(i));
                        setProgressAnimated(progressBar, (int) progressBar.getTag(), false);
                    } else {
                        textView.setTextColor(ContextCompat.getColor(ctx, R.color.auro_metal_saurus));
                        setProgressAnimated(progressBar, (int) progressBar.getTag(), true);
                    }
                }
            }
        }, 200);
    }

    private void showFailedMessage(String s, final View.OnClickListener listener) {
        txError.setText(s);
        // The try-again listener clears itself after its first click, so a retry runs once until
        // showFailedMessage sets a new listener.
        btTryAgain.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                listener.onClick(view);
                btTryAgain.setOnClickListener(null);
            }
        });

        layAnalysis.setVisibility(View.INVISIBLE);
        imWriting.setVisibility(View.GONE);
        layError.setVisibility(View.VISIBLE);
    }

    /**
     * Animates from the bar's current primary or secondary value to the target over 500 ms. For
     * example, from 0 to 57 the bar passes through the in-between values that the update listener
     * writes.
     */
    private void setProgressAnimated(final ProgressBar progressBar, int value, final boolean secondary) {
        ValueAnimator animator = ValueAnimator.ofInt(secondary ? progressBar.getSecondaryProgress() : progressBar.getProgress(), value);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(secondary) {
                    progressBar.setSecondaryProgress((Integer) animation.getAnimatedValue());
                } else {
                    progressBar.setProgress((Integer) animation.getAnimatedValue());
                }
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * When the results broadcast arrives, the receiver clears the flag and unregisters itself,
     * with any exception only printed. It then runs init, which reads the new DataManager state
     * and shows the error or the result.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiverRegistered = false;
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            init();
        }
    };

    /**
     * On collection this makes a last attempt to unregister; an exception, such as for a receiver
     * that is not registered, is printed and ignored.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            ctx.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

    /**
     * Opens the results screen as a modal without the new-scan button or ideal skin, sliding in
     * from the bottom while this screen stays unchanged.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(ctx, SkinResultsActivity.class);
        intent.putExtra("enableNewScanBtn", false);
        intent.putExtra("showIdealSkin", false);
        intent.putExtra("modalMode", true);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_no_change);
    }

    /**
     * After one second, on the calling thread's looper, a message flagged notifyWhenReady has the
     * flag cleared and then calls onSkip on the chat activity. Clearing the flag first means a
     * later rebind of the same message does not skip again.
     */
    private void skipStep() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(item.isNotifyWhenReady()) {
                    item.setNotifyWhenReady(false);
                    chatAdapter.getChatActivity().onSkip();
                }
            }
        }, 1000);
    }
}
