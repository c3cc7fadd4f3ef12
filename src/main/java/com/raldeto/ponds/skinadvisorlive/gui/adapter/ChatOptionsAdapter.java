/*
 * Shows the possible answers of a chatbot step as tappable rows and reports the user's choice to a
 * listener. In single-choice mode, the first tap on a row locks the adapter, fades out the other
 * visible rows and reports that answer at once. After setMultipleChoice, taps only toggle rows in
 * selectedItems, and the supplied OK button submits them, running the same fade on every row that
 * is not selected. Both paths share the blockSelection flag, and nothing in this class clears it,
 * so each adapter delivers one answer or one set of answers.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;

import java.util.ArrayList;
import java.util.List;

public class ChatOptionsAdapter extends RecyclerView.Adapter<ChatOptionsAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Length in milliseconds of the fade and slide applied to the rows that were not chosen.
     */
    public static int ANIM_OUT_DURATION=300;

    private List<ChatbotFlowStepPossibleAnswer> items;
    private LayoutInflater inflater;
    private OnOptionSelectedListener onOptionSelectedListener;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layManager;

    /**
     * Only setMultipleChoice sets this flag and creates selectedItems, so selectedItems stays null
     * in single-choice mode and is read only when this flag is true or from the OK button handler.
     */
    private boolean multipleChoice=false;
    private List<ChatbotFlowStepPossibleAnswer> selectedItems;
    /**
     * Set on the first submission in either mode, so later taps and OK presses cannot report a
     * second answer.
     */
    private boolean blockSelection = false;

    public interface OnOptionSelectedListener{
        void onOptionSelected(ChatbotFlowStepPossibleAnswer selectedOption);
        void onMultipleOptionsSelected(List<ChatbotFlowStepPossibleAnswer> selectedOptions);
    }

    public ChatOptionsAdapter(Activity ctx, List<ChatbotFlowStepPossibleAnswer> items, OnOptionSelectedListener onOptionSelectedListener, RecyclerView recyclerView, LinearLayoutManager layManager) {
        this.items = items;
        this.recyclerView=recyclerView;
        this.inflater = ctx.getLayoutInflater();
        this.onOptionSelectedListener=onOptionSelectedListener;
        this.layManager=layManager;
    }

    /**
     * Must be called before rows are clicked. It creates the selection list and makes this adapter
     * the OK button's listener, so the outer onClick can only run once selectedItems exists.
     */
    public void setMultipleChoice(View btOk){
        selectedItems=new ArrayList<>();
        btOk.setOnClickListener(this);
        multipleChoice=true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_chat_response, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ChatbotFlowStepPossibleAnswer item;
        TextView txOption;
        View layItem;
        ImageView imBackground;
        /**
         * Captured from the freshly inflated row so that a recycled holder can return to the
         * layout's own colors after showing a colored answer.
         */
        ColorStateList defaultTextColors;

        public ViewHolder(View itemView) {
            super(itemView);
            layItem=itemView.findViewById(R.id.itop_layDato);
            txOption=(TextView)itemView.findViewById(R.id.itop_txOption);
            defaultTextColors=txOption.getTextColors();
            imBackground=(ImageView)itemView.findViewById(R.id.itop_imBackground);
            layItem.setOnClickListener(this);
        }

        public void bind(ChatbotFlowStepPossibleAnswer item){
            this.item=item;

            txOption.setText(Html.fromHtml(item.getText()));
            // A non-zero color marks a highlighted answer, shown as white text on the tinted
            // background. The else branch undoes both changes, which a recycled holder needs if it
            // last showed a colored answer.
            if (item.getColor()!=0) {
                txOption.setTextColor(0xFFFFFFFF);
                imBackground.setColorFilter(item.getColor());
            }else{
                txOption.setTextColor(defaultTextColors);
                imBackground.clearColorFilter();
            }

            // Selection lives in selectedItems rather than in the view, so each bind restores it;
            // otherwise a recycled row would keep the state of the answer it showed before.
            if (multipleChoice)
                layItem.setSelected(selectedItems.contains(item));

            recyclerView.invalidate();
        }

        @Override
        public void onClick(View view) {
            if (multipleChoice){
                if (blockSelection) return;
                // Toggles membership using the list's equals-based contains and remove, and
                // mirrors the result in the row's selected state.
                if (selectedItems.contains(item)){
                    selectedItems.remove(item);
                    layItem.setSelected(false);
                }else{
                    selectedItems.add(item);
                    layItem.setSelected(true);
                }
            }else {
                if (!blockSelection) {
                    blockSelection = true;
                    // The tapped row's view is attached to the answer before the listener is told,
                    // and it is excluded from the fade so it stays visible.
                    item.setView(itemView);
                    fixViewInScreen(itemView);
                    onOptionSelectedListener.onOptionSelected(item);

                }
            }
        }
    }

    private void fixViewInScreen(View view) {
        fixViewInScreen(new ArrayList<View>(){{ add(view); }});
    }
    /**
     * Fades every laid-out row not in views to transparent while sliding it down by half its own
     * height, both over ANIM_OUT_DURATION. Fill-after on the set keeps those rows invisible once
     * the animation ends. Positions with no view (findViewByPosition returns null) are skipped.
     */
    private void fixViewInScreen(List<View> views) {
        AnimationSet animationSet=new AnimationSet(false);

        animationSet.setFillAfter(true);

        AlphaAnimation alphaAnimation =new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(ANIM_OUT_DURATION);
        alphaAnimation.setFillAfter(true);
        animationSet.addAnimation(alphaAnimation);

        TranslateAnimation translateAnimation=new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        translateAnimation.setDuration(ANIM_OUT_DURATION);
        animationSet.addAnimation(translateAnimation);
        for (int i=0;i<layManager.getItemCount();i++){
            View itemView=layManager.findViewByPosition(i);
            if (itemView!=null && !views.contains(itemView)) {
                itemView.startAnimation(animationSet);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Ignores the press when a submission already happened or nothing is selected.
        if (!blockSelection && selectedItems.size()>0){
            blockSelection = true;
            List<View> views=new ArrayList<>();
            for (ChatbotFlowStepPossibleAnswer item:selectedItems){
                // Each selected answer is located by its index in items. A failed lookup is logged
                // and skipped so the remaining answers still get their views. An answer whose row
                // is not laid out gets no view attached.
                try{
                    View itemView=layManager.findViewByPosition(items.indexOf(item));
                    if (itemView!=null) {
                        views.add(itemView);
                        item.setView(itemView);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            fixViewInScreen(views);
            onOptionSelectedListener.onMultipleOptionsSelected(selectedItems);

        }
    }
}
