package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat with the advisor runs the Registration flow of the stand-in's init data, as Splash leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private ChatActivity chat;

    @Before
    public void startAfterInit() throws Exception {
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
        final AtomicReference<List<Culture>> cultures = new AtomicReference<>();
        JSONService.getDefaultInstance().getCultures(new Listener<>(cultures));
        Culture culture = await(cultures).get(0);
        final AtomicReference<InitializeResponse> init = new AtomicReference<>();
        JSONService.getDefaultInstance().initialize(culture, new Listener<>(init));
        DataManager dataManager = DataManager.getInstance(RuntimeEnvironment.getApplication());
        dataManager.saveInitData(await(init), culture);
        dataManager.clearChatMessages();

        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        settle(60);
    }

    @After
    public void stopServers() {
        ApiServer.stop();
        AnalysisServer.stop();
    }

    @Test
    public void answersAreShownLoggedAndTheOutcomePicksTheNextStep() throws Exception {
        assertEquals("Hi! I am your skin advisor.", texts().get(0));
        EditText edit = chat.findViewById(R.id.chat_edResponse);
        assertEquals("Your name", edit.getHint().toString());

        send(edit, "");
        assertEquals("What is your name?", last(texts()));
        assertTrue(edit.isShown());
        assertEquals(1, stepLogs().size());

        send(edit, "Ana");
        assertTrue(texts().containsAll(List.of("Ana", "Nice to meet you, Ana.", "What would you like to do?")));
        assertEquals("Ana", stepLogs().get(1).getUserResponse());

        pick("Goodbye");
        for (int i = 0; i < 100 && last(texts()).equals("Goodbye"); i++) settle(1); // the decision runs on a background thread
        List<String> texts = texts();
        assertEquals("Create a profile to keep your progress.", last(texts));
        assertFalse(texts.contains("See you soon, Ana!"));
        List<ChatStepLog> logs = stepLogs();
        assertTrue(logs.stream().anyMatch(log -> log.getStepId() == 104 && log.getAnswerId() == 1013));
        assertTrue(logs.stream().anyMatch(log -> log.getStepId() == 133 && log.getOutcomeId() == 1051));
        List<String> saved = new ArrayList<>();
        for (ChatMessage message : DataManager.getInstance(chat).getMessages()) {
            if (message.isUser()) saved.add(message.getText());
        }
        assertEquals(List.of("Ana", "Goodbye"), saved);
    }

    @Test
    public void theVideoStepHandsItsResultBackAndTheFlowGoesOn() throws Exception {
        send((EditText) chat.findViewById(R.id.chat_edResponse), "Ana");
        pick("Watch a video");
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(FullScreenVideoActivity.class.getName(), started.intent.getComponent().getClassName());

        FullScreenVideoActivity video = Robolectric.buildActivity(FullScreenVideoActivity.class, started.intent).setup().get();
        assertTrue(video.findViewById(R.id.video_view).isShown());
        video.findViewById(R.id.video_btClose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        shadowOf(chat).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        settle(40);

        List<String> texts = texts();
        assertEquals(2, Collections.frequency(texts, "What would you like to do?"));
        assertTrue(chat.findViewById(R.id.chat_rvOptions).isShown());
    }

    @Test
    public void lifestyleAnswersAreStoredAndTheFeedbackStepShowsOnlyTheTextBox() throws Exception {
        send((EditText) chat.findViewById(R.id.chat_edResponse), "Ana");
        for (String option : List.of("About me", "Dry", "High", "0 to 3 glasses", "Less than 1 hour", "More than 10 hours")) {
            pick(option);
        }
        assertTrue(texts().containsAll(List.of("Humidity", "A tip for you.", "Anything you want to tell us?")));
        assertTrue(chat.findViewById(R.id.chat_edResponse).isShown());
        assertFalse(chat.findViewById(R.id.chat_rvOptions).isShown());
        DataManager dataManager = DataManager.getInstance(chat);
        assertEquals("Dry", dataManager.getSkinType().getName());
        assertEquals(SkinImpactIndexCalculator.STRESS_HIGH, dataManager.getClosestStress(null));
    }

    private void send(EditText edit, String answer) throws Exception {
        edit.setText(answer);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(30);
    }

    private void pick(String option) throws Exception {
        RecyclerView options = chat.findViewById(R.id.chat_rvOptions);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            options.scrollToPosition(i);
            settle(1);
            View item = options.getLayoutManager().findViewByPosition(i);
            if (((TextView) item.findViewById(R.id.itop_txOption)).getText().toString().equals(option)) {
                item.performClick();
                settle(40);
                return;
            }
        }
        throw new AssertionError("No option " + option);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(chat.findViewById(R.id.chat_rvConversation), texts);
        return texts;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static List<ChatStepLog> stepLogs() throws Exception {
        return DBAdapter.getInstance().getDao(ChatStepLog.class).queryBuilder().orderBy("id", true).where().eq("softDeleted", false).query();
    }

    private static void settle(int tenths) throws Exception {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static <T> T await(AtomicReference<T> ref) throws Exception {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(ref.get());
        return ref.get();
    }

    private static class Listener<T> implements JSONService.DataListener<T> {
        private final AtomicReference<T> result;

        Listener(AtomicReference<T> result) {
            this.result = result;
        }

        @Override
        public void onResponse(T data) {
            result.set(data);
        }

        @Override
        public void onError(int code, String message) {
            throw new AssertionError(code + " " + message);
        }
    }
}
