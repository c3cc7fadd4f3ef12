// Stand-in for overscroll-decor's vertical bounce: dragging past either end moves the view with resistance, releasing springs it back.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements View.OnTouchListener {

    private static final float RESISTANCE = 0.5f;
    private static final long BOUNCE_BACK_MS = 300;

    private final IOverScrollDecoratorAdapter adapter;
    private float lastY;

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter) {
        adapter = viewAdapter;
        View view = viewAdapter.getView();
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - lastY;
                lastY = event.getRawY();
                float offset = view.getTranslationY();
                if (offset == 0 && !(dy > 0 && adapter.isInAbsoluteStart()) && !(dy < 0 && adapter.isInAbsoluteEnd())) {
                    return false;
                }
                float next = offset + dy * RESISTANCE;
                if (offset * next < 0) {
                    next = 0; // dragged back past the resting position
                }
                view.animate().cancel();
                view.setTranslationY(next);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (view.getTranslationY() != 0) {
                    view.animate().translationY(0).setDuration(BOUNCE_BACK_MS).setInterpolator(new DecelerateInterpolator()).start();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
