package com.raldeto.ponds.skinadvisorlive.utils;

import android.transition.Transition;

/**
 * TransitionListener whose callbacks do nothing, so a caller overrides only the ones it needs.
 */
public abstract class SimpleTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
        // nothing by default
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // nothing by default
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        // nothing by default
    }

    @Override
    public void onTransitionPause(Transition transition) {
        // nothing by default
    }

    @Override
    public void onTransitionResume(Transition transition) {
        // nothing by default
    }
}
