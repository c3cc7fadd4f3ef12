/*
 * Debug screen that lists chatbot flows in a spinner and shows the steps of the chosen flow.
 * Tapping a step asks for confirmation, then posts an AttachChatStepEvent with that step on the
 * default EventBus. afterCreate calls configure before loadFlows, so adapterSteps and the
 * selection listener already exist when the spinner gets its adapter and reports a selection.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.debug;

import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.event.AttachChatStepEvent;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.SpinnerArrayAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoadStepLogActivity extends BaseToolbarActivity {

    /**
     * After loadFlows, index 0 is the placeholder entry, so list positions match the spinner
     * positions used in onItemSelected.
     */
    private List<ChatbotFlow> chatbotFlows = new ArrayList<>();
    private AdapterSteps adapterSteps;
    private Spinner spFlows;
    private DataManager dataManager;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_debug_chat_logs;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return "Load Chat Step";
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        dataManager = DataManager.getInstance(ctx);
        spFlows = (Spinner) findViewById(R.id.debugChat_spFlows);
        configure();
        loadFlows();
    }

    private void configure() {
        adapterSteps = new AdapterSteps();
        RecyclerView rvSteps = (RecyclerView) findViewById(R.id.debugChat_rvList);
        rvSteps.setLayoutManager(new LinearLayoutManager(ctx));
        rvSteps.setItemAnimator(new DefaultItemAnimator());
        rvSteps.setAdapter(adapterSteps);
        spFlows.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes chatbotFlows directly; this works because the same list
                // backs the spinner adapter.
                loadSteps(chatbotFlows.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Replaces the field with the list from DataManager and inserts a placeholder at the front of
     * that list.
     */
    private void loadFlows() {
        chatbotFlows = dataManager.getFlows();
        // A ChatbotFlow with only a name set acts as the prompt row at the top of the spinner.
        ChatbotFlow firstItem = new ChatbotFlow();
        firstItem.setName("Select a Chat Flow...");
        chatbotFlows.add(0, firstItem);
        SpinnerArrayAdapter<ChatbotFlow> adapter = new SpinnerArrayAdapter<>(ctx, chatbotFlows);
        spFlows.setAdapter(adapter);
    }

    private void loadSteps(ChatbotFlow flow) {
        // A flow id of 0 gets an empty list instead of a database query.
        if (flow.getId() != 0)
            adapterSteps.setSteps(dataManager.getStepsOfFlow(flow.getId()));
        else
            adapterSteps.setSteps(new ArrayList<ChatbotFlowStep>());
    }

    /**
     * Does nothing else locally; whatever subscribes to AttachChatStepEvent decides what attaching
     * means.
     */
    private void attachStep(ChatbotFlowStep step) {
        EventBus.getDefault().post(new AttachChatStepEvent(step));
    }


    private class AdapterSteps extends RecyclerView.Adapter<AdapterSteps.StepHolder> {

        private List<ChatbotFlowStep> steps = new ArrayList<>();
        private LayoutInflater inflater;

        public AdapterSteps() {
            inflater = getLayoutInflater();
        }

        /**
         * Replaces the whole list and redraws every row; there are no per-item change
         * notifications.
         */
        public void setSteps(List<ChatbotFlowStep> steps) {
            this.steps = steps;
            notifyDataSetChanged();
        }

        @Override
        public StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StepHolder(inflater.inflate(R.layout.item_list_step_edition, parent, false));
        }

        @Override
        public void onBindViewHolder(StepHolder holder, int position) {
            holder.bind(steps.get(position));
        }

        @Override
        public int getItemCount() {
            return steps.size();
        }

        class StepHolder extends RecyclerView.ViewHolder {

            TextView txId, txType, txName;
            /**
             * The step last bound to this holder. The click listener reads it at click time, so a
             * recycled holder attaches the step it currently shows.
             */
            ChatbotFlowStep step;

            public StepHolder(View itemView) {
                super(itemView);
                txId = (TextView) itemView.findViewById(R.id.step_txId);
                txType = (TextView) itemView.findViewById(R.id.step_txType);
                txName = (TextView) itemView.findViewById(R.id.step_txText);
                itemView.setOnClickListener(onClickListener);
            }

            public void bind(ChatbotFlowStep step) {
                this.step = step;
                txId.setText(String.valueOf(step.getId()));
                txType.setText(step.getType());
                // The text row is hidden when the step text is null or empty.
                if (step.getText() != null && step.getText().length() > 0) {
                    txName.setVisibility(View.VISIBLE);
                    txName.setText(step.getText());
                } else
                    txName.setVisibility(View.GONE);
            }


            /**
             * Field initializers run before the rest of the constructor body, so this listener is
             * already set when the constructor calls setOnClickListener.
             */
            private final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertFactory.showConfirmDialog(ctx, "Attach this step?", step.getId() + " - " + step.getType(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            attachStep(step);
                        }
                    });
                }
            };
        }
    }
}
