/*
 * Runs a scripted chatbot conversation and chains flows together. loadChat picks a flow in one of
 * three ways: from the "flowId" extra, by restoring saved messages and the last step log, or by
 * falling back to "Registration" or "Mainflow" depending on auth. showStep posts delayed runnables
 * that add the bot message to ChatAdapter and then pass the step to ChatResponsesManager. Its
 * callbacks record the response, move currentStep forward and call showStep again. When a flow has
 * no step left, the next flow id comes from a queue persisted in Prefs. The saveMessages flag
 * decides whether messages, step logs and the queue are persisted.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatParam;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.event.AttachChatStepEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.ChatAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.manager.ActionsManager;
import com.raldeto.ponds.skinadvisorlive.gui.manager.ChatResponsesManager;
import com.raldeto.ponds.skinadvisorlive.gui.manager.OverlayHelpManager;
import com.raldeto.ponds.skinadvisorlive.gui.views.ZNestedScrollView;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatActivity extends BaseToolbarActivity implements ChatResponsesManager.ChatActionListener {
    private DataManager dataManager;
    private ChatAdapter adapterChat;
    private ChatbotFlow currentFlow;
    /**
     * A null currentStep means the current flow has no more steps. previousStep is set only when a
     * step is handed to managerChat, and its type decides the pause before the next step.
     */
    private ChatbotFlowStep currentStep, previousStep;
    private RecyclerView rvChat;
    private NestedScrollView scrollView;
    private ChatResponsesManager managerChat;
    /**
     * Read from the "saveMessages" extra in afterCreate, defaulting to true. It also decides
     * whether analytics treat the first flow as started by the app or by the user.
     */
    private boolean saveMessages = true;
    private OverlayHelpManager overlayHelpManager;
    /**
     * Reset by every loadFlow, so trackResponse reports at most one user response per flow.
     */
    private boolean flowResponded = false;
    /**
     * Wall-clock milliseconds of the last resume, flow load or refreshViewingTime call.
     */
    private long startViewingTime = 0;

    @Override
    protected boolean hasNavigationBar() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat;
    }

    /**
     * The flow name is resolved to an id here, when the intent is built. With a null name no
     * "flowId" extra is added, so loadChat reads the default 0 and restores or picks a default
     * flow.
     */
    public static Intent getIntent(Activity ctx, String flowName, boolean saveMessages) {
        Intent i = new Intent(ctx, ChatActivity.class);
        if (flowName != null)
            i.putExtra("flowId", DataManager.getInstance(ctx).getFlowIdByName(flowName));
        i.putExtra("saveMessages", saveMessages);
        return i;
    }

    @Override
    public void preCreate() {
        super.preCreate();
        // The slide enter transition applies only on Lollipop and later and only when the caller
        // supplied "slideDirection". The navigation bar background is excluded, so it does not
        // slide with the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().hasExtra("slideDirection")) {
            Slide transition = new Slide(getIntent().getIntExtra("slideDirection", Gravity.BOTTOM));
            transition.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setEnterTransition(transition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the viewing clock so time spent paused is not counted.
        startViewingTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes the time viewed since the last resume into the Prefs total.
        refreshViewingTime();
    }

    /**
     * Adds the whole seconds elapsed since startViewingTime to the running total in Prefs and
     * restarts the clock, so consecutive calls never count the same interval twice. For example,
     * resuming at 10,000 ms and calling this at 13,500 ms adds 3 seconds. The returned total is
     * what loadFlow and showStep report as a finished flow's duration.
     */
    private int refreshViewingTime() {
        int newSeconds = (int) (System.currentTimeMillis() - startViewingTime)/1000;
        int totalSeconds = Prefs.addEventConversationSeconds(newSeconds);
        startViewingTime = System.currentTimeMillis();

        return totalSeconds;
    }

    /**
     * managerChat and the RecyclerView with its adapter must exist before loadChat, because
     * restoreFlow adds items to the adapter and loadChat posts on rvChat.
     */
    @Override
    public void afterCreate() {
        configureBottomBar("chat");

        managerChat = new ChatResponsesManager(this, this);
        configureRecyclerView();

        dataManager = DataManager.getInstance(this);
        saveMessages = getIntent().getBooleanExtra("saveMessages", true);

        loadChat();

        // Unauthenticated users see no toolbar or navigation bar. The USER_LOGIN event in
        // onSimpleEvent makes them visible again.
        if (Prefs.getAuth() == null) {
            appBarLayout.setVisibility(View.GONE);
            navBar.setVisibility(View.GONE);
        }

        // Unregistered in onDestroy.
        registerReceiver(refreshChatReceiver, new IntentFilter("com.raldeto.ponds.skinadvisorlive.BROADCAST_CLEAR_CHAT_MESSAGES"));
    }

    private void loadChat() {
        // A flowId of 0 means no explicit flow was requested.
        final int flowId = getIntent().getIntExtra("flowId", 0);
        if (flowId != 0) {
            managerChat.resetTemporaryValues();
            loadFlow(flowId);
        } else {
            List<ChatMessage> chatMessages = dataManager.getMessages();
            Log.d("Chat", "Messages to restore: " + chatMessages.size());

            // Short-circuit evaluation means restoreFlow runs only when at least one saved message
            // exists.
            if (chatMessages.size() == 0 || !restoreFlow(chatMessages)) {
                managerChat.resetTemporaryValues();

                if (Prefs.getAuth() == null) {
                    loadFlow(dataManager.getFlowIdByName("Registration"));
                } else {
                    Log.w("ChatQueue", "Queue cleared");
                    // The queue is emptied, so Mainflow starts with no pending flows. showStep
                    // later drains this queue when a flow ends.
                    Prefs.saveChatFlowQueue(new ArrayList<Integer>());
                    loadFlow(dataManager.getFlowIdByName("Mainflow"));
                }
            }
        }

        // Both branches wait 1100 ms and then at least another 100 ms in showFirstStep before the
        // first step appears.
        rvChat.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstStep();
            }
        }, 1100);
    }

    /**
     * Polls every 100 ms until the RecyclerView is not computing its layout and only then calls
     * showStep, because RecyclerView rejects adapter changes made during layout computation.
     */
    private void showFirstStep() {
        rvChat.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!rvChat.isComputingLayout()) {
                    showStep();
                } else {
                    showFirstStep();
                }
            }
        }, 100);
    }

    /**
     * Scrolling is left to the outer NestedScrollView: nested scrolling is turned off on the list,
     * and clipping is off so children can draw outside their bounds. The adapter receives the same
     * scroll view, cast to ZNestedScrollView, so it can scroll it.
     */
    public void configureRecyclerView() {
        scrollView = (NestedScrollView) findViewById(R.id.chat_scrollView);

        rvChat = (RecyclerView) findViewById(R.id.chat_rvConversation);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        rvChat.setLayoutManager(layoutManager);
        rvChat.setNestedScrollingEnabled(false);
        rvChat.setClipChildren(false);
        rvChat.setClipToPadding(false);

        adapterChat = new ChatAdapter(this, new ArrayList<ChatMessage>(), (ZNestedScrollView) findViewById(R.id.chat_scrollView));
        rvChat.setAdapter(adapterChat);
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return getString(R.string.app_name);
    }

    /**
     * If a flow is already current, it is first reported as finished with the accumulated seconds.
     * The new flow then starts at its start step. It is reported as started by the app when
     * messages are saved or when it follows another flow, and as started by the user only when it
     * is the first flow of a non-saving chat. An unknown id leaves currentStep null, so showStep
     * treats the flow as finished.
     */
    private void loadFlow(int id) {
        boolean isFirstFlow = false;
        flowResponded = false;

        if (currentFlow == null)
            isFirstFlow = true;

        if (!isFirstFlow) {
            AnalyticsManager.registerEventConversationFinished(currentFlow.getId(), refreshViewingTime());
        }

        currentFlow = dataManager.getFlow(id);
        if (currentFlow != null) {
            currentStep = dataManager.getStep(currentFlow.getStartStep());

            // Zeroes the seconds total and the clock so the new flow's duration starts from zero.
            Prefs.resetEventConversationSeconds();
            startViewingTime = System.currentTimeMillis();

            if (saveMessages || !isFirstFlow) {
                AnalyticsManager.registerEventConversationInitiatedByApp(id);
            } else {
                AnalyticsManager.registerEventConversationInitiatedByUser(id);
            }
        } else {
            currentStep = null;
        }
    }

    /**
     * Finds where the saved conversation stopped by reading the last ChatStepLog. For a recorded
     * answer or outcome, it resumes at that choice's next step, otherwise at the last step's next
     * step. If neither is set, currentStep keeps its prior value. It returns false when the log,
     * the step, the flow, the answer or the outcome cannot be found, and loadChat then falls back
     * to a default flow.
     */
    private boolean restoreFlow(List<ChatMessage> chatMessages) {
        boolean couldBeRestored = false;
        ChatStepLog chatStepLog = dataManager.getLastStepLog();

        if (chatStepLog == null) {
            Log.w("Chat", "No last step to restore");
        } else {
            ChatbotFlowStep lastStep = dataManager.getStep(chatStepLog.getStepId());

            if (lastStep == null) {
                Log.w("Chat", "Last step id not found");
            } else {
                currentFlow = dataManager.getFlow(lastStep.getFlowId());

                if (currentFlow == null) {
                    Log.w("Chat", "Last step flow not found");
                } else {
                    // An answer id or outcome id of 0 means none was recorded for that step.
                    if (chatStepLog.getAnswerId() != 0) {
                        ChatbotFlowStepPossibleAnswer possibleAnswer = dataManager.getChatPossibleAnswer(chatStepLog.getAnswerId());
                        if (possibleAnswer == null) {
                            Log.w("Chat", "Failure restoring answer");
                            return couldBeRestored;
                        }

                        if (possibleAnswer.getNextStep() != 0) {
                            currentStep = dataManager.getStep(possibleAnswer.getNextStep());
                        } else if (lastStep.getNextStep() != 0) {
                            currentStep = dataManager.getStep(lastStep.getNextStep());
                        }
                    } else if (chatStepLog.getOutcomeId() != 0) {
                        ChatbotFlowStepPossibleOutcome possibleOutcome = dataManager.getChatPossibleOutcome(chatStepLog.getOutcomeId());
                        if (possibleOutcome == null) {
                            Log.w("Chat", "Failure restoring outcome");
                            return couldBeRestored;
                        }

                        if (possibleOutcome.getNextStep() != 0) {
                            currentStep = dataManager.getStep(possibleOutcome.getNextStep());
                        } else if (lastStep.getNextStep() != 0) {
                            currentStep = dataManager.getStep(lastStep.getNextStep());
                        }
                    } else {
                        // Logs written by skip, text entry, picture or multiple-option responses
                        // carry neither id. Resuming then advances exactly as loadNextStep
                        // normally does, which may enter the next flow or end with a null step.
                        currentStep = lastStep;
                        loadNextStep();
                    }

                    // The saved history is shown before the resumed step, which showFirstStep
                    // posts later.
                    adapterChat.addItems(chatMessages);
                    adapterChat.scrollToBottom(0);

                    // Hidden briefly while the restored messages scroll to the bottom
                    scrollView.setVisibility(View.INVISIBLE);
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);

                    managerChat.setIgnoreNextAction(true);
                    couldBeRestored = true;
                }
            }
        }
        return couldBeRestored;
    }

    /**
     * A null currentStep means the flow has ended. In a saving chat the finished flow is removed
     * from the persisted queue, and if any flow remains, the queue head is loaded and shown by
     * recursion. Otherwise the end is reported and the placeholder cleared. A non-saving chat
     * reports the end and makes the chat bottom-bar button clickable again.
     */
    private void showStep() {
        if (currentStep == null) {
            if (saveMessages) {
                List<Integer> chatFlowsQueue = Prefs.getChatFlowQueue();

                if (currentFlow != null) {
                    Log.w("ChatQueue", "Flow '" + currentFlow.getName() + "' removed from queue");
                    // Integer.valueOf selects List.remove(Object), which removes the id by value.
                    // For example, queue [7, 3] with flow 3 becomes [7], whereas remove(3) would
                    // be read as an index.
                    chatFlowsQueue.remove(Integer.valueOf(currentFlow.getId()));
                }
                Prefs.saveChatFlowQueue(chatFlowsQueue);

                if (chatFlowsQueue.size() > 0) {
                    Integer flowId = chatFlowsQueue.get(0);
                    loadFlow(flowId);

                    if (currentFlow != null)
                        Log.w("ChatQueue", "Flow '" + currentFlow.getName() + "' loaded from queue");

                    showStep();
                } else {
                    if (currentFlow != null)
                        AnalyticsManager.registerEventConversationFinished(currentFlow.getId(), refreshViewingTime());
                    adapterChat.clearPlaceholder();
                    Log.d("ChatQueue", "No more flows to show");
                }
            } else {
                if (currentFlow != null)
                    AnalyticsManager.registerEventConversationFinished(currentFlow.getId(), refreshViewingTime());

                findViewById(R.id.bbar_btChat).setClickable(true);
            }
            return;
        }

        // Steps normally appear after 1200 ms. They appear immediately when the previous step was
        // a DECISION or a queue-flow step.
        int timeWait = 1200;
        if (previousStep != null) {
            switch (previousStep.getType()) {
                case "DECISION":
                case "QueueFlowFirst":
                case "QueueFlowLast":
                    timeWait = 0;
                    break;
            }
        }

        rvChat.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because currentStep can change during the delay, for example
                // through onAttachStep.
                if (currentStep != null) {
                    int finalWait = 100;
                    // A wait of -100 plus the +100 added below gives no delay before the step is
                    // handed to managerChat. This applies to ignored text types and to DECISION.
                    if (ActionsManager.getIgnoreTextTypes().contains(currentStep.getType())) {
                        finalWait = -100;
                    } else {
                        switch (currentStep.getType()) {
                            case "Image":
                                adapterChat.addItem(new ChatMessage(currentStep));
                                break;
                            case "ShowSkinAnalysisResult":
                            case "OptimalSkin":
                                // These special messages carry no text. Only the skin-analysis and
                                // optimal-skin types ask to be notified when ready, and they pass
                                // on after 100 ms.
                                ChatMessage message = new ChatMessage(currentStep);
                                message.setSpecialType(true);
                                message.setText(null);
                                message.setNotifyWhenReady(true);
                                adapterChat.addItem(message);
                                finalWait = 0;
                                break;
                            case "ShowLastEnvironment":
                                message = new ChatMessage(currentStep);
                                message.setSpecialType(true);
                                message.setText(null);
                                // The environment id is attached only when last environment data
                                // exists.
                                GeoLocation geoLocation = dataManager.getLastEnvironmentData();
                                if (geoLocation != null) {
                                    message.setExtraData(geoLocation.getId());
                                }
                                adapterChat.addItem(message);
                                finalWait = 500;
                                break;
                            case "SkinAnalysisImprovement":
                            case "DiscoverCardsFavs":
                            case "DiscoverCardsRecent":
                            case "DiscoverCardsNotSeen":
                            case "RoutineCardsCompletion":
                                message = new ChatMessage(currentStep);
                                message.setSpecialType(true);
                                message.setText(null);
                                adapterChat.addItem(message);
                                finalWait = 500;
                                break;
                            case "DECISION":
                                finalWait = -100;
                                adapterChat.addItem(new ChatMessage(true));
                                break;
                            default:
                                // Text steps add a message only when their text is non-empty. The
                                // pause comes from Utils.calculateWritingDuration on that text,
                                // plus the 100 ms added below. loadDataValues runs before the
                                // ChatMessage is built from the step.
                                if (currentStep.getText() != null && currentStep.getText().length() > 0) {
                                    finalWait = Utils.calculateWritingDuration(currentStep.getText(), 120);
                                    dataManager.loadDataValues(currentStep);
                                    adapterChat.addItem(new ChatMessage(currentStep));
                                }
                                break;
                        }
                    }

                    // previousStep is set here, so the next step's pause depends on the step
                    // actually handed to managerChat.
                    rvChat.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentStep != null) {
                                previousStep = currentStep;
                                managerChat.loadStep(currentStep);
                                adapterChat.scrollToBottom();
                            }
                        }
                    }, finalWait + 100);
                }
            }
        }, timeWait);
    }

    /**
     * Saves the response and echoes the option as a user message when it has text. A step log with
     * the answer id is written, so restoreFlow can resume after this answer. The option's own next
     * step wins over the step's default next step.
     */
    @Override
    public void onOptionSelected(ChatbotFlowStepPossibleAnswer option) {
        trackResponse();
        dataManager.saveResponse(currentStep, option.getText());

        if (option.getText() != null) {
            ChatMessage message = new ChatMessage(option);
            message.setOptionView(option.getView());

            if (saveMessages) {
                // getLastMessage is read before the user's message is added, so the bot message on
                // screen is stored ahead of the reply and the stored order matches the screen.
                dataManager.saveChatMessage(adapterChat.getLastMessage());
                dataManager.saveChatMessage(message);
            }

            adapterChat.addItem(message);
        } else {
            if (saveMessages) {
                dataManager.saveChatMessage(adapterChat.getLastMessage());
            }
        }

        if (saveMessages) {
            dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()).setAnswerId(option.getId()));
        }

        if (option.getNextStep() != 0) {
            currentStep = dataManager.getStep(option.getNextStep());
        } else {
            loadNextStep();
        }

        showStep();
    }

    /**
     * Outcomes are neither tracked nor echoed. They only write a step log with the outcome id and
     * advance.
     */
    @Override
    public void onOutcomeSelected(ChatbotFlowStepPossibleOutcome outcome) {
        if (saveMessages) {
            dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()).setOutcomeId(outcome.getId()));
        }

        if (outcome.getNextStep() != 0) {
            currentStep = dataManager.getStep(outcome.getNextStep());
        } else {
            loadNextStep();
        }

        showStep();
    }

    /**
     * The typed value is stored as the response and shown as a user message. The step log stores
     * only the typed text, so a restore resumes through loadNextStep.
     */
    @Override
    public void onTextEntered(ChatParam chatParam) {
        trackResponse();
        dataManager.saveResponse(currentStep, chatParam.getValue());

        ChatMessage message = new ChatMessage(currentStep.getId(), chatParam.getValue(), true);

        if (saveMessages) {
            dataManager.saveChatMessage(adapterChat.getLastMessage());
            dataManager.saveChatMessage(message);
            dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()).setUserResponse(chatParam.getValue()));
        }

        adapterChat.addItem(message);
        loadNextStep();
        showStep();
    }

    /**
     * The bot message is stored before the user's options, and only options with text are echoed.
     * onSkip then writes a plain step log for the same step and advances.
     */
    @Override
    public void onMultipleOptionsSelected(List<ChatbotFlowStepPossibleAnswer> options) {
        trackResponse();

        if (saveMessages) {
            dataManager.saveChatMessage(adapterChat.getLastMessage());
            dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()).setMultipleAnswersId(options));
        }

        dataManager.saveResponse(currentStep, options);

        for (ChatbotFlowStepPossibleAnswer option : options) {
            if (option.getText() != null) {
                ChatMessage message = new ChatMessage(option);
                message.setOptionView(option.getView());

                if (saveMessages) {
                    dataManager.saveChatMessage(message);
                }

                adapterChat.addItem(message);
            }
        }

        onSkip(); //Load next step
    }

    /**
     * With a current step, the shown message and a plain step log are persisted and the flow
     * advances. After the conversation has ended, the screen is cleared and loadChat runs its flow
     * selection again.
     */
    @Override
    public void onSkip() {
        if (currentStep != null) {
            if (saveMessages) {
                dataManager.saveChatMessage(adapterChat.getLastMessage());
                dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()));
            }

            loadNextStep();
            showStep();
        } else {
            adapterChat.clear();
            loadChat();
        }
    }

    /**
     * Reads the orientation and image path from the BTBPUtils shared preferences, with defaults 0
     * and "". The image message is then added once the list allows it, which also advances via
     * onSkip.
     */
    @Override
    public void onPictureTaked() {
        SharedPreferences preferences = getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE);
        int orientation = preferences.getInt("orientation", 0);
        final ChatMessage message = new ChatMessage(currentStep.getId(), preferences.getString("imagePath", ""), orientation);

        if (saveMessages) {
            dataManager.saveChatMessage(adapterChat.getLastMessage());
            dataManager.saveChatMessage(message);
            dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()));
        }

        addMessageWhenPossible(message);
    }

    /**
     * Clears both the displayed and the stored messages. It writes a step log for the current step
     * even when saveMessages is false, then advances.
     */
    @Override
    public void clearChat() {
        adapterChat.clear();
        dataManager.clearChatMessages();
        dataManager.saveChatStepLog(new ChatStepLog(currentStep.getId()));
        loadNextStep();
        showStep();
    }

    /**
     * Only a saving chat reacts to the clear broadcast. It drops managerChat's current step,
     * empties the list and reruns loadChat's flow selection.
     */
    private BroadcastReceiver refreshChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (saveMessages) {
                managerChat.clearStep();
                adapterChat.clear();
                loadChat();
            }
        }
    };

    /**
     * Requires a non-null currentStep. It follows the step's nextStep id. At the end of a step
     * chain it writes a flow log and moves to nextFlow, unless the step type is a queue action.
     * Otherwise currentStep becomes null, and showStep then takes the next flow from the queue.
     */
    public void loadNextStep() {
        if (currentStep.getNextStep() != 0) {
            currentStep = dataManager.getStep(currentStep.getNextStep());
        } else {
            if (currentFlow != null)
                dataManager.saveChatFlowLog(currentFlow.getId());

            if (currentStep.getNextFlow() != 0 && !ActionsManager.isStepAQueueAction(currentStep.getType())) {
                loadFlow(currentStep.getNextFlow());
            } else {
                currentStep = null;
            }
        }
    }

    /**
     * The message is added only when the list is not computing its layout.
     */
    private void addMessageWhenPossible(final ChatMessage message) {
        //Retry until the RecyclerView is not computing its layout
        if (rvChat.isComputingLayout()) {
            rvChat.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMessageWhenPossible(message);
                }
            }, 100);
        } else {
            adapterChat.addItem(message);
            // Advancing only after the add means onSkip sees the image message as the adapter's
            // last message.
            onSkip();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so managerChat receives them.
        managerChat.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the main thread because the handlers touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimpleEvent(SimpleEvent event) {
        switch (event.getEventType()) {
            case USER_LOGIN:
                // Shows the bars hidden in afterCreate for unauthenticated users and starts a
                // manual sync.
                appBarLayout.setVisibility(View.VISIBLE);
                navBar.setVisibility(View.VISIBLE);
                configureBottomBar("chat");
                SyncUtils.getInstance(ctx).startManualSync();
                break;
            case SKIN_PROGRAM_SELECTED:
                dataManager.resetProgramData();
                // Program data is always reset, but a sync starts only for an authenticated user.
                if (Prefs.getAuth() != null) {
                    SyncUtils.getInstance(ctx).startManualSync();
                }
                break;
            case HIGHLIGHT_BTBP:
                showNavBarItemHelp(R.id.nav_btAnalysis);
                break;
            case HIGHLIGHT_NEW_PROGRAM:
                showNavBarItemHelp(R.id.nav_btProgram);
                break;
            case HIGHLIGHT_SETTINGS:
                showNavBarItemHelp(R.id.nav_btSettings);
                break;
            case HIGHLIGHT_SII_BUTTON:
                // This overlay is local and never stored in the field, so onBackPressed does not
                // dismiss it.
                OverlayHelpManager overlayHelpManager = new OverlayHelpManager(this);
                overlayHelpManager.setCustomAlpha(0.2f);
                overlayHelpManager.showOverlay(findViewById(R.id.bbar_btSII), R.color.dark_jungle_green);
                break;
            case FINISH_MAIN_CHAT_ACTIVITY:
                // Finishes a saving chat, or a non-saving chat whose chat button is clickable,
                // which showStep sets once that conversation ends.
                if (saveMessages || findViewById(R.id.bbar_btChat).isClickable()) {
                    finish();
                }
                break;
        }
    }

    /**
     * Without a threadMode, EventBus calls this on the posting thread. It replaces the flow and
     * step with those of the event's step and shows it, and does nothing when the step's flow is
     * not found.
     */
    @Subscribe
    public void onAttachStep(AttachChatStepEvent event) {
        ChatbotFlow flow = dataManager.getFlow(event.step.getFlowId());
        if (flow != null) {
            Toast.makeText(ctx, "Chat step loaded", Toast.LENGTH_SHORT).show();
            managerChat.clearStepWithoutAnim();
            currentFlow = flow;
            currentStep = dataManager.getStep(event.step.getId());
            showStep();
        }
    }

    /**
     * Opens the navigation bar, then after 500 ms highlights the given button. The overlay is kept
     * in the field so onBackPressed can dismiss it. On completion it closes the bar and clears the
     * field.
     */
    private void showNavBarItemHelp(int btId) {
        openNavBar();
        rvChat.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayHelpManager = new OverlayHelpManager((BaseToolbarActivity) ctx);
                overlayHelpManager.setCustomAlpha(0.2f);
                overlayHelpManager.setFlowListener(new OverlayHelpManager.FlowListener() {
                    @Override
                    public boolean onFlowStep(View view) {
                        return false;
                    }

                    @Override
                    public void onFlowCompleted() {
                        closeNavBar();
                        overlayHelpManager = null;
                    }
                });
                overlayHelpManager.showOverlay((View) findViewById(btId), R.color.dark_jungle_green, false);

            }
        }, 500);
    }

    /**
     * Reports only the first user response per flow, and only in a saving chat, because loadFlow
     * resets flowResponded for each flow.
     */
    private void trackResponse() {
        //Only track the first if in main chat
        if (!flowResponded && saveMessages) {
            flowResponded = true;

            if (currentFlow != null)
                AnalyticsManager.registerEventConversationResponseByUser(currentFlow.getId());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an active nav-bar highlight instead of leaving the screen.
        if (overlayHelpManager != null) {
            overlayHelpManager.dismiss(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Only a non-saving chat resets managerChat's temporary values when closing.
        if (!saveMessages)
            managerChat.resetTemporaryValues();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, for example when
        // afterCreate did not run, so the exception is ignored.
        try {
            unregisterReceiver(refreshChatReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
