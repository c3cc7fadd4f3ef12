/*
 * RecyclerView that drives the visibility of a separate gradient view, hiding it once the last
 * item is completely visible or when the list itself is not visible. The check runs on every
 * scroll and once after an adapter is set. It needs a LinearLayoutManager to ask for the last
 * completely visible position, so other managers are refused.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class OptionsRecyclerView extends RecyclerView {

    private View gradientView = null;
    private LinearLayoutManager mLayoutManager;

    public OptionsRecyclerView(Context context) {
        super(context);
    }

    public OptionsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGradientView(View gradientView) {
        this.gradientView = gradientView;
    }

    /**
     * This overload stores the typed manager that updateGradientVisibility dereferences. Until it
     * is called, mLayoutManager is null.
     */
    public void setLayoutManager(LinearLayoutManager layout) {
        mLayoutManager = layout;
        super.setLayoutManager(layout);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        throw new IllegalStateException("Only LinearLayoutManager can be assigned.");
    }

    @Override
    public void onScrolled(int dx, int dy) {
        updateGradientVisibility();
        super.onScrolled(dx, dy);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Posted so the check runs after the adapter's items have been laid out. Run immediately,
        // it would see no visible positions.
        post(new Runnable() {
            @Override
            public void run() {
                updateGradientVisibility();
            }
        });
    }

    public void updateGradientVisibility() {
        if (gradientView != null) {
            if (getVisibility() != View.VISIBLE) {
                gradientView.setVisibility(View.GONE);
            }
            else {
                int total = mLayoutManager.getItemCount();
                // Example: with 5 items and position 4 completely visible, the gradient hides.
                // With 0 items the gradient is shown. The else branch only switches GONE to
                // VISIBLE, so an INVISIBLE state set elsewhere is left alone.
                if (total > 0 && mLayoutManager.findLastCompletelyVisibleItemPosition() == (total - 1)) {
                    gradientView.setVisibility(View.GONE);
                }
                else if (gradientView.getVisibility() == View.GONE) {
                    gradientView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
