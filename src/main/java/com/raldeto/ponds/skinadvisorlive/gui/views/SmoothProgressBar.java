/*
 * Progress bar whose secondary progress animates linearly from its current value to a target over
 * stepDuration ms, 5000 by default. A new call cancels a running animation, so the next one starts
 * from wherever the cancelled one stopped.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    private int stepDuration = 5000;
    private ObjectAnimator objectAnimator;

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStepDuration(int stepDuration) {
        this.stepDuration = stepDuration;
    }

    public void setSecondaryProgressAnimated(int to) {
        if(objectAnimator != null && objectAnimator.isRunning()) {
            objectAnimator.cancel();
        }
        // ObjectAnimator calls setSecondaryProgress by reflection on each frame. The duration is
        // the same for every call, whatever distance is covered.
        objectAnimator = ObjectAnimator.ofInt(this, "secondaryProgress", getSecondaryProgress(), to);
        objectAnimator.setDuration(stepDuration);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
        invalidate();
    }
}
