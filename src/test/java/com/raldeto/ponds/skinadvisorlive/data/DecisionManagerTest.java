package com.raldeto.ponds.skinadvisorlive.data;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A DECISION step's outcomes are evaluated in order: the first true expression gives the next step, none gives a skip. */
@RunWith(RobolectricTestRunner.class)
public class DecisionManagerTest {

    @Test
    public void firstTrueOutcomeGivesTheNextStepAndNoneSkips() throws Exception {
        assertEquals("302", decide("[{id:1,expression:'#QueueSize > 0',nextStep:301},"
                + "{id:2,expression:'#AppVersion >= 1417 && #FlowsVersion == 1',nextStep:302},"
                + "{id:3,expression:'true',nextStep:303}]"));
        assertEquals("nothing", decide("[{id:4,expression:'#QueueSize > 0',nextStep:304},{id:5,expression:'#Level <',nextStep:305}]"));
    }

    /** Content completion counts each viewed card once; the analysis age follows the later of the stored and the local analysis. */
    @Test
    public void completionAndAnalysisAgeReadTheRightRows() throws Exception {
        for (int id = 1; id <= 4; id++) {
            ContentCard card = new ContentCard();
            card.setId(id);
            DBAdapter.getInstance().getDao(ContentCard.class).create(card);
        }
        DataManager.getInstance(RuntimeEnvironment.getApplication()).trackContentCardViewed(1, 5000);
        DataManager.getInstance(RuntimeEnvironment.getApplication()).trackContentCardViewed(2, 5000);
        SkinAnalysisResult stored = new SkinAnalysisResult();
        stored.setAnalysisDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
        stored.setUploaded(true);
        DBAdapter.getInstance().getDao(SkinAnalysisResult.class).create(stored);
        Prefs.setLastSkinAnalysisDate(new Date());

        assertEquals("306", decide("[{id:6,expression:'#ContentCompletion == 50',nextStep:306}]"));
        assertEquals("307", decide("[{id:7,expression:'#AnalysisDataAge == 0',nextStep:307}]"));
    }

    private static String decide(String outcomesJson) throws Exception {
        List<ChatbotFlowStepPossibleOutcome> outcomes = new Gson().fromJson(outcomesJson,
                new TypeToken<List<ChatbotFlowStepPossibleOutcome>>() {}.getType());
        final AtomicReference<String> decided = new AtomicReference<>();
        DecisionManager.calculate(outcomes, new DecisionManager.DecisionListener() {
            @Override
            public void onOutcomeSelected(ChatbotFlowStepPossibleOutcome outcome) {
                decided.set(String.valueOf(outcome.getNextStep()));
            }

            @Override
            public void onNothingSelected() {
                decided.set("nothing");
            }
        });
        for (int i = 0; i < 300 && decided.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return decided.get();
    }
}
