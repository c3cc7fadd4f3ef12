/*
 * Shows the task cards for one day of a program in a vertical list, with a horizontal day strip
 * and previous/next buttons for changing days. The starting day comes from the "tasksDate"
 * argument or defaults to today. loadTasks queries DataManager on a background thread and hands
 * the cards to the adapter on the UI thread, dropping results if another day was selected
 * meanwhile. Day changes from TaskDayAdapter arrive through onDaySelected, which updates selDate,
 * reloads the cards and refreshes the buttons. Sync and clock-tick broadcasts, plus EventBus
 * events for cleared program data and finished tasks, keep the list current; receivers and the bus
 * are registered in onCreateView and released in onDestroy.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.event.TaskDoneEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.BaseContentDetailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.TaskDayAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.MSAShareDialog;
import com.raldeto.ponds.skinadvisorlive.gui.views.ExternalTextToggleButton;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.gui.views.MatrixImageView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for the previous/next buttons and as the day-selection listener
 * handed to TaskDayAdapter.
 */
public class TasksListFragment extends Fragment implements View.OnClickListener, TaskDayAdapter.OnDaySelectedListener {

    /**
     * Set in onCreate by casting the host activity, so this fragment can only be hosted by a
     * CardsActivity; any other host throws ClassCastException.
     */
    private CardsActivity ctx;
    /**
     * Cached root view: onCreateView builds and wires everything only while this is null, and
     * later calls return the same hierarchy without registering receivers or the bus again.
     */
    private View view;
    private RecyclerView rvCards;
    private LinearLayoutManager layoutManager;
    private TaskAdapter adapter;
    private DataManager dataManager;
    /**
     * Day whose cards are shown. It is read by the background loader, by refreshDaysButtons and by
     * the card holders when storing or reading the done state.
     */
    private Date selDate;
    private TaskDayAdapter taskDayAdapter;
    private NestedScrollView scrollView;
    private View progressBar;
    /**
     * Set when TaskDetailActivity is launched, so the onResume that follows its return keeps the
     * current day instead of jumping back to today.
     */
    private boolean detailOpened = false;
    /**
     * True only when a valid "tasksDate" argument was parsed, so the first onResume keeps that day
     * rather than resetting to today.
     */
    private boolean showArgDate = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = (CardsActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_task_cards, container, false);
            progressBar = view.findViewById(R.id.ftasks_pb);
            scrollView = (NestedScrollView) view.findViewById(R.id.ftasks_scroll);
            UiUtils.addOverscrollBounceEffect(scrollView);
            rvCards = (RecyclerView) view.findViewById(R.id.ftasks_rvList);
            layoutManager = new LinearLayoutManager(ctx);
            // Auto-measure lets the list take the full height of its cards inside the
            // NestedScrollView, and with nested scrolling turned off below, the outer scroll view
            // does all the scrolling.
            layoutManager.setAutoMeasureEnabled(true);
            rvCards.setLayoutManager(layoutManager);
            rvCards.setItemAnimator(new DefaultItemAnimator());
            rvCards.setNestedScrollingEnabled(false);
            adapter = new TaskAdapter(inflater);
            rvCards.setAdapter(adapter);

            dataManager = DataManager.getInstance(ctx);
            // Defaults to today. If the argument fails to parse, selDate stays today and
            // showArgDate stays false, so onResume then shows today's cards.
            selDate = new Date();
            if (getArguments() != null && getArguments().containsKey("tasksDate")) {
                try {
                    selDate = DBAdapter.dbDateFormat.parse(getArguments().getString("tasksDate"));
                    showArgDate = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Starts in the loading state. loadTasks swaps the spinner for the list and day header
            // only once at least two cards have arrived.
            progressBar.setVisibility(View.VISIBLE);
            rvCards.setVisibility(View.GONE);
            view.findViewById(R.id.ftasks_layDay).setVisibility(View.GONE);

            loadTasks();

            view.findViewById(R.id.ftasks_btPrev).setOnClickListener(this);
            view.findViewById(R.id.ftasks_btNext).setOnClickListener(this);

            TextView txProgreso = (TextView) view.findViewById(R.id.ftasks_txProgTotal);
            NumberFormat numberFormat = NumberFormat.getInstance();
            // The program length is shown as "/28", formatted for the locale. The same 28 caps the
            // next button in refreshDaysButtons.
            txProgreso.setText(String.format("/%s", numberFormat.format(28L)));

            EventBus.getDefault().register(this);

            // The receivers are registered on the activity, not on the fragment, so they must be
            // unregistered in onDestroy to avoid leaking it.
            ctx.registerReceiver(receiverSync, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));
            ctx.registerReceiver(receiverTime, new IntentFilter(Intent.ACTION_TIME_TICK));

            // configureDays must run first, because refreshDaysButtons reads the day adapter it
            // creates.
            configureDays();
            refreshDaysButtons();
        }

        return view;
    }

    private BroadcastReceiver receiverSync = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sync broadcasts whose "type" extra is "TASK_CARDS" reload the list. Other
            // synced data types are ignored.
            if (intent.hasExtra("type")) {
                String type = intent.getStringExtra("type");
                if (type.equals("TASK_CARDS")) {
                    loadTasks();
                    // loadTasks returns before its background query finishes, and the onboarding
                    // refresh is posted one second later instead of running immediately.
                    rvCards.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ctx.refreshOnboarding();
                        }
                    }, 1000);
                }
            }
        }
    };

    /**
     * Last day seen by the tick receiver, used to notice when the calendar day rolls over.
     */
    private Date latestDate = new Date();
    private BroadcastReceiver receiverTime = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Date now = new Date();
            // ACTION_TIME_TICK fires every minute, but the buttons are recomputed only when the
            // day changes. For example, just after midnight a selDate that was today is no longer
            // today, so the next button can appear.
            if (!Utils.isSameDay(latestDate, now)) {
                latestDate = now;
                refreshDaysButtons();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Three cases: the first resume after an argument date keeps that date; a resume after
        // returning from a task detail keeps the current day; any other resume jumps to today.
        if (showArgDate) {
            showArgDate = false;
        } else if (!detailOpened) {
            showTodayCards();
        } else {
            detailOpened = false;
        }
    }

    private void configureDays() {
        RecyclerView scrollDays = (RecyclerView) view.findViewById(R.id.ftasks_rvDays);

        // Horizontal day strip with a LinearSnapHelper, so a fling settles on a single day.
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        scrollDays.setLayoutManager(layoutManager);

        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(scrollDays);

        taskDayAdapter = new TaskDayAdapter(ctx, layoutManager, scrollDays, this, view);
        scrollDays.setAdapter(taskDayAdapter);
        // The date is selected once now and again after the view is posted, when the strip has
        // been laid out. A further pass after 500 ms redraws the days and centers the current
        // item.
        taskDayAdapter.selectDate(selDate);

        view.post(new Runnable() {
            @Override
            public void run() {
                taskDayAdapter.selectDate(selDate);
            }
        });

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskDayAdapter.notifyDataSetChanged();
                taskDayAdapter.centerInCurrentItem();
            }
        }, 500);
    }

    @Subscribe
    public void onSimpleEvent(SimpleEvent event) {
        // When program data is cleared, the list goes back to today's cards.
        if (event.getEventType() == SimpleEventType.PROGRAM_DATA_CLEARED) {
            showTodayCards();
        }
    }

    /**
     * Empties the list right away, then fetches the selected day's cards off the main thread and
     * publishes them on the UI thread.
     */
    private void loadTasks() {
        adapter.clearItems();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Snapshot of the requested day, compared later with selDate to tell whether the
                // result is still wanted.
                final Date myDate = selDate;
                // The second argument tells DataManager whether the requested day is today.
                final List<TaskCard> taskCards = dataManager.getTaskCards(selDate, DateUtils.isToday(myDate.getTime()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ignore results if another day was selected meanwhile
                        if (myDate.getTime() == selDate.getTime()) {
                            // Clears again before adding, because two loads for the same day can
                            // both pass the check, and adding without clearing would duplicate
                            // cards.
                            adapter.clearItems();
                            adapter.addItems(taskCards);

                            // At least two cards count as loaded; fewer keeps or restores the
                            // spinner. Display analytics are logged only on the switch from
                            // spinner to list, so reloading while the list is already showing logs
                            // nothing.
                            if (adapter.getItemCount() >= 2) {
                                if (progressBar.getVisibility() == View.VISIBLE) {
                                    rvCards.setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.ftasks_layDay).setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);

                                    for (TaskCard taskCard : adapter.getCards()) {
                                        AnalyticsManager.registerEventTaskCardDisplayed(taskCard.getId());
                                    }
                                }
                            } else {
                                rvCards.setVisibility(View.GONE);
                                view.findViewById(R.id.ftasks_layDay).setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * False before onCreateView has created the adapter, or while a load has emptied it.
     */
    public boolean hasCards() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    @Override
    public void onClick(View view) {
        // The buttons only move the day strip; the day change itself is handled by TaskDayAdapter.
        switch (view.getId()) {
            case R.id.ftasks_btNext:
                taskDayAdapter.nextDay();
                break;
            case R.id.ftasks_btPrev:
                taskDayAdapter.prevDay();
                break;
        }
    }

    public void showTodayCards() {
        // Does nothing before the view exists. Today's day index is refreshed first, and the
        // selection runs after a post so the strip has redrawn.
        if (view != null) {
            taskDayAdapter.updateTodayDaysOfProgram();
            taskDayAdapter.notifyDataSetChanged();
            view.post(new Runnable() {
                @Override
                public void run() {
                    taskDayAdapter.selectDate(new Date());
                    // selDate is taken from the strip's current item, so the shown cards follow
                    // what the strip actually selected.
                    onDaySelected(taskDayAdapter.getDate(taskDayAdapter.getCurrentItem()));
                }
            });
        }
    }

    private void refreshDaysButtons() {
        // The current item works as a 1-based program day here: item 1 hides the previous button
        // and item 2 shows it.
        int currentItem = taskDayAdapter.getCurrentItem();
        if (currentItem <= 1) {
            view.findViewById(R.id.ftasks_btPrev).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.ftasks_btPrev).setVisibility(View.VISIBLE);
        }

        // The next button appears only for a past day before item 28. For example, item 5 on a day
        // other than today shows it, while today or item 28 hides it. INVISIBLE keeps the button's
        // layout space.
        if (!DateUtils.isToday(selDate.getTime()) && currentItem < 28) {
            view.findViewById(R.id.ftasks_btNext).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ftasks_btNext).setVisibility(View.INVISIBLE);
        }
    }

    public View getFirstCardView() {
        // Returns the first expanded card's view: position 0 if it is expanded, otherwise position
        // 1 without checking its type. It is null when there are no cards or the row is not laid
        // out.
        if (layoutManager != null && adapter != null && adapter.getItemCount() > 0) {
            if (adapter.getItemViewType(0) == TaskAdapter.T_EXPANDED) {
                return layoutManager.findViewByPosition(0);
            } else {
                if (adapter.getItemCount() > 1) {
                    return layoutManager.findViewByPosition(1);
                }
            }
        }
        return null;
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskDone(TaskDoneEvent event) {
        // Skips events posted by this fragment's own done toggle, whose card is already up to
        // date, and refreshes the matching card for events from elsewhere.
        if (event.getCaller() != getClass() && adapter != null) {
            adapter.updateItem(event.getTaskCard());
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws when a receiver was never registered, for example if
        // onCreateView never ran, so failures are caught and the bus is still unregistered.
        try {
            ctx.unregisterReceiver(receiverSync);
            ctx.unregisterReceiver(receiverTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDaySelected(Date date) {
        selDate = date;
        loadTasks();
        refreshDaysButtons();
    }

    /**
     * Renders cards with two view types: a plain cover card, and an expanded card with a type
     * label, done toggle, share button and detail navigation.
     */
    class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.BaseViewHolder> {

        public static final int T_SIMPLE = 1;
        public static final int T_EXPANDED = 2;
        private LayoutInflater inflater;
        private ImageUtils imageUtils;
        private List<TaskCard> cards;
        private int colorAccent;

        public TaskAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            imageUtils = ImageUtils.getInstance();
            cards = new ArrayList<>();
            colorAccent = Utils.getColorTheme(ctx, R.attr.colorAccent);
        }

        /**
         * Appends after the existing cards and notifies only the inserted range, so the item
         * animator animates just the new rows.
         */
        public void addItems(List<TaskCard> items) {
            int pos = cards.size();
            cards.addAll(items);
            notifyItemRangeInserted(pos, items.size());
        }

        public List<TaskCard> getCards() {
            return cards;
        }

        /**
         * Notifies removal only when something was removed.
         */
        public void clearItems() {
            int size = cards.size();
            cards.clear();
            if (size > 0) {
                notifyItemRangeRemoved(0, size);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // T_SIMPLE gets the plain holder; every other type gets the full ViewHolder.
            if (viewType == T_SIMPLE) {
                return new BaseViewHolder(inflater.inflate(R.layout.item_task_card_simple, parent, false));
            } else {
                return new ViewHolder(inflater.inflate(R.layout.item_card_task, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            TaskCard taskCard = cards.get(position);
            holder.bind(taskCard);
        }

        @Override
        public int getItemViewType(int position) {
            String type = cards.get(position).getType();
            // Types "E", "M", "N" and "L" are expanded; any other type is shown as a simple card.
            return (type.equals("E") || type.equals("M") || type.equals("N") || type.equals("L")) ? T_EXPANDED : T_SIMPLE;
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        /**
         * Finds the card using TaskCard equality and replaces it in place with the incoming
         * instance. Unknown cards are ignored.
         */
        public void updateItem(TaskCard taskCard) {
            int pos = cards.indexOf(taskCard);
            if (pos != -1) {
                cards.remove(pos);
                cards.add(pos, taskCard);
                notifyItemChanged(pos);
            }
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            MatrixImageView imTask;
            View imGradient;
            FontTextView txTitle;
            FontTextView txSubtitle;
            TaskCard card;

            public BaseViewHolder(View itemView) {
                super(itemView);
                imTask = (MatrixImageView) itemView.findViewById(R.id.ittask_imCover);
                imGradient = itemView.findViewById(R.id.ittask_imGradient);
                txTitle = (FontTextView) itemView.findViewById(R.id.ittask_txTitle);
                txSubtitle = (FontTextView) itemView.findViewById(R.id.ittask_txSubtitle);
            }

            /**
             * Stores the card so the click listeners act on whatever this recycled holder
             * currently shows.
             */
            public void bind(TaskCard taskCard) {
                this.card = taskCard;
                txTitle.setText(Html.fromHtml(taskCard.getTitle().toUpperCase()));
                txSubtitle.setText(Html.fromHtml(taskCard.getSubtitle()));

                // The placeholder is set first, so a recycled holder never keeps the previous
                // card's cover when the new card has none.
                imTask.setImageResource(R.drawable.placeholder_task);
                // The cover is picked by day: strip item 1 uses image index 0, item 3 uses index
                // 2.
                if (taskCard.getCoverImage(taskDayAdapter.getCurrentItem() - 1) != null) {
                    imageUtils.displayImage(imTask, taskCard.getCoverImage(taskDayAdapter.getCurrentItem() - 1));
                    imTask.setCenter(taskCard.getCoverCenterX(), taskCard.getCoverCenterY());
                }
            }
        }

        /**
         * Holder for expanded cards.
         */
        class ViewHolder extends BaseViewHolder {

            TextView txType;
            ExternalTextToggleButton toggleDone;
            View layDone;
            View btShare;

            public ViewHolder(View itemView) {
                super(itemView);

                txType = (TextView) itemView.findViewById(R.id.ittask_txType);

                View btItem = itemView.findViewById(R.id.ittask_btItem);
                btItem.setOnClickListener(onItemClickListener);

                toggleDone = (ExternalTextToggleButton) itemView.findViewById(R.id.ittask_cbDone);
                TextView txDone = (TextView) itemView.findViewById(R.id.ittask_txDone);
                toggleDone.setTextView(txDone);
                toggleDone.setCustomText(R.string.done, R.string.pending);
                toggleDone.setOnClickListener(onDoneClickListener);

                layDone = itemView.findViewById(R.id.ittask_layDone);
                btShare = itemView.findViewById(R.id.ittask_btShare);
                btShare.setOnClickListener(onShareClick);

                // Touches on the item area go through this listener first, so touches over the
                // share button reach it.
                btItem.setOnTouchListener(onTouchListener);
            }

            private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {

                // Compares raw screen coordinates with the view's on-screen bounds. A view at
                // (100,200) measuring 50×40 contains (120,230) but not (160,230).
                private boolean viewContains(View view, int rx, int ry) {
                    int[] l = new int[2];
                    view.getLocationOnScreen(l);
                    int x = l[0];
                    int y = l[1];
                    int w = view.getMeasuredWidth();
                    int h = view.getMeasuredHeight();

                    Rect rect = new Rect(x, y, x + w, y + h);
                    return rect.contains(rx, ry);
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consume = true;
                    // Inside the share button's bounds the touch is consumed and a click fires on
                    // ACTION_UP. Anywhere else it goes to the item's normal touch handling, which
                    // drives its click listener.
                    if (btShare != null && viewContains(btShare, (int) event.getRawX(), (int) event.getRawY())) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            btShare.performClick();
                        }
                    } else {
                        consume = v.onTouchEvent(event);
                    }
                    return consume;
                }
            };

            private final View.OnClickListener onDoneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The skin impact index is taken before the change, so the popup can compare
                    // old and new values.
                    Integer oldSii = SkinImpactIndexCalculator.calculateSkinImpactIndex(null);

                    boolean checked = toggleDone.isChecked();
                    // The done state is stored by date and card type, so morning and evening cards
                    // for one day are tracked separately.
                    dataManager.changeTaskCardDone(selDate, card.getType(), checked);

                    if (checked) {
                        AnalyticsManager.registerEventTaskCardCompleted(card.getId());
                    }

                    // This fragment's own onTaskDone ignores the event because of the caller
                    // class; other subscribers update their views.
                    EventBus.getDefault().post(new TaskDoneEvent(card, TasksListFragment.class));
                    // The index popup is shown only when toggling today's cards.
                    if (DateUtils.isToday(selDate.getTime())) {
                        UiUtils.popupSIIChange(ctx, oldSii, null);
                    }
                }
            };

            private final OnOneOffClickListener onItemClickListener = new OnOneOffClickListener() {
                @Override
                public void onOneClick(View view) {
                    AnalyticsManager.registerEventTaskCardClicked(card.getId());

                    // The card is scrolled into view first, and navigation runs in the callback.
                    UiUtils.focusViewInScroll(scrollView, itemView, new Runnable() {
                        @Override
                        public void run() {
                            // Morning and evening cards open TaskDetailActivity with
                            // shared-element transitions; "L" and "N" open the content detail; any
                            // other type does nothing.
                            switch (card.getType()) {
                                case "M":
                                case "E":
                                    Pair<View, String> p1 = Pair.create(imTask, "Cover");
                                    Pair<View, String> p2 = Pair.create((View) txTitle, "Title");
                                    Pair<View, String> p3 = Pair.create((View) txSubtitle, "Subtitle");
                                    Pair<View, String> p4 = Pair.create(ctx.findViewById(R.id.bbar_layout), "BottomBar");
                                    Pair<View, String> p5 = Pair.create(ctx.findViewById(R.id.appbarLayout), "AppBar");
                                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, p1, p2, p3, p4, p5);
                                    Intent intent = new Intent(ctx, TaskDetailActivity.class);
                                    // The card and the day are passed as Gson JSON strings in the
                                    // intent extras.
                                    intent.putExtra("task", new Gson().toJson(card));
                                    intent.putExtra("curDate", new Gson().toJson(selDate));
                                    ContextCompat.startActivity(ctx, intent, optionsCompat.toBundle());
                                    // Makes the next onResume keep the selected day instead of
                                    // resetting to today.
                                    detailOpened = true;
                                    View view1 = view;
                                    resetDelayed(view1, 1000);
                                    break;
                                case "L":
                                case "N":
                                    BaseContentDetailActivity.open(ctx, card, imTask, imGradient, card.getContentImage(taskDayAdapter.getCurrentItem() - 1));
                                    break;
                            }
                        }
                    });
                }
            };

            private final OnOneOffClickListener onShareClick = new OnOneOffClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The link is the share URL followed by the card id, plus "/" and the culture
                    // code when a culture is set.
                    String link = getString(R.string.url_share_task_cards) + card.getId();
                    Culture culture = Prefs.getCulture();
                    if (culture != null) {
                        link += ("/" + culture.getCultureCode());
                    }
                    MSAShareDialog.show(ctx, link, true);
                }
            };

            @Override
            public void bind(TaskCard taskCard) {
                super.bind(taskCard);

                String type = taskCard.getType();
                boolean showDone = false;

                String text;
                // Sets the upper-cased type label. Only "M" and "E" get the done toggle, and a
                // null string falls back to an empty label.
                switch (type) {
                    case "M":
                        showDone = true;
                        text = StringsManager.getAsString(R.string.morning);
                        txType.setText(text != null ? text.toUpperCase() : "");
                        break;
                    case "E":
                        showDone = true;
                        text = StringsManager.getAsString(R.string.evening);
                        txType.setText(text != null ? text.toUpperCase() : "");
                        break;
                    case "N":
                        text = StringsManager.getAsString(R.string.environment);
                        txType.setText(text != null ? text.toUpperCase() : "");
                        break;
                    case "L":
                        txType.setText(StringsManager.getStringUppercased(R.string.beauty_bites));
                        break;
                    default:
                        txType.setText("");
                        break;
                }

                // Done-capable cards hide sharing and show the toggle, checked from the stored
                // state for selDate. Other cards show the share button instead.
                if (showDone) {
                    btShare.setVisibility(View.GONE);
                    layDone.setVisibility(View.VISIBLE);
                    toggleDone.setChecked(dataManager.isTaskDone(selDate, taskCard.getType()));
                } else {
                    btShare.setVisibility(View.VISIBLE);
                    layDone.setVisibility(View.GONE);
                }
            }
        }
    }
}
