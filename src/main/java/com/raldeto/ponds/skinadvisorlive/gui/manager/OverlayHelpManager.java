/*
 * Runs a step-by-step help overlay over an activity: it highlights one view at a time through an
 * OverlayView and can show an HTML message bubble with a next button for each step. A showOverlay
 * call resets the step index, fades the overlay in, arms the auto-hide timer and draws the first
 * step. After that, a tap on the overlay or the next button calls advanceStep, which fades out and
 * then either moves on through showNextStep or hands control to the FlowListener. Once the last
 * view has been passed, or the timer fires, dismiss hides the overlay and reports completion to
 * the listener.
 */
package com.raldeto.ponds.skinadvisorlive.gui.manager;

import android.support.annotation.Nullable;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.OverlayView;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OverlayHelpManager extends OnOneOffClickListener {

    private final OverlayView overlayView;
    private final View overlayLayout;
    private final View layMens;
    private final View layBubble;
    private TextView btNext;
    /**
     * Index into views of the step now shown; the auto-hide timer compares it to tell whether the
     * user has moved on.
     */
    private int curPos = 0;
    private int color;
    private List<View> views;
    /**
     * Dim strength passed to OverlayView for every step of the current run; setupOverlay
     * recomputes it on each showOverlay call.
     */
    private float alpha = 1f;
    private FlowListener flowListener;
    /**
     * Optional per-step messages matched to views by index; null, a shorter list or a null entry
     * means no bubble for that step.
     */
    private List<String> messages = null;
    private BaseToolbarActivity ctx;
    private TextView txMens;
    private Animation animMensIn;
    /**
     * Guards dismiss so the fade, the hide and onFlowCompleted run once per run, even if the timer
     * and the last step both end it.
     */
    private boolean dismissed = false;
    /**
     * The value 1 means "not set", so the default alpha rule in setupOverlay applies.
     */
    private float customAlpha = 1f;
    private boolean blockTouches = false;
    private boolean autoHide = true;
    private boolean dismissOnTouch = true;
    /**
     * One-shot label for the next button; advanceStep resets it to null, so a custom label lasts
     * only until the user advances.
     */
    private String nextBtnText = null;

    /**
     * Looks up the overlay views by id in the activity's layout, so the activity must include the
     * base overlay layout with these ids. It also preloads the bubble and button animations and
     * makes this object the click handler of the next button.
     */
    public OverlayHelpManager(BaseToolbarActivity ctx) {
        this.ctx = ctx;
        overlayView = (OverlayView) ctx.findViewById(R.id.overlay_view);
        overlayLayout = ctx.findViewById(R.id.base_layOverlay);
        layMens = overlayLayout.findViewById(R.id.overlay_layMens);
        layBubble = overlayLayout.findViewById(R.id.overlay_layBubble);
        btNext = (TextView) overlayLayout.findViewById(R.id.overlay_btNext);
        txMens = (TextView) overlayLayout.findViewById(R.id.overlay_txMens);
        overlayView.setStatusBarHeigh(UiUtils.getStatusHeight(ctx));
        animMensIn = AnimationUtils.loadAnimation(ctx, R.anim.fade_in_bottom);
        animNextIn = AnimationUtils.loadAnimation(ctx, R.anim.alpha_in);
        // Delays the button fade-in by the bubble animation's length, so the button appears only
        // after the bubble has slid in.
        animNextIn.setStartOffset(animMensIn.getDuration());
        btNext.setOnClickListener(this);
    }

    public void setBlockTouches(boolean blockTouches) {
        this.blockTouches = blockTouches;
    }

    public void setNextBtnText(String nextBtnText) {
        this.nextBtnText = nextBtnText;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setFlowListener(@Nullable FlowListener flowListener) {
        this.flowListener = flowListener;
    }

    public void showOverlay(final View view, int color) {
        showOverlay(view, color, false);
    }

    /**
     * Wraps the single view in a one-element list. With no messages, no bubble is shown.
     */
    public void showOverlay(final View view, int color, boolean inverse) {
        showOverlay(new ArrayList<View>() {{
            add(view);
        }}, color, inverse);
    }

    public void showOverlay(final View view, final String mens, int color, boolean inverse) {
        showOverlay(new ArrayList<View>() {{
            add(view);
        }}, new ArrayList<String>() {{
            add(mens);
        }}, color, inverse);
    }

    /**
     * Picks the dim alpha for the run. With no custom alpha it is 1, or 0.2 when inverse is true;
     * any custom value other than 1 is used as it is, for example 0.5 gives 0.5 in both modes.
     */
    private void setupOverlay(boolean inverse) {
        overlayView.setInverse(inverse);
        if (customAlpha == 1f) {
            alpha = 1f;
            if (inverse) {
                alpha = 0.2f;
            }
        } else {
            alpha = customAlpha;
        }
        overlayLayout.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.alpha_in));
        // The overlay is made visible in a posted runnable, so the change happens on a later pass
        // of the UI queue after the fade-in has been started.
        overlayLayout.post(new Runnable() {
            @Override
            public void run() {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Takes the bottom margin in dp and converts it to pixels before writing it to the bubble
     * container's layout params.
     */
    public void setMensBottomMargin(int marginDp) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layMens.getLayoutParams();
        lp.bottomMargin = (int) Utils.convertDpToPixel(marginDp);
        layMens.setLayoutParams(lp);
    }

    public void setCustomAlpha(float customAlpha) {
        this.customAlpha = customAlpha;
    }

    public void showOverlay(final List<View> views, int color, boolean inverse) {
        showOverlay(views, null, color, inverse);
    }

    /**
     * Main entry point. An empty list is ignored and nothing is shown. Otherwise the state is
     * reset and color, views and messages are stored before showView reads them.
     */
    public void showOverlay(final List<View> views, final List<String> messages, int color, boolean inverse) {
        if (views.size() > 0) {
            curPos = 0;
            dismissed = false;
            setupOverlay(inverse);
            programAutoHide();
            this.color = color;
            this.views = views;
            this.messages = messages;
            showView();
        }
    }

    /**
     * Schedules a check 6000 ms ahead against the step shown now. If the user is still on that
     * step, the overlay is dismissed with animation. If the step has changed, the check is
     * scheduled again for the new step. For example, a move to step 1 at 4 s leads to a new check
     * that fires 6 s after the first check ran.
     */
    private void programAutoHide() {
        if (autoHide) {
            final int pos = curPos;
            overlayLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the runnable runs, so calling setAutoHide(false) during a
                    // run stops the pending timer.
                    if (autoHide) {
                        if (curPos == pos) {
                            dismiss(true);
                        } else {
                            programAutoHide();
                        }
                    }
                }
            }, 6000);
        }
    }

    /**
     * Draws the current step. An index past the end means the walkthrough is finished, and the
     * overlay is dismissed without animation.
     */
    private void showView() {
        if (curPos < views.size()) {
            View view = views.get(curPos);
            overlayView.setFocusView(view, color, alpha);
            // Consumes every touch on the overlay so nothing reaches the views beneath it. A touch
            // advances the step only when dismissOnTouch is set.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (dismissOnTouch) {
                        advanceStep();
                    }
                    return true;
                }
            });
            if (messages != null) {
                if (messages.size() > curPos) {
                    String mens = messages.get(curPos);
                    if (mens != null) {
                        txMens.setText(Html.fromHtml(mens));
                        // A custom label wins. Otherwise the last step reads "thanks" and the
                        // first step "next"; any other step reads "got it". So a one-step run
                        // shows "thanks".
                        if (nextBtnText != null) {
                            btNext.setText(nextBtnText);
                        } else {
                            if (curPos == views.size() - 1) {
                                btNext.setText(StringsManager.getString(R.string.thanks));
                            } else {
                                if (curPos == 0) {
                                    btNext.setText(StringsManager.getString(R.string.next));
                                } else {
                                    btNext.setText(StringsManager.getString(R.string.got_it));
                                }
                            }
                        }
                        layBubble.startAnimation(animMensIn);
                        btNext.startAnimation(animNextIn);
                        layMens.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            dismiss(false);
        }
    }

    private final Animation animNextIn;

    /**
     * Fades the overlay out and acts 250 ms later, after the fade. The touch listener is removed
     * first, so extra taps during the delay cannot queue a second advance. The view passed to the
     * listener is captured before the delay.
     */
    public void advanceStep() {
        if (curPos < views.size()) {
            final View view = views.get(curPos);
            overlayView.setOnTouchListener(null);
            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.alpha_out);
            overlayView.startAnimation(animation);
            nextBtnText = null;
            overlayView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean showStep = true;
                    // When onFlowStep returns true, the listener takes over: the highlight is
                    // cleared and the step index is left unchanged, so the caller can resume later
                    // with showNextStep.
                    if (flowListener != null) {
                        showStep = !flowListener.onFlowStep(view);
                    }
                    if (showStep) {
                        showNextStep();
                    } else {
                        overlayView.clearView();
                    }
                }
            }, 250);
        }
    }

    /**
     * Advances the index and hides the previous bubble before showView, which shows the bubble
     * again only if the new step has a message.
     */
    public void showNextStep() {
        curPos++;
        layMens.setVisibility(View.GONE);
        showView();
        overlayView.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.alpha_in));
    }

    /**
     * With animate set, the layout fades out and is hidden after 290 ms. Without it, hiding is
     * posted with no delay. In both cases onFlowCompleted is called after the layout is gone.
     */
    public void dismiss(boolean animate) {
        if (!dismissed) {
            dismissed = true;
            int delay = 0;
            if (animate) {
                overlayLayout.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.alpha_out));
                delay = 290;
            }
            overlayLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayLayout.setVisibility(View.GONE);
                    if (flowListener != null) {
                        flowListener.onFlowCompleted();
                    }

                }
            }, delay);
        }
    }

    @Override
    public void onOneClick(View view) {
        advanceStep();
    }

    /**
     * onFlowStep gets the view of the step just finished; returning true stops the automatic
     * advance. onFlowCompleted is called once when the overlay is dismissed.
     */
    public interface FlowListener {
        boolean onFlowStep(View view);

        void onFlowCompleted();
    }
}
