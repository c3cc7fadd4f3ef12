/*
 * Turns chatbot flow steps into the chat's reply controls and reports the user's answers back to
 * the chat screen. loadStep reads a step's type and does one of several things: it shows the text
 * box or a row of options, starts an activity for result, posts an EventBus highlight event,
 * changes stored user data or the program level, or tells the listener to skip. Answers come back
 * through sendResponse, the adapter callbacks onOptionSelected and onMultipleOptionsSelected, and
 * onActivityResult, and each forwards to the ChatActionListener. currentStep is the shared state:
 * loadStep sets it, and clearStep clears it and hides the widgets once an animation ends.
 * ignoreNextAction is a one-shot flag set from outside that lets the next skippable step be
 * skipped.
 */
package com.raldeto.ponds.skinadvisorlive.gui.manager;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.DecisionManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Settings;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatParam;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenVideoActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ShowBlueMirrorActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.EditProfileActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.LoginActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.SelfieActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.SettingsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.sii.SkinIndexActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.ChatOptionsAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontEditText;
import com.raldeto.ponds.skinadvisorlive.gui.views.OptionsRecyclerView;
import com.raldeto.ponds.skinadvisorlive.gui.views.SpeedyLayoutManager;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.SimpleAnimationListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elrilin.btbplibrary.BTBP;
import org.greenrobot.eventbus.EventBus;

/**
 * Clase que se encarga de la gestión de pases de Flow    hacia las accione que hay que realizar SELFIE, DECISION, ... etc,
 */

public class ChatResponsesManager implements ChatOptionsAdapter.OnOptionSelectedListener
{

    /**
     * Horizontal layout manager shared by the options list, its adapter and the "more options"
     * button. It is final and is only assigned after that button's listener is created, but the
     * listener reads it only when clicked, after the constructor has finished.
     */
    private final LinearLayoutManager optionsLayManager;

    /**
     * Request codes for the activities started from loadStep. onActivityResult matches results
     * against them to decide whether the flow advances.
     */
    private static final int RC_SELFIE = 11;
    private static final int RC_RESULTS = 12;
    private static final int RC_REGISTER = 13;
    private static final int RC_LOGIN = 14;
    private static final int RC_OPEN_CARDS = 15;
    private static final int RC_OPEN_SETTINGS = 16;
    /**
     * Taken from FullScreenVideoActivity instead of declared here, so it always equals that
     * class's own constant.
     */
    private static final int RC_VIDEO = FullScreenVideoActivity.RC_VIDEO;
    private static final int RC_BLUE_MIRROR = 18;
    private static final int RC_OPEN_SII = 19;

    private BaseToolbarActivity ctx;
    private DataManager dataManager;

    private ViewGroup layChatBox;
    private OptionsRecyclerView rvOptions;
    private final View btMoreOptions;
    /**
     * The step whose reply controls are on screen, or null when none is pending. sendResponse
     * ignores input while it is null, and clearStep resets it to null.
     */
    private ChatbotFlowStep currentStep;
    private FontEditText edMsg;
    private View btSubmit;
    private ChatActionListener onChatActionListener;
    /**
     * One-shot flag. The next loadStep call with a non-null step type consumes it, whether or not
     * that step turns out to be skippable.
     */
    private boolean ignoreNextAction = false;

    /**
     * Callbacks through which this manager hands each step's outcome to the chat screen. onSkip
     * advances the flow without a user answer, and onTextEntered, onOptionSelected and the other
     * callbacks carry an answer forward.
     */
    public interface ChatActionListener
    {
        void onOptionSelected(ChatbotFlowStepPossibleAnswer option);

        void onOutcomeSelected(ChatbotFlowStepPossibleOutcome outcome);

        void onMultipleOptionsSelected(List<ChatbotFlowStepPossibleAnswer> options);

        void onPictureTaked();

        void onTextEntered(ChatParam param);

        void onSkip();

        void clearChat();
    }

    /**
     * Looks up every view by id from ctx, so the activity must already have set a content view
     * that contains these ids.
     */
    public ChatResponsesManager(BaseToolbarActivity ctx, ChatActionListener onChatActionListener)
    {
        this.ctx = ctx;
        this.onChatActionListener = onChatActionListener;

        dataManager = DataManager.getInstance(ctx);

        layChatBox = (ViewGroup) ctx.findViewById(R.id.chat_layResponse);
        rvOptions = (OptionsRecyclerView) ctx.findViewById(R.id.chat_rvOptions);
        btMoreOptions = ctx.findViewById(R.id.chat_imGradientOptions);
        btMoreOptions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Holds the last visible position. Scrolling to one past it reveals the next
                // option: if items 0 to 3 are visible, the list scrolls to 4.
                int firstVisibleItemPosition = optionsLayManager.findLastVisibleItemPosition();
                rvOptions.smoothScrollToPosition(firstVisibleItemPosition + 1);
            }
        });
        rvOptions.setGradientView(btMoreOptions);
        edMsg = (FontEditText) ctx.findViewById(R.id.chat_edResponse);
        btSubmit = ctx.findViewById(R.id.chat_btConfirmResponse);
        // Created after the click listener above, which is fine because that listener reads it
        // only at click time.
        optionsLayManager = new SpeedyLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        rvOptions.setLayoutManager(optionsLayManager);

        edMsg.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Handles both the keyboard's Send action and a hardware Enter key. For IME
                // actions keyEvent can be null, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEND || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    sendResponse();
                    // Returning true consumes the event, so the editor does not also insert a
                    // newline or run a default action.
                    return true;
                }
                return false;
            }
        });

        // On first focus, drop this listener and request the focus again after a delay
        edMsg.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The refocus is delayed by 700 ms after the first focus gain.
                    v.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The listener is removed before focus is requested again, so the
                            // second focus gain does not post yet another delayed refocus. This
                            // runs only once.
                            edMsg.setOnFocusChangeListener(null);
                            v.requestFocus();
                        }
                    }, 700);
                }
            }
        });

        // Starts hidden; only showChatBox makes it visible again.
        layChatBox.setVisibility(View.GONE);
    }

    public void setIgnoreNextAction(boolean ignoreNextAction)
    {
        this.ignoreNextAction = ignoreNextAction;
    }

    /**
     * Sends the typed text as a ChatParam whose key depends on the step type. GetName uses "Name",
     * Feedback uses "Feedback" and also logs an analytics event, and any other type uses an empty
     * key. Empty text, or no current step, sends nothing.
     */
    private void sendResponse()
    {
        String response = edMsg.getText().toString();
        if (response.length() > 0)
        {
            if (currentStep != null)
            {
                ChatParam param;
                String stepType = currentStep.getType();
                switch (stepType)
                {
                    case "GetName":
                        param = new ChatParam("Name", response);
                        break;
                    case "Feedback":
                        param = new ChatParam("Feedback", response);
                        AnalyticsManager.registerEventFeedback(response);
                        break;
                    default:
                        param = new ChatParam("", response);
                }
                // clearStep runs before the listener is called, because it needs currentStep to
                // still be set so it can capture it for the delayed hiding.
                clearStep();
                onChatActionListener.onTextEntered(param);
            }
        }
    }

    public void loadStep(ChatbotFlowStep step)
    {
        // currentStep is set even when the type is null, and in that case nothing else happens.
        currentStep = step;
        if (step.getType() != null)
        {
            // When the next action must be ignored, skippable steps are skipped
            if (ignoreNextAction)
            {
                // Reset before the check, so one call to setIgnoreNextAction(true) affects exactly
                // one step.
                ignoreNextAction = false;
                if (ActionsManager.getSkippableSteps().contains(step.getType()))
                {
                    onChatActionListener.onSkip();
                    return;
                }
            }

            switch (step.getType())
            {
                case "TEXT":
                case "Image":
                case "SkinAnalysisImprovement":
                case "DiscoverCardsRecent":
                case "DiscoverCardsNotSeen":
                case "DiscoverCardsFavs":
                case "ShowLastEnvironment":
                case "RoutineCardsCompletion":
                    // Steps that the response goes directly to the next step without user interaction or the interaction is not with the chat, should be ignored
                    onChatActionListener.onSkip();
                    break;
                case "GetName":
                    // The name is limited to 100 characters; feedback below is limited to 255.
                    showChatBox();
                    showEditText(100);
                    edMsg.setHint(StringsManager.getString(R.string.name));
                    break;
                case "Feedback":
                    showChatBox();
                    showEditText(255);
                    edMsg.setHint(StringsManager.getString(R.string.feedback_hint));
                    break;
                case "GetTaskCardUsefulness":
                case "GetTasksStepsOpinion":
                case "GetContentUnderstanding":
                case "GetContentUsefulness":
                case "Question":
                    showChatBox();
                    // For these types the options are taken directly from the step's own possible
                    // answers.
                    loadOptions(currentStep.getPossibleAnswers(), false);
                    break;
                // Actions that require after a selection to do something
                case "GetProgramChangeReason":
                case "GetOutdoorTime":
                case "GetWaterConsumption":
                case "GetExperiencedStress":
                case "GetSkinProgram":
                case "GetSkinType":
                case "GetNewSkinGoal":
                case "GetSleepingTime":
                    showChatBox();
                    // For these types the options are built by ActionsManager from the step, not
                    // read raw from it.
                    loadOptions(ActionsManager.getPossibleAnswers(step), false);
                    break;
                case "GetSkinCareProductsChoice":
                    showChatBox();
                    // The same path, but in multiple-choice mode, which adds a submit button.
                    loadOptions(ActionsManager.getPossibleAnswers(step), true);
                    break;
                case "GetSelfie":
                    // The result comes back through onActivityResult: OK calls onPictureTaked, and
                    // Canceled skips.
                    ctx.startActivityForResult(new Intent(ctx, SelfieActivity.class), RC_SELFIE);
                    break;
                case "Register":
                    // Registration is only shown when no auth is stored; a logged-in user skips
                    // the step.
                    if (Prefs.getAuth() == null)
                    {
                        ctx.startActivityForResult(new Intent(ctx, EditProfileActivity.class), RC_REGISTER);
                    } else
                    {
                        onChatActionListener.onSkip();
                    }
                    break;
                case "LOGIN":
                    if (Prefs.getAuth() == null)
                    {
                        ctx.startActivityForResult(new Intent(ctx, LoginActivity.class), RC_LOGIN);
                    } else
                    {
                        onChatActionListener.onSkip();
                    }
                    break;
                case "OpenTaskCards":
                    Intent intentTask = new Intent(ctx, CardsActivity.class);
                    intentTask.putExtra("focusTab", "task");

                    // When the step belongs to the Help flow, CardsActivity is told to show
                    // onboarding for the tab and finish afterwards. In the Registration flow a
                    // Prefs flag is set to clear chat messages instead.
                    if (dataManager.getFlowIdByName("Help") == currentStep.getFlowId())
                    {
                        intentTask.putExtra("onboardingTab", "task");
                        intentTask.putExtra("finishAfterOnboarding", true);
                    }
                    if (dataManager.getFlowIdByName("Registration") == currentStep.getFlowId())
                    {
                        Prefs.setClearChatMessages(true);
                    }
                    ctx.startActivityForResult(intentTask, RC_OPEN_CARDS);
                    break;
                case "OpenInsightCards":
                    Intent intentInsight = new Intent(ctx, CardsActivity.class);
                    intentInsight.putExtra("focusTab", "insight");

                    if (dataManager.getFlowIdByName("Help") == currentStep.getFlowId())
                    {
                        intentInsight.putExtra("onboardingTab", "insight");
                        intentInsight.putExtra("finishAfterOnboarding", true);
                    }

                    ctx.startActivityForResult(intentInsight, RC_OPEN_CARDS);
                    break;
                case "OpenContentCards":
                    Intent intentMicrocontent = new Intent(ctx, CardsActivity.class);
                    intentMicrocontent.putExtra("focusTab", "content");

                    if (dataManager.getFlowIdByName("Help") == currentStep.getFlowId())
                    {
                        intentMicrocontent.putExtra("onboardingTab", "content");
                        intentMicrocontent.putExtra("finishAfterOnboarding", true);
                    }

                    ctx.startActivityForResult(intentMicrocontent, RC_OPEN_CARDS);
                    break;
                case "OpenSkinIndex":
                    Intent intentSII = new Intent(ctx, SkinIndexActivity.class);

                    if (dataManager.getFlowIdByName("Help") == currentStep.getFlowId())
                    {
                        intentSII.putExtra("showOnboarding", true);
                    }
                    if (dataManager.getFlowIdByName("Registration") == currentStep.getFlowId())
                    {
                        Prefs.setClearChatMessages(true);
                    }

                    ctx.startActivityForResult(intentSII, RC_OPEN_SII);
                    break;
                case "BlueMirror":
                    // Opened only where BTBP reports environmental damage support; otherwise the
                    // step is skipped.
                    if (BTBP.isEnvironmentalDamageSupported())
                    {
                        Intent intentBlueMirror = new Intent(ctx, ShowBlueMirrorActivity.class);
                        ctx.startActivityForResult(intentBlueMirror, RC_BLUE_MIRROR);
                    } else
                    {
                        onChatActionListener.onSkip();
                    }
                    break;
                case "OpenSettings":
                    ctx.startActivityForResult(new Intent(ctx, SettingsActivity.class), RC_OPEN_SETTINGS);
                    break;
                case "StreamVideo":
                    // Uses the step's image field as the video source.
                    FullScreenVideoActivity.open(ctx, step.getImage(), 0);
                    break;
                case "ShowHighlightNewProgram":
                    // Each highlight step only posts its EventBus event and then advances at once.
                    EventBus.getDefault().post(new SimpleEvent(SimpleEventType.HIGHLIGHT_NEW_PROGRAM));
                    onChatActionListener.onSkip();
                    break;
                case "ShowHighlightBTBPPictureIcon":
                    EventBus.getDefault().post(new SimpleEvent(SimpleEventType.HIGHLIGHT_BTBP));
                    onChatActionListener.onSkip();
                    break;
                case "ShowHighlightSIIIcon":
                    EventBus.getDefault().post(new SimpleEvent(SimpleEventType.HIGHLIGHT_SII_BUTTON));
                    onChatActionListener.onSkip();
                    break;
                case "ShowHighlightSettingsIcon":
                    EventBus.getDefault().post(new SimpleEvent(SimpleEventType.HIGHLIGHT_SETTINGS));
                    onChatActionListener.onSkip();
                    break;
                // Action for answering automatic questions
                case "AutoUserResponse":
                    // Answers automatically with every possible answer of the step, as if the user
                    // had picked them all. An empty list reaches no listener call.
                    onMultipleOptionsSelected(currentStep.getPossibleAnswers());
                    break;
                case "DECISION":
                    // DecisionManager picks one outcome from the step; if nothing matches, the
                    // flow skips ahead.
                    DecisionManager.calculate(currentStep.getPossibleOutcomes(), new DecisionManager.DecisionListener()
                    {
                        @Override
                        public void onOutcomeSelected(ChatbotFlowStepPossibleOutcome outcome)
                        {
                            onChatActionListener.onOutcomeSelected(outcome);
                        }

                        @Override
                        public void onNothingSelected()
                        {
                            onChatActionListener.onSkip();
                        }
                    });
                    break;
                case "IncreaseProgramLevel":
                    // Changes the program level by +1 here and by -1 in the next case, then
                    // advances.
                    dataManager.updateProgramLevel(1);
                    onChatActionListener.onSkip();
                    break;
                case "DecreaseProgramLevel":
                    dataManager.updateProgramLevel(-1);
                    onChatActionListener.onSkip();
                    break;
                case "QueueFlowFirst":
                    // Inserts the step's next flow at the front of the persisted queue;
                    // QueueFlowLast below appends it to the end.
                    queueFlow(true);
                    break;
                case "QueueFlowLast":
                    queueFlow(false);
                    break;
                case "RandomStep":
                    showRandomStep();
                    break;
                case "TurnOnTaskCardsNotifs":
                    // Turns on the three task-card notification settings together and saves them.
                    Settings settings = Prefs.getSettings();
                    settings.setMyRoutine(true);
                    settings.setCompletionFeedback(true);
                    settings.setPopupCards(true);
                    Prefs.saveSettings(settings);
                    onChatActionListener.onSkip();
                    break;
                case "IncreaseContentCards":
                    UserInfo userInfo = dataManager.getUserInfo();
                    // Frequency changes by exactly 1 per step, with no bound applied here.
                    userInfo.setContentCardsFrequency(userInfo.getContentCardsFrequency() + 1);
                    dataManager.saveUserInfo();
                    onChatActionListener.onSkip();
                    break;
                case "DecreaseContentCards":
                    userInfo = dataManager.getUserInfo();
                    userInfo.setContentCardsFrequency(userInfo.getContentCardsFrequency() - 1);
                    dataManager.saveUserInfo();
                    onChatActionListener.onSkip();
                    break;
                case "FinishProgramChange":
                    // The staged program change is applied and saved before the flow advances.
                    confirmProgramChange();
                    onChatActionListener.onSkip();
                    break;
                case "ResetProgramChange":
                    resetTemporaryValues();
                    onChatActionListener.onSkip();
                    break;
                case "ClearChat":
                    // Calls clearChat without onSkip, so advancing is left to the listener.
                    onChatActionListener.clearChat();
                    break;
                case "OptimalSkin":
                // These types neither show controls nor call the listener, so the flow does not
                // advance from here.
                case "ShowSkinAnalysisResult":
                    // Nothing to do
                    break;
                default:
                    // Unknown types are logged and skipped so the conversation does not stop on
                    // them.
                    Log.e("ChatResponseManager", "Step type '" + step.getType() + "' not found");
                    onChatActionListener.onSkip();
                    break;
            }
        }
    }

    /**
     * Applies the skin program and program level staged in UserInfo's temporary fields, then
     * clears those fields and saves. For an ideal-skin program, the primary and secondary goals
     * come from the two max concern codes, and both are nulled if either code is missing. Any
     * other program becomes the primary goal with no secondary goal.
     */
    private void confirmProgramChange()
    {
        UserInfo userInfo = dataManager.getUserInfo();

        if (userInfo.getSkinProgramCodeTemporary() != null)
        {
            userInfo.setSkinProgram(userInfo.getSkinProgramCodeTemporary());
            SkinGoal skinProgram = dataManager.getSkinProgram(userInfo.getSkinProgramCodeTemporary());
            if (skinProgram.isIdealSkin())
            {
                String[] maxConcernsCodes = dataManager.getMaxConcernsCodes();
                if (maxConcernsCodes[0] == null || maxConcernsCodes[1] == null)
                {
                    userInfo.setIdPrimarySkinGoal(null);
                    userInfo.setIdSecondarySkinGoal(null);
                } else
                {
                    userInfo.setIdPrimarySkinGoal(dataManager.getSkinProgram(maxConcernsCodes[0]).getId());
                    userInfo.setIdSecondarySkinGoal(dataManager.getSkinProgram(maxConcernsCodes[1]).getId());
                }
            } else
            {
                userInfo.setIdPrimarySkinGoal(skinProgram.getId());
                userInfo.setIdSecondarySkinGoal(null);
            }
        }

        // A temporary level of 0 means no level change is pending.
        if (userInfo.getProgramLevelTemporary() != 0)
        {
            // Under the ideal-skin program returned by getSkinProgram(), a staged level below 2 is
            // raised to 2. For example, a staged level of 1 is saved as 2.
            if (userInfo.getProgramLevelTemporary() < 2 && dataManager.getSkinProgram().isIdealSkin())
            {
                userInfo.setProgramLevelTemporary(2);
            }
            userInfo.setProgramLevel(userInfo.getProgramLevelTemporary());

            // PROGRAM_LEVEL_CHANGED is posted only when a staged level was applied.
            EventBus.getDefault().post(new SimpleEvent(SimpleEventType.PROGRAM_LEVEL_CHANGED));
        }
        userInfo.setProgramLevelTemporary(0);
        userInfo.setSkinProgramCodeTemporary(null);
        dataManager.saveUserInfo();

        // Reads the code after the update, so with no staged program this is the existing program.
        // changeSkinProgram runs in both cases.
        SkinGoal skinProgram = dataManager.getSkinProgram(userInfo.getSkinProgramCode());
        dataManager.changeSkinProgram(skinProgram);
    }

    /**
     * Discards the staged program and level without applying them, then saves.
     */
    public void resetTemporaryValues()
    {
        UserInfo userInfo = dataManager.getUserInfo();
        userInfo.setProgramLevelTemporary(0);
        userInfo.setSkinProgramCodeTemporary(null);
        dataManager.saveUserInfo();
    }

    /**
     * Picks one of the step's answers, preferring one whose next step is not yet in the step log.
     * Collections.shuffle reorders the list that getPossibleAnswers returns, in place, so the pick
     * is random among candidates. An empty answer list skips the step.
     */
    private void showRandomStep()
    {
        List<ChatbotFlowStepPossibleAnswer> answers = currentStep.getPossibleAnswers();
        if (answers.size() > 0)
        {
            Collections.shuffle(answers);
            ChatbotFlowStepPossibleAnswer nextStep = null;
            // Look for a step that is not in the log
            List<Integer> steps = new ArrayList<>();
            for (ChatbotFlowStepPossibleAnswer ans : answers)
            {
                // steps gets one entry per answer checked, in the same shuffled order as answers.
                steps.add(ans.getNextStep());
                if (!dataManager.isStepInLog(ans.getNextStep()))
                {

                    nextStep = ans;
                    break;
                }
            }
            // If found go directly
            if (nextStep != null)
            {
                dataManager.saveStepLog(nextStep.getNextStep());
                // The listener is called directly, not through this class's onOptionSelected, so
                // there is no clearStep or delay.
                onChatActionListener.onOptionSelected(nextStep);
            }
            // Get the steps that has been seen the oldest
            else
            {
                // Every next step is already logged. The oldest one is chosen, all of them are
                // dropped from the log, and only the chosen one is logged again, so the next call
                // finds the others unseen. Example: steps 5, 7 and 9 are logged and 7 is oldest,
                // so 7 stays logged and 5 or 9 comes next time.
                Integer nextStepId = dataManager.getOldestStepLog(steps);
                dataManager.removeStepsFromLog(steps);
                if (nextStepId != null)
                {
                    dataManager.saveStepLog(nextStepId);
                    // The index is valid because the loop ran over every answer without breaking,
                    // so steps lines up with answers one to one.
                    int i = steps.indexOf(nextStepId);
                    ChatbotFlowStepPossibleAnswer nextStep1 = answers.get(i);
                    onChatActionListener.onOptionSelected(nextStep1);
                } else
                {
                    // The steps were removed from the log, try again
                    showRandomStep();
                }
            }
        } else
        {
            onChatActionListener.onSkip();
        }
    }

    /**
     * Adds the step's next flow id to the queue persisted in Prefs, at the front or the end. An id
     * already in the queue is added again only for flows ActionsManager marks as
     * multiple-instance, and an unknown id is just logged. The step is skipped on every path.
     */
    private void queueFlow(boolean first)
    {
        int nextFlowId = currentStep.getNextFlow();
        List<Integer> chatFlowQueue = Prefs.getChatFlowQueue();
        ChatbotFlow flow = dataManager.getFlow(nextFlowId);
        if (flow != null)
        {
            if (!chatFlowQueue.contains(nextFlowId) || ActionsManager.isFlowMultipleInstance(flow.getName()))
            {
                if (first)
                {
                    chatFlowQueue.add(0, nextFlowId);
                } else
                {
                    chatFlowQueue.add(nextFlowId);
                }
                Log.w("ChatQueue", "Flow '" + flow.getName() + "' added to queues " + (first ? "start" : "end"));
                Prefs.saveChatFlowQueue(chatFlowQueue);
            } else
            {
                Log.w("ChatQueue", "Flow '" + flow.getName() + "' already in queue.");
            }
        } else
        {
            Log.w("ChatQueue", "Flow id " + nextFlowId + " doesn't exists");
        }
        onChatActionListener.onSkip();
    }


    /**
     * Clears the text and replaces all input filters with one length filter of maxLength
     * characters. It also hides the "more options" gradient, which only belongs to the options
     * list.
     */
    public void showEditText(int maxLength)
    {
        edMsg.setVisibility(View.VISIBLE);
        edMsg.setText("");

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        edMsg.setFilters(filterArray);

        btMoreOptions.setVisibility(View.GONE);

    }

    public void showChatBox()
    {

        layChatBox.setVisibility(View.VISIBLE);

        // Fades the box in each time it is shown.
        layChatBox.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.alpha_in));
    }

    /**
     * Slides the reply box out after a 600 ms start offset. fillAfter keeps it off-screen until
     * the widgets are hidden 400 ms after the animation ends. Nothing happens when no step is
     * current.
     */
    public void clearStep()
    {

        if (currentStep != null)
        {
            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_to_bottom);
            animation.setFillAfter(true);

            // Captures the step being cleared, because currentStep is nulled immediately and may
            // hold a newer step by the time the delayed hiding runs.
            final ChatbotFlowStep fCurStep = currentStep;
            animation.setAnimationListener(new SimpleAnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    layChatBox.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            clearStepWithoutAnim(fCurStep);
                        }
                    }, 400);
                }
            });
            animation.setStartOffset(600);
            layChatBox.startAnimation(animation);
            currentStep = null;
        }
    }

    /**
     * Clears the current step without the slide animation.
     */
    public void clearStepWithoutAnim()
    {
        if (currentStep != null)
        {
            clearStepWithoutAnim(currentStep);
            currentStep = null;
        }
    }

    /**
     * Hides the box and the widgets that the given step type showed in loadStep; other types only
     * hide the box.
     */
    private void clearStepWithoutAnim(ChatbotFlowStep fCurStep)
    {
        layChatBox.setVisibility(View.GONE);
        switch (fCurStep.getType())
        {
            case "Feedback":
            case "GetName":
                hideEditText();
                break;
            case "GetSkinCareProductsChoice":
                // Falls through on purpose: this type showed both the submit button and the
                // options list, so both are hidden.
                btSubmit.setVisibility(View.GONE);
            case "Question":
            case "GetProgramChangeReason":
            case "GetOutdoorTime":
            case "GetWaterConsumption":
            case "GetExperiencedStress":
            case "GetSkinProgram":
            case "GetSkinType":
            case "GetNewSkinGoal":
            case "GetSleepingTime":
            case "GetTaskCardUsefulness":
            case "GetTasksStepsOpinion":
            case "GetContentUnderstanding":
            case "GetContentUsefulness":
                rvOptions.setVisibility(View.GONE);
                rvOptions.setAdapter(null);
                btMoreOptions.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Hides the input, drops its hint and closes the soft keyboard.
     */
    public void hideEditText()
    {
        edMsg.setVisibility(View.GONE);
        edMsg.setHint(null);
        Utils.hideSoftKeyboard(edMsg);
    }

    /**
     * Fills the horizontal options list; a null list leaves the box shown but empty. In multiple
     * mode the submit button is shown and passed to the adapter. The list first jumps to its last
     * item, then smooth-scrolls back to 0 100 ms before the slide-in animation ends, so the
     * options sweep into view.
     */
    private void loadOptions(List<ChatbotFlowStepPossibleAnswer> options, boolean multiple)
    {
        if (options != null)
        {
            ChatOptionsAdapter adapter = new ChatOptionsAdapter(ctx, options, this, rvOptions, optionsLayManager);
            if (multiple)
            {
                btSubmit.setVisibility(View.VISIBLE);
                btSubmit.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slide_from_end));
                adapter.setMultipleChoice(btSubmit);
            }
            rvOptions.setAdapter(adapter);
            rvOptions.setVisibility(View.VISIBLE);
            optionsLayManager.scrollToPosition(adapter.getItemCount() - 1);

            // Animate options
            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_from_start);
            rvOptions.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    rvOptions.smoothScrollToPosition(0);
                }
            }, animation.getDuration() - 100);
            rvOptions.startAnimation(animation);
        }
    }

    @Override
    public void onOptionSelected(final ChatbotFlowStepPossibleAnswer option)
    {
        // clearStep runs first so the options begin leaving before the answer is forwarded.
        clearStep();

        // Wait to clear steps to avoid an empty list
        layChatBox.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                onChatActionListener.onOptionSelected(option);
            }
        }, ChatOptionsAdapter.ANIM_OUT_DURATION + 10);
    }

    @Override
    public void onMultipleOptionsSelected(List<ChatbotFlowStepPossibleAnswer> options)
    {
        // The box is always cleared, but the listener is called only for a non-empty selection.
        clearStep();
        if (options.size() > 0)
        {
            onChatActionListener.onMultipleOptionsSelected(options);
        }
    }

    /**
     * Matches results in three passes. OK results are handled first, then Canceled selfie results,
     * then any remaining result for the listed codes. Each match returns, so no result leads to
     * two listener calls. A register result other than OK, or a selfie result that is neither OK
     * nor Canceled, matches no case and calls nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case RC_SELFIE:
                    onChatActionListener.onPictureTaked();
                    return;
                case RC_REGISTER:
                case RC_RESULTS:
                    onChatActionListener.onSkip();
                    return;
                case RC_LOGIN:
                    onChatActionListener.onSkip();
                    return;
            }
        }
        if (resultCode == Activity.RESULT_CANCELED)
        {
            switch (requestCode)
            {
                case RC_SELFIE:
                    onChatActionListener.onSkip();
                    return;
            }
        }
        // For these codes the flow advances whatever the result code was.
        switch (requestCode)
        {
            case RC_RESULTS:
            case RC_OPEN_CARDS:
            case RC_LOGIN:
            case RC_OPEN_SETTINGS:
            case RC_VIDEO:
            case RC_BLUE_MIRROR:
            case RC_OPEN_SII:
                onChatActionListener.onSkip();
                return;
        }
    }
}
