/*
 * Makes fullScroll retry after the next layout pass when the immediate call leaves the scroll
 * position unchanged. The pending direction is held in desiredScrollY, with -1 meaning none. At
 * most one global layout listener is registered at a time, and it performs the deferred scroll
 * once and removes itself.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class ZNestedScrollView extends NestedScrollView {

    private int desiredScrollY = -1;
    private ViewTreeObserver.OnGlobalLayoutListener gol;

    public ZNestedScrollView(Context context) {
        super(context);
    }

    public ZNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean fullScroll(int direction) {
        int scrollY = getScrollY();
        boolean res = super.fullScroll(direction);
        // Each call clears any pending request first, so a scroll that moves cancels an earlier
        // deferred one.
        desiredScrollY =  -1;

        if(scrollY == getScrollY()) {
            // Stores the direction constant passed to fullScroll, not a y position.
            desiredScrollY = direction;
            // If a listener is already waiting, only the stored direction changes, so the latest
            // call wins.
            if(gol == null) {
                final ViewTreeObserver vto = getViewTreeObserver();
                gol = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if(desiredScrollY != -1) {
                            // Calling the superclass version skips this override, so the deferred
                            // attempt cannot schedule itself again.
                            ZNestedScrollView.super.fullScroll(desiredScrollY);
                            desiredScrollY = -1;
                        }
                        // The captured observer may no longer be alive by now, so removal falls
                        // back to the view's current observer.
                        ViewTreeObserver obs = vto.isAlive() ? vto : getViewTreeObserver();
                        obs.removeGlobalOnLayoutListener(this);
                        gol = null;
                    }
                };
                vto.addOnGlobalLayoutListener(gol);
            }
        }

        // Reflects only the immediate attempt. The outcome of a deferred scroll is not reported.
        return res;
    }
}
