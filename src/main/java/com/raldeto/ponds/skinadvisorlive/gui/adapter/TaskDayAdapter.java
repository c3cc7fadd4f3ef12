/*
 * Drives a horizontal day picker for a 28-day program whose adapter positions equal program days:
 * 0 is a spacer header, 1–28 are days, 29 is a spacer footer. The touch listener and scroll
 * listener cooperate: a drag sums dx into scrolled, and on release, or once the drag passes half
 * the selected item's width, the selection moves one day in the drag direction. centerInItem then
 * smooth-scrolls the selected item to the middle while blockTouches rejects input. A selection
 * change tells the listener the new date and rebinds the old and new items, which resize and copy
 * the day and date into the main text views.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class TaskDayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int T_HEADER = 1;
    private final int T_DAY = 2;
    private final int T_FOOTER = 3;
    private final Activity ctx;
    private TextView mainTxDay;
    private TextView mainTxDate;
    private OnDaySelectedListener listener;
    private LinearLayoutManager layoutManager;
    private final RecyclerView recyclerView;
    /**
     * One-based program day of today, at least 1; it can exceed 28.
     */
    private int todayDaysOfProgram;
    private int currentItem = 0;
    /**
     * Null when no drag is being tracked; reset to 0 on ACTION_DOWN and grown by onScrolled, so
     * recentring scrolls are not counted.
     */
    private Integer scrolled = null;
    private boolean cancelScroll = false;
    /**
     * True while a recenter is running; cleared by the delayed runnable in centerInItem or by a
     * no-op setNewPosition.
     */
    private boolean blockTouches = false;
    /**
     * Matches the 75 width set by selectDay; used for the drag threshold and for placing unlaid
     * items.
     */
    private float widthCenterItem = Utils.convertDpToPixel(75);
    private boolean isRTL = UiUtils.isRTL();

    public TaskDayAdapter(Activity ctx, LinearLayoutManager layoutManager, RecyclerView recyclerView,
                          @NonNull OnDaySelectedListener listener, View rootView) {
        this.ctx = ctx;
        mainTxDay = (TextView) rootView.findViewById(R.id.ftasks_txDay);
        mainTxDate = (TextView) rootView.findViewById(R.id.ftasks_txDate);
        this.listener = listener;
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        // Consuming every fling stops the list from coasting, so only centerInItem moves it after
        // release.
        this.recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                return true;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only non-final events of an ordinary drag return false, letting RecyclerView
                // scroll under the finger.
                boolean consumed = true;
                // Any event while blocked re-runs actionUp; with scrolled already null this just
                // recenters the current item.
                if (blockTouches) {
                    actionUp();
                } else if (cancelScroll) {
                    // Once the threshold is passed, the rest of the gesture is swallowed until the
                    // finger lifts, then one step is taken.
                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        cancelScroll = false;
                        actionUp();
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        scrolled = 0;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        actionUp();
                    } else {
                        consumed = false;
                    }
                }
                return consumed;
            }

            // In RTL the sign is flipped so that a drag toward later days still increments.
            // Example in LTR: scrolled = 50 gives calculatePosition(50), i.e. currentItem + 1.
            void actionUp() {
                blockTouches = true;
                if (scrolled != null) {
                    int totalScrolled = scrolled;
                    scrolled = null;
                    calculatePosition((isRTL ? -1 : 1) * totalScrolled);
                } else {
                    centerInItem(currentItem);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (scrolled != null) {
                    scrolled += dx;
                    Log.d("Distance", String.valueOf(scrolled) + "px");
                    // Example: if widthCenterItem is 150 px, the 76th pixel of drag sets
                    // cancelScroll.
                    if (Math.abs(scrolled) > widthCenterItem / 2) cancelScroll = true;
                }
            }
        });
        updateTodayDaysOfProgram(); // Actualizamos el día del programa actual
        // Lo situamos en el día del programa que estamos
        if (todayDaysOfProgram > 28)
            currentItem = 28;
        else currentItem = todayDaysOfProgram;
        // The value is clamped first because only 28 day slots exist. This jump only brings the
        // item into view and does not center it.
        layoutManager.scrollToPosition(currentItem); // Se hace directamente, sin transición
    }

    /**
     * Actualiza el día del programa en el que estamos.
     */
    public void updateTodayDaysOfProgram() {
        // Adds one to make the program day one-based; non-positive results are floored to day 1.
        todayDaysOfProgram = DataManager.getInstance(ctx).
                getUserInfo().getDaysOfProgram() + 1;
        if (todayDaysOfProgram <= 0) todayDaysOfProgram = 1;
    }

    /**
     * Selecciona una fecha.
     *
     * @param date Fecha a seleccionar.
     */
    public void selectDate(Date date) {
        long daysFromToday = Utils.getDaysFromToday(date.getTime());
        // The day offset from Utils is subtracted from today's program day and clamped to 1–28.
        // setNewPosition still rejects days after today.
        int newPosition = (int) (todayDaysOfProgram - daysFromToday);
        if (newPosition > 28) newPosition = 28;
        if (newPosition < 1) newPosition = 1;
        setNewPosition(newPosition);
    }

    /**
     * Only the sign of the distance matters, so at most one day is moved.
     */
    private void calculatePosition(int scrolled) {
        blockTouches = true;
        int newPosition = currentItem;
        if (scrolled > 0) newPosition++;
        else if (scrolled < 0) newPosition--;
        setNewPosition(newPosition);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Accepts only days 1 to min(today, 28). A rejected move still recenters, snapping back.
     * Example: today is day 5 and day 5 is selected; stepping forward gives 6, which is rejected.
     * The same position just unblocks touches.
     */
    private void setNewPosition(int newPosition) {
        if (currentItem != newPosition) {
            final int oldPos = currentItem;
            if (newPosition > 0 && newPosition <= todayDaysOfProgram &&
                    newPosition <= 28) {
                currentItem = newPosition;
                // Rebinding is posted so it runs after the current touch or scroll handling;
                // oldPos is captured because currentItem is already updated.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(currentItem);
                        notifyItemChanged(oldPos);
                    }
                });
                listener.onDaySelected(getDate(currentItem));
            }
            recyclerView.stopScroll();
            centerInItem(currentItem);
        } else blockTouches = false;
    }

    public void nextDay() {
        // Ignored while a recenter is pending; a positive step means the next day.
        if (!blockTouches) calculatePosition(1);
    }

    public void prevDay() {
        if (!blockTouches) calculatePosition(-1);
    }

    /**
     * Posts a full rebind, which also resizes the spacers, then snaps back to the current item.
     */
    public void centerInCurrentItem() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
        recyclerView.stopScroll();
        centerInItem(currentItem);
    }

    /**
     * If the item is laid out, the list scrolls by the gap between its center and the list's
     * center. Example with scrollX 0: width 1000, left 600, item width 150 gives 675 − 500 = 175
     * px. Touches reopen after a fixed 900 ms. Otherwise the list jumps so the item sits near the
     * middle and retries after 300 ms, staying blocked meanwhile.
     */
    private void centerInItem(final int position) {
        blockTouches = true;
        View view = layoutManager.findViewByPosition(position);
        if (view != null) {
            recyclerView.computeHorizontalScrollOffset();
            int center = recyclerView.getScrollX() + recyclerView.getWidth() / 2;
            int dx = view.getLeft() + view.getWidth() / 2 - center;
            recyclerView.smoothScrollBy(dx, 0);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blockTouches = false;
                }
            }, 900);
        } else {
            layoutManager.scrollToPositionWithOffset(position,
                    (int) (recyclerView.getWidth() / 2 - widthCenterItem / 2));
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerInItem(position);
                }
            }, 300);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header and footer share one layout; their holders differ in visibility and click
        // handling.
        switch (viewType) {
            case T_HEADER:
                View viewHeader = inflater.inflate(R.layout.item_routine_day_footer_header,
                        parent, false);
                holder = new HeaderHolder(viewHeader);
                break;
            case T_DAY:
                View viewDay = inflater.inflate(R.layout.item_routine_day, parent, false);
                holder = new ViewHolder(viewDay);
                break;
            case T_FOOTER:
                View viewFooter = inflater.inflate(R.layout.item_routine_day_footer_header,
                        parent, false);
                holder = new FooterHolder(viewFooter);
                break;
            default:
                View viewDef = inflater.inflate(R.layout.item_routine_day, parent, false);
                holder = new ViewHolder(viewDef);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case T_HEADER:
                ((HeaderHolder) holder).bind();
                break;
            case T_DAY:
                ((ViewHolder) holder).bind(position);
                break;
            case T_FOOTER:
                ((FooterHolder) holder).bind();
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Keeps adapter position equal to program day, which getDate, bind and currentItem all
        // rely on.
        if (position == 0) return T_HEADER;
        else if (position == getItemCount() - 1) return T_FOOTER;
        else return T_DAY;
    }

    @Override
    public int getItemCount() {
        // 28 day items plus the header and the footer.
        return 30; // Header y footer
    }

    /**
     * Offsets from today by the day difference. Example: day 3 while today is day 5 gives two days
     * ago.
     */
    public Date getDate(int programDay) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, programDay - todayDaysOfProgram);
        return cal.getTime();
    }

    public interface OnDaySelectedListener {
        void onDaySelected(Date date);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txDay;
        private TextView txDate;
        private TextView txProgTotal;

        public ViewHolder(View itemView) {
            super(itemView);
            txDay = (TextView) itemView.findViewById(R.id.itday_txDay);
            txDate = (TextView) itemView.findViewById(R.id.itday_txDate);
            txProgTotal = (TextView) itemView.findViewById(R.id.itday_txProgTotal);
        }

        /**
         * The day number is colored by its relation to today: accent for today (or for day 28 once
         * past it), light for future days, dark for past days. The selected item also mirrors its
         * values into the main text views.
         */
        public void bind(final int position) {
            txDay.setText(NumberFormat.getInstance().format(position));
            Date date = getDate(position);
            String dateToShow = Utils.getSimpleDateToShow(date.getTime());
            txDate.setText(dateToShow);
            if (position == todayDaysOfProgram || (todayDaysOfProgram > 28 && position == 28)) {
                txDay.setTextColor(Utils.getColorTheme(ctx, R.attr.colorAccent));
            } else {
                if (position > todayDaysOfProgram) {
                    txDay.setTextColor(ContextCompat.getColor(ctx, R.color.lighter_manatee));
                } else {
                    txDay.setTextColor(ContextCompat.getColor(ctx, R.color.dark_jungle_green));
                }
            }
            if (position == currentItem) {
                mainTxDate.setText(dateToShow);
                mainTxDay.setText(NumberFormat.getInstance().format(position));
                mainTxDay.setTextColor(txDay.getCurrentTextColor());
                selectDay();
            } else {
                unselectDay();
            }
        }

        /**
         * Widens to the width used by widthCenterItem and hides its own texts, since the main text
         * views show them.
         */
        public void selectDay() {
            changeWidth(75);
            txDay.setTextSize(29);
            txDay.setVisibility(View.INVISIBLE);
            txDate.setVisibility(View.INVISIBLE);
            txProgTotal.setVisibility(View.INVISIBLE);
        }

        public void changeWidth(int width) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = (int) Utils.convertDpToPixel(width);
            itemView.setLayoutParams(lp);
        }

        /**
         * Acts only on an item previously shown as selected (date INVISIBLE), restoring the
         * compact 40 width.
         */
        public void unselectDay() {
            if (txDate.getVisibility() == View.INVISIBLE) {
                txDate.setVisibility(View.GONE);
                txProgTotal.setVisibility(View.GONE);
                txDay.setVisibility(View.VISIBLE);
                txDay.setTextSize(14);
                changeWidth(40);
            }
        }
    }

    /**
     * Invisible spacer half the list's width so day 1 can reach the center.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        View btItem;

        public HeaderHolder(View itemView) {
            super(itemView);
            btItem = itemView.findViewById(R.id.itdayfoot_item);
            btItem.setVisibility(View.INVISIBLE);
        }

        public void bind() {
            ViewGroup.LayoutParams lp = btItem.getLayoutParams();
            // getWidth() is 0 before layout, so the spacer only takes effect when bound after the
            // list is measured.
            lp.width = recyclerView.getWidth() / 2;
            btItem.setLayoutParams(lp);
        }
    }

    /**
     * Spacer that lets day 28 reach the center; it doubles as a button shown from program day 28
     * on.
     */
    private class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View btItem;

        public FooterHolder(View itemView) {
            super(itemView);
            btItem = itemView.findViewById(R.id.itdayfoot_item);
            btItem.setOnClickListener(this);
            btItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While a drag is tracked, the button swallows touches so dragging across it
                    // never clicks.
                    return scrolled == null ? v.onTouchEvent(event) : true;
                }
            });
        }

        public void bind() {
            ViewGroup.LayoutParams lp = btItem.getLayoutParams();
            lp.width = recyclerView.getWidth() / 2;
            btItem.setLayoutParams(lp);
            if (todayDaysOfProgram >= 28) btItem.setVisibility(View.VISIBLE);
            else btItem.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            // The literal string is passed as-is to ChatActivity.getIntent along with false.
            ctx.startActivity(ChatActivity.getIntent(ctx, "New Program Selection",
                    false));
        }
    }
}
