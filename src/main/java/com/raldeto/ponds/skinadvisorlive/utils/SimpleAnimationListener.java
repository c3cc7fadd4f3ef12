package com.raldeto.ponds.skinadvisorlive.utils;

import android.view.animation.Animation;

/**
 * AnimationListener whose callbacks do nothing, so a caller overrides only the ones it needs.
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
        // nothing by default
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // nothing by default
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing by default
    }
}
