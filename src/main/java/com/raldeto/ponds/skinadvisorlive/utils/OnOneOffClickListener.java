/*
 * Click listener that lets one click through and then ignores clicks until reset() runs. By
 * default reset() is posted on the clicked view 3000 ms later; a negative delay turns this off, so
 * the subclass must call reset() itself.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import android.view.View;

public abstract class OnOneOffClickListener implements View.OnClickListener {
    private boolean clickable;
    private long autoResetDelay;

    {
        this.clickable = true;
        this.autoResetDelay = 3000;
    }

    public abstract void onOneClick(View v);

    @Override
    final public void onClick(View v) {
        if (this.clickable) {
            clickable = false;
            onOneClick(v);
            if (this.autoResetDelay >= 0) {
                resetDelayed(v, autoResetDelay);
            }
        }
    }

    public void setAutoResetDelay(long delay) {
        this.autoResetDelay = delay;
    }

    public void reset() {
        this.clickable = true;
    }

    public void resetDelayed(View view, long delay) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        }, delay);
    }
}
