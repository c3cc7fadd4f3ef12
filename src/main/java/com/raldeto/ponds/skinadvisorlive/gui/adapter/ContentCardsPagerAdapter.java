/*
 * Pages through content cards in a ViewPager whose padding lets the neighbouring cards peek in at
 * the sides, with a dimming overlay on every card except the current one. In right-to-left
 * layouts, page positions are mirrored onto the list and the pager starts on its last page, so the
 * first card still sits at the reading start. Each page's overlay is tagged with its page
 * position, and page selection and moveToStart look overlays up by that tag to show the
 * neighbours' and hide the current one. Tapping a card logs an analytics event and opens its
 * detail screen.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.app.Activity;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.BaseContentDetailActivity;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentCardsPagerAdapter extends PagerAdapter {
    private Activity ctx;
    private LayoutInflater mLayoutInflater;

    private List<ContentCard> items=new ArrayList<>();
    /**
     * Filled with each page's overlay by position and emptied when the items change.
     */
    private Map<Integer, View> overlays=new HashMap<>();
    private ViewPager viewPager;
    private ImageUtils imageUtils;
    /**
     * Read in setViewPager; it decides both the index mirroring in instantiateItem and the start
     * page.
     */
    private boolean isRTL;

    public ContentCardsPagerAdapter(Activity ctx, List<ContentCard> cards, ViewPager viewPager) {
        this.ctx = ctx;
        this.mLayoutInflater = ctx.getLayoutInflater();
        this.imageUtils = ImageUtils.getInstance();

        this.items=cards;

        setViewPager(viewPager);
    }

    /**
     * Clears the overlays before the pager rebuilds its pages, then moves an RTL pager back to its
     * start page.
     */
    public void setItems(List<ContentCard> items) {
        this.items = items;
        overlays.clear();
        notifyDataSetChanged ();

        moveToStart();
    }

    private void moveToStart() {
        // In RTL, the last page shows the first card; with 5 cards, page 4 shows items[0]. The 300
        // ms delay lets the pager lay out its pages before the overlays are looked up by tag.
        if (isRTL && items.size() > 0) {
            viewPager.setCurrentItem(items.size()-1);
            viewPager.postDelayed (new Runnable() {
                @Override
                public void run() {
                    updateOverlays (viewPager.getCurrentItem());
                }
            }, 300);
        }
    }

    public void setViewPager(ViewPager viewPager){
        this.viewPager=viewPager;
        this.isRTL = UiUtils.isRTL();

        // Pages may draw into the padding, so parts of the neighbouring cards show beside the
        // current one. Start padding is 52dp plus the chat message margin and end padding is 27dp.
        // From API 17, relative padding swaps these sides in RTL layouts.
        viewPager.setClipToPadding (false);
        int leftStart = (int) (Utils.convertDpToPixel (52, ctx) +
                ctx.getResources ().getDimension (R.dimen.chat_message_horizontal_margin));
        int rightEnd = (int) Utils.convertDpToPixel (27, ctx);
        if (Build.VERSION.SDK_INT >= 17) {
            viewPager.setPaddingRelative (leftStart, 0, rightEnd, 0);
        } else {
            viewPager.setPadding (leftStart, 0, rightEnd, 0);
        }
        viewPager.setPageMargin ((int) Utils.convertDpToPixel (4, ctx));

        viewPager.addOnPageChangeListener (new ViewPager.SimpleOnPageChangeListener () {
            @Override
            public void onPageSelected (int position) {
                updateOverlays (position);
            }
        });

        moveToStart();
    }

    /**
     * Shows the neighbouring overlays and hides the current one. The lookup matches by tag, which
     * instantiateItem sets to the boxed page position, so pages that have not been created are
     * simply not found.
     */
    public void updateOverlays(int position) {
        View view=viewPager.findViewWithTag(position-1);
        if (view!=null)
            view.setVisibility(View.VISIBLE);
        view=viewPager.findViewWithTag(position+1);
        if (view!=null)
            view.setVisibility(View.VISIBLE);
        view=viewPager.findViewWithTag(position);
        if (view!=null)
            view.setVisibility(View.GONE);
    }

    private OnOneOffClickListener onOneOffClickListener = new OnOneOffClickListener() {
        @Override
        public void onOneClick(View view) {
            // The button's tag is the card set in instantiateItem; its cover view is passed to the
            // detail screen along with the card.
            ContentCard item=(ContentCard)view.getTag();
            AnalyticsManager.registerEventContentCardClicked ( item.getId ());
            BaseContentDetailActivity.open(ctx,item,item.getMainImage(),
                    (ImageView)view.findViewById(R.id.itcontchat_imCover), null,false);
            resetDelayed(view, 2000);
        }
    };

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_content_card_chat, container, false);

        ContentCard item;
        // Mirrored index: with 3 cards, position 0 shows card 2 and position 2 shows card 0.
        if (isRTL) {
            item = items.get (items.size ()-position-1);
        } else {
            item = items.get(position);
        }
        ((TextView)itemView.findViewById(R.id.itcontchat_txTitle)).setText(item.getHeaderline());
        ((TextView)itemView.findViewById(R.id.itcontchat_txSubtitle)).setText(item.getSubtitle());

        ImageView imCover=(ImageView)itemView.findViewById(R.id.itcontchat_imCover);
        imageUtils.displayImage(imCover, item.getMainImage());

        View btItem=itemView.findViewById(R.id.itcontchat_btItem);

        btItem.setTag(item);
        btItem.setOnClickListener(onOneOffClickListener);

        View imOverlay=itemView.findViewById(R.id.itcontchat_imOverlay);

        // Only the page that is current when created starts without its overlay; updateOverlays
        // handles later page changes.
        imOverlay.setVisibility(position==viewPager.getCurrentItem()?View.GONE: View.VISIBLE);
        overlays.put(position,imOverlay);
        imOverlay.setTag(position);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned.
        container.removeView((ViewGroup) object);
    }

}
