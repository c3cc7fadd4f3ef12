/*
 * Horizontal scroller over a row of item views inside siit_laySIIValues that snaps an item with a
 * non-null value to the centre and reports it to a listener. Children are expected to be
 * index-aligned with the item list, and setFeatureItems must run after they are laid out because
 * it reads their edges. During a drag, the item under the centre is reported. A slow release snaps
 * at once. A fast release sets trackScroll, and onScrollChanged then snaps once the fling slows or
 * the centre leaves the padded data range.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.List;

public class TrendsChartScroll extends HorizontalScrollView
        implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * Null when there are no items with data; every handler then returns early.
     */
    private LinearLayout layoutItems;
    private List<SIIValue> mItems = null;
    private boolean trackScroll = false;
    private int lastScroll = 0;

    /**
     * Indexes of the first and last items with a non-null value, or -1 when there are none.
     */
    private int firstDataItem = -1;
    private int lastDataItem = -1;

    /**
     * Content-x bounds for the centre, 200 dp beyond the first and last data items. Crossing them
     * during a fling forces a snap.
     */
    private float minXPos = 0;
    private float maxXPos = 0;

    private OnItemFocusedListener onItemFocusedListener;

    public TrendsChartScroll(Context context) {
        super(context);
        init();
    }

    public TrendsChartScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrendsChartScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init(){

        // A single tracker is shared by every touch event for this view's lifetime.
        final VelocityTracker velocityTracker = VelocityTracker.obtain();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                velocityTracker.addMovement(event);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    trackScroll = false;
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    notifyItemFocus();
                }
                else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Units of 1 give pixels per millisecond, so 0.5 means 500 px/s. Returning
                    // true keeps this UP or CANCEL from the scroll view's own handling, so no
                    // fling starts and the snap is the only motion.
                    velocityTracker.computeCurrentVelocity(1);
                    if(Math.abs(velocityTracker.getXVelocity()) < 0.5) {
                        scrollToItem();
                        return true;
                    } else {
                        trackScroll = true;
                    }
                }

                // false lets HorizontalScrollView handle the event normally, including starting a
                // fling on a fast release.
                return false;
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so a detached view gets no scroll
        // callbacks.
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    public void setOnItemFocusedListener(OnItemFocusedListener onItemFocusedListener) {
        this.onItemFocusedListener = onItemFocusedListener;
    }


    /**
     * Establece la lista de items y el ancho de cada caja
     */
    public void setFeatureItems(List<SIIValue> items, int itemWidth){
        // Example values [null, 3, null, 5, null] give firstDataItem 1 and lastDataItem 3.
        mItems = items;

        firstDataItem = -1;
        lastDataItem = -1;
        for (int i=0; i < items.size(); i++){
            if(firstDataItem == -1 && items.get(i).getValue() != null) {
                firstDataItem = i;
             }
            if(items.get(i).getValue() != null) {
                lastDataItem = i;
            }
        }

        // An empty list, or one with only null values, disables focus reporting and snapping.
        if(firstDataItem == -1 || lastDataItem == -1) {
            layoutItems = null;
            return;
        }

        layoutItems = (LinearLayout) findViewById(R.id.siit_laySIIValues);
        float scrollPadding = Utils.convertDpToPixel(200f, getContext());
        minXPos = layoutItems.getChildAt(firstDataItem).getLeft() - scrollPadding;
        maxXPos = layoutItems.getChildAt(lastDataItem).getRight() + scrollPadding;

        // The starting position assumes every item is itemWidth wide. RTL starts near the first
        // data item, other layouts near the last, and scrollToItem then snaps to the nearest data
        // item.
        if(UiUtils.isRTL())
            scrollTo((int)(firstDataItem * itemWidth -  scrollPadding),0);

        else
             scrollTo((int)(lastDataItem * itemWidth +  scrollPadding),0);

        scrollToItem();

    }

    private void notifyItemFocus() {
        if(onItemFocusedListener == null || layoutItems == null)
            return;

        // center is the content x at the horizontal middle of the viewport.
        int center = getScrollX() + getWidth()/2;
        int childrenNum = layoutItems.getChildCount();

             // Only the data range is searched. A centre over a null-valued item returns without
             // notifying, and a centre outside the range notifies nothing.
             for (int i = firstDataItem; i < childrenNum && i <= lastDataItem; i++) {
            View view  = layoutItems.getChildAt(i);
            int left = view.getLeft();
            int itemWidth = view.getWidth();
            if (center >= left && center <= (left + itemWidth)) {
                SIIValue item = mItems.get(i);
                if (item.getValue() != null)
                    onItemFocusedListener.onItemFocused(item);
                return;
            }
        }
    }



    public void scrollToItem() {
       if(layoutItems == null) return;
        // Reset so the next fling's first scroll callback is measured against 0.
        lastScroll = 0;

        int center = getScrollX() + getWidth()/2;
        int childrenNum = layoutItems.getChildCount();
        int prevElement = 0;
        // Walks children left to right, recording in prevElement the last data item passed before
        // the centre. For a null item inside the data range, that is the nearest data item to its
        // left.
        for(int i=0; i<childrenNum; i++) {
            View view = null;
            try {
                view = layoutItems.getChildAt(i);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if(view != null) {
                int left = view.getLeft();
                int itemWidth = view.getWidth();
                // Assumes mItems has at least as many entries as there are child views.
                SIIValue siiValue = mItems.get(i);

                if (center >= left && center <= (left + itemWidth)) {
                    int targetPosition = i;
                    if (i < firstDataItem) {
                        targetPosition = firstDataItem;
                        view = layoutItems.getChildAt(targetPosition);
                    } else if (i > lastDataItem) {
                        targetPosition = lastDataItem;
                        view = layoutItems.getChildAt(targetPosition);
                    } else if (siiValue.getValue() == null) {
                        // Look for the closest item with data
                        int nextElement = getNextDataItem(targetPosition);
                        // Picks the nearer data neighbour, and ties go to the previous one.
                        // Example at index 4: with data at 2 and 5, 1 < 2 picks 5. With data at 3
                        // and 5, 1 < 1 fails and 3 is picked.
                        if(nextElement != -1 && (nextElement - targetPosition) < (targetPosition - prevElement)) {
                            targetPosition = nextElement;
                        } else {
                            targetPosition = prevElement;
                        }
                        view = layoutItems.getChildAt(targetPosition);
                    }

                    // The scroll delta moves the target's centre under the viewport centre, and
                    // the listener is told the target right away.
                    int targetCenter = view.getLeft() + view.getWidth() / 2;
                    smoothScrollBy(targetCenter - center, 0);

                    if (onItemFocusedListener != null) {
                        onItemFocusedListener.onItemFocused(mItems.get(targetPosition));
                    }
                    return;
                } else {
                    if(siiValue.getValue() != null)
                        prevElement = i;
                }
            }
        }
    }

    /**
     * Returns the first index after startFrom with a non-null value, or -1 if there is none.
     */
    private int getNextDataItem(int startFrom) {
        for(int i=startFrom + 1; i<mItems.size(); i++) {
            SIIValue it = mItems.get(i);
            if(it.getValue() != null)
                return i;
        }
        return -1;
    }

    @Override
    public void onScrollChanged() {
        if(trackScroll) {
            int center = getScrollX() + getWidth()/2;
            // Snaps when the centre passes a bound or the scroll moved under 5 px since the last
            // callback. trackScroll is cleared first so the snap's own scrolling is not tracked.
            if (center < minXPos || center > maxXPos || Math.abs(getScrollX()-lastScroll) < 5) {
                trackScroll = false;
                scrollBy(0,0);
                scrollToItem();
            } else {
                lastScroll = getScrollX();
            }
        }
    }

    public interface OnItemFocusedListener {
        void onItemFocused(SIIValue item);
    }
}
