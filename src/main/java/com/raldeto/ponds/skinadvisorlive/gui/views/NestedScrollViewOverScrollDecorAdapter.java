package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.support.v4.widget.NestedScrollView;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Tells the over-scroll bounce effect whether a NestedScrollView is at its top or bottom end.
 */
public class NestedScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    private final NestedScrollView scrollView;

    public NestedScrollViewOverScrollDecorAdapter(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public View getView() {
        return scrollView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        return !scrollView.canScrollVertically(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !scrollView.canScrollVertically(1);
    }
}
