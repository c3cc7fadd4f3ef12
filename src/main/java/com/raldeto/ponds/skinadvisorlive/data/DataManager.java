/*
 * Reads and writes the app's local SQLite store through ORMLite DAOs taken from
 * DBAdapter.getInstance(), and keeps the user profile in memory as userInfo, which is persisted
 * through Prefs. Callers go through it for chatbot flows and step logs, daily task cards and popup
 * choices, sensor and manual lifestyle history, environment samples, the skin impact index,
 * content and insight cards, skin goals and regimes, skin analysis results, and sync and
 * notification logs. Nearly every query catches SQLException, prints it and returns a default
 * (null, 0, -1, false or an empty list), so callers must read those values as "no data". Writes to
 * manual lifestyle history or task completion then call updateSIIOfDay, so the stored daily
 * SIIValue follows each change. Changes to userInfo reach storage only after saveUserInfo, and
 * callers share one instance through getInstance.
 */
package com.raldeto.ponds.skinadvisorlive.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatFlowLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatParam;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardFavourite;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardTracking;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.EnvironmentInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.InsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.LifestyleInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.SIIInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.NotificationLog;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIVariableConfig;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinConditionImprovement;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinLevel;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLocationLog;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCardArticle;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskPopupLog;
import com.raldeto.ponds.skinadvisorlive.gui.manager.ActionsManager;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncAdapter;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncNotifManager;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.EventsUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.SkinConcern;
import org.greenrobot.eventbus.EventBus;

public class DataManager {
    public static final String P_CHAT = "chat";
    public static final String P_CARDS = "cards";
    public static final String P_SII = "sii";
    /**
     * Shared instance, created on the first getInstance call and then kept, so the Context given
     * on that first call is the one every later call uses.
     */
    private static DataManager instance;
    /**
     * Context used to check sync state, apply the theme after a program change and resolve color
     * resources in getThemeColor.
     */
    private Context ctx;
    /**
     * In-memory profile that most getters and setters here act on; it changes only in memory until
     * saveUserInfo writes it back to Prefs, and forceLogout replaces it with a blank UserInfo.
     */
    private UserInfo userInfo;

    /**
     * Reads the stored profile once; afterwards this object works on that copy instead of going
     * back to Prefs.
     */
    public DataManager(Context context) {
        ctx = context;
        userInfo = Prefs.getUserInfo();
    }

    /**
     * Uses the full logout, so local image files and database data are removed as well.
     */
    public void logout() {
        logout(true);
    }

    /**
     * While a sync is running, the logout is only recorded as a pending flag in Prefs and nothing
     * is cleared now; this class never reads that flag back. Otherwise the logout runs right away.
     */
    public void logout(boolean localDataRequired) {
        boolean uploading = SyncUtils.getInstance(ctx).isSyncActive();
        if (uploading) {
            Log.d("Sync", "New pending logout");
            Prefs.setPendingLogOut(true);
        } else {
            forceLogout(localDataRequired);
        }
    }

    /**
     * Clears the stored user first, then writes a blank profile so Prefs and the in-memory
     * userInfo agree, then cancels notifications. Image files and tables are removed only when
     * localDataRequired is true, and nothing is reseeded here, unlike resetDB.
     */
    public void forceLogout(boolean localDataRequired) {
        Prefs.clearUser();
        userInfo = new UserInfo();
        saveUserInfo();

        SyncNotifManager.cancellAllNotifications();

        if (localDataRequired) {
            ImageUtils.getInstance().removeAllFiles();
            DBAdapter.dropData();
        }
    }

    /**
     * The Context is used only when the instance is first built; later calls ignore the argument.
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    /**
     * Dropping must come before seeding, or the seed data would be removed straight away.
     */
    public void resetDB() {
        DBAdapter.dropData();
        DBAdapter.seed();
    }

    /**
     * Mirrors the given flows into the tables inside one database transaction. Each step's answers
     * and outcomes are upserted, and then rows of that step missing from the new lists are
     * deleted. The step is upserted next, then steps of the flow missing from the list are
     * deleted, and last the flow itself is upserted. Flows not in the list are never touched.
     * Example: step 5 has stored answers 10, 11 and 12 and arrives with 10 and 12, so answer 11 is
     * deleted.
     */
    public void saveChatFlows(List<ChatbotFlow> flows) {
        DBAdapter adapter = DBAdapter.getInstance();
        SQLiteDatabase db = adapter.getWritableDatabase();
        try {
            db.beginTransaction();
            Dao<ChatbotFlow, Integer> chatbotFlowDao = adapter.getDao(ChatbotFlow.class);
            Dao<ChatbotFlowStep, Integer> chatbotFlowStepDao = adapter.getDao(ChatbotFlowStep.class);
            Dao<ChatbotFlowStepPossibleAnswer, Integer> chatbotFlowStepPossibleAnswerDao = adapter.getDao(ChatbotFlowStepPossibleAnswer.class);
            Dao<ChatbotFlowStepPossibleOutcome, Integer> chatbotFlowStepPossibleOutcomeDao = adapter.getDao(ChatbotFlowStepPossibleOutcome.class);

            for (ChatbotFlow flow : flows) {
                List<Integer> stepIds = new ArrayList<>();
                for (ChatbotFlowStep step : flow.getSteps()) {
                    stepIds.add(step.getId());

                    // Collects the ids just written so the delete below can keep them and remove
                    // only the stale answers of this step.
                    List<Integer> answersIds = new ArrayList<>();
                    for (ChatbotFlowStepPossibleAnswer possibleAnswer : step.getPossibleAnswers()) {
                        chatbotFlowStepPossibleAnswerDao.createOrUpdate(possibleAnswer);
                        answersIds.add(possibleAnswer.getId());
                    }

                    // Limited to the current step, so answers that belong to other steps survive
                    // even when their ids are not in this list.
                    DeleteBuilder<ChatbotFlowStepPossibleAnswer, Integer> deleteAnswerBuilder = chatbotFlowStepPossibleAnswerDao.deleteBuilder();
                    deleteAnswerBuilder.where()
                            .eq("stepId", step.getId())
                            .and()
                            .notIn("id", answersIds);
                    deleteAnswerBuilder.delete();

                    List<Integer> outcomesIds = new ArrayList<>();
                    for (ChatbotFlowStepPossibleOutcome possibleOutcome : step.getPossibleOutcomes()) {
                        chatbotFlowStepPossibleOutcomeDao.createOrUpdate(possibleOutcome);
                        outcomesIds.add(possibleOutcome.getId());
                    }

                    DeleteBuilder<ChatbotFlowStepPossibleOutcome, Integer> deleteOutcomeBuilder = chatbotFlowStepPossibleOutcomeDao.deleteBuilder();
                    deleteOutcomeBuilder.where()
                            .eq("stepId", step.getId())
                            .and()
                            .notIn("id", outcomesIds);
                    deleteOutcomeBuilder.delete();

                    chatbotFlowStepDao.createOrUpdate(step);
                }
                // Runs after every step of the flow is processed, so stepIds holds the full new
                // set and only steps the server no longer sends for this flow are deleted.
                DeleteBuilder<ChatbotFlowStep, Integer> deleteBuilder = chatbotFlowStepDao.deleteBuilder();
                deleteBuilder.where()
                        .eq("flowId", flow.getId())
                        .and()
                        .notIn("id", stepIds);
                deleteBuilder.delete();

                chatbotFlowDao.createOrUpdate(flow);
            }

            // Reached only when every write and delete above returned without SQLException;
            // endTransaction in the finally block then decides between commit and rollback.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the TaskDay row for the calendar day of date, first creating and saving one when
     * none exists. A new row takes the most recently updated active "M" and "E" card ids, or 0
     * when there is no such card. Returns null if any query fails.
     */
    public TaskDay getTaskDay(Date date) {
        TaskDay taskDay = null;
        try {
            Dao<TaskDay, ?> tdDao = DBAdapter.getInstance().getDao(TaskDay.class);
            QueryBuilder<TaskDay, ?> qbTaskDay = tdDao.queryBuilder();
            // Rows are keyed by the day formatted with DBAdapter.dbDateFormat, so every lookup by
            // day must use that same format.
            String day = DBAdapter.dbDateFormat.format(date);
            qbTaskDay.where().eq("day", day);
            taskDay = qbTaskDay.queryForFirst();
            if (taskDay == null) {
                taskDay = new TaskDay();
                taskDay.setDay(day);
                taskDay.setMorningTaskCard(getTaskCard("M"));
                taskDay.setEveningTaskCard(getTaskCard("E"));
                tdDao.create(taskDay);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            taskDay = null;
        }
        return taskDay;
    }

    /**
     * Refreshes the row's timestamp before the upsert so the change has a newer time mark;
     * getTaskDaysToUpload selects rows by their timeupdate column.
     */
    public void saveTaskDay(TaskDay td) {
        try {
            td.updateTimestamp();
            DBAdapter.getInstance().getDao(TaskDay.class).createOrUpdate(td);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the active card of the given type with the latest lastUpdate and returns its id. It
     * returns 0 when no card matches or the query fails, and callers read 0 as "no card".
     */
    public int getTaskCard(String type) {
        int idTaskCard = 0;
        DBAdapter helper = DBAdapter.getInstance();
        try {
            Dao<TaskCard, ?> tcDao = helper.getDao(TaskCard.class);
            QueryBuilder<TaskCard, ?> qbTaskCard = tcDao.queryBuilder();
            qbTaskCard.where().eq("active", true)
                    .and()
                    .eq("type", type);
            qbTaskCard.orderBy("lastUpdate", false);
            TaskCard taskCard = qbTaskCard.queryForFirst();
            if (taskCard != null) {
                idTaskCard = taskCard.getId();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return idTaskCard;
    }

    /**
     * Looks a card up by primary key; returns null when it is missing or the query fails.
     */
    public TaskCard getTaskCard(int taskCardId) {
        DBAdapter helper = DBAdapter.getInstance();
        try {
            Dao<TaskCard, Integer> dao = helper.getDao(TaskCard.class);
            TaskCard card = dao.queryForId(taskCardId);
            if (card != null) {
                return card;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses one popup card id for the day, or 0. Candidates come from the newest uploaded
     * environment sample of that day ("P" if pollution is above 300, "U" if uv is above 10, "H" if
     * humidity is below 30) plus "S" when sleep is under six hours. If no popup was logged that
     * day, a random candidate is returned. If the last logged card is still a candidate it is
     * repeated. Otherwise random candidates not yet shown that day are tried. Example: pollution
     * 350, uv 4, humidity 25 and 5 hours of sleep give the P, H and S cards.
     */
    public int getTaskCardPopupDay(Date date) {
        try {
            QueryBuilder<GeoLocation, ?> qbGeo = DBAdapter.getInstance().getDao(GeoLocation.class).queryBuilder();
            // Bounds the search to the start and end of the given day as produced by DBAdapter,
            // and only samples already marked uploaded count.
            qbGeo.where().ge("timestamp", DBAdapter.fromDateConverted(date)).and().le("timestamp", DBAdapter.toDateConverted(date)).and().eq("uploaded", true);
            qbGeo.orderBy("timestamp", false);
            GeoLocation geo = qbGeo.queryForFirst();
            List<Integer> pottentialCards = new ArrayList<>();
            if (geo != null) {
                if (geo.getPollution() > 300) {
                    int pollCard = getTaskCard("P");
                    if (pollCard != 0) {
                        pottentialCards.add(pollCard);
                    }
                }
                if (geo.getUv() > 10) {
                    int uvCard = getTaskCard("U");
                    if (uvCard != 0) {
                        pottentialCards.add(uvCard);
                    }
                }
                if (geo.getHumidity() < 30) {
                    int humCard = getTaskCard("H");
                    if (humCard != 0) {
                        pottentialCards.add(humCard);
                    }
                }
            }
            // getSleepingSeconds falls back to 25200 seconds when nothing is recorded, so the "S"
            // card is offered only when a recorded value is below 21600 seconds.
            if (getSleepingSeconds(date) < 6 * 60 * 60) {
                int sleepCard = getTaskCard("S");
                if (sleepCard != 0) {
                    pottentialCards.add(sleepCard);
                }
            }
            if (pottentialCards.size() > 0) {
                TaskPopupLog tpl = getCurrentTaskPopupLog(date);
                if (tpl != null) {
                    // Keeps the popup stable within a day: the card already chosen today is
                    // returned again as long as its condition still holds.
                    if (pottentialCards.contains(tpl.getCardId())) {
                        return tpl.getCardId();
                    } else {
                        // Draws candidates at random without repeats until one has not been shown
                        // today; if every candidate was already shown, the loop ends and the
                        // method returns 0.
                        do {
                            int pos = new Random().nextInt(pottentialCards.size());
                            Integer rand = pottentialCards.get(pos);
                            if (!hasPopupCardBeenShowedToday(rand, date)) {
                                return rand;
                            } else {
                                // rand is an Integer, so List.remove(Object) drops that card id
                                // instead of the element at index rand.
                                pottentialCards.remove(rand);
                            }
                        } while (pottentialCards.size() > 0);
                    }
                } else {
                    // Nothing was logged for this day yet, so any candidate can be used without
                    // checking earlier displays.
                    int pos = new Random().nextInt(pottentialCards.size());
                    return pottentialCards.get(pos);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Always inserts a new row, so one day can hold several logs; readers take the newest by
     * timestamp.
     */
    public void saveTaskPopupLog(TaskPopupLog tpl) {
        try {
            DBAdapter.getInstance().getDao(TaskPopupLog.class).create(tpl);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the newest popup log of the day with a LIKE prefix match on the formatted day. This
     * depends on the stored timestamp text starting with the same dbDateFormat output. Returns
     * null when there is none or the query fails.
     */
    public TaskPopupLog getCurrentTaskPopupLog(Date date) {
        TaskPopupLog tpl = null;
        try {
            QueryBuilder<TaskPopupLog, ?> qbTpl = DBAdapter.getInstance().getDao(TaskPopupLog.class).queryBuilder();
            qbTpl.where().like("timestamp", DBAdapter.dbDateFormat.format(date) + "%");
            qbTpl.orderBy("timestamp", false);
            tpl = qbTpl.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tpl;
    }

    /**
     * Same prefix match as getCurrentTaskPopupLog, further limited to one cardType, newest first.
     */
    public TaskPopupLog getTaskPopupLogInDate(Date date, String type) {
        TaskPopupLog tpl = null;
        try {
            QueryBuilder<TaskPopupLog, ?> qbTpl = DBAdapter.getInstance().getDao(TaskPopupLog.class).queryBuilder();
            qbTpl.where().like("timestamp", DBAdapter.dbDateFormat.format(date) + "%").and().eq("cardType", type);
            qbTpl.orderBy("timestamp", false);
            tpl = qbTpl.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tpl;
    }

    /**
     * True when at least one popup log for this card id falls on the given day; false when there
     * is none or the query fails.
     */
    public boolean hasPopupCardBeenShowedToday(int cardId, Date date) {
        try {
            QueryBuilder<TaskPopupLog, ?> qbTpl = DBAdapter.getInstance().getDao(TaskPopupLog.class).queryBuilder();
            qbTpl.where()
                    .eq("cardId", cardId)
                    .and()
                    .like("timestamp", DBAdapter.dbDateFormat.format(date) + "%");
            if (qbTpl.countOf() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the task card list for today. The newest TaskDay on or before today supplies the
     * routine cards, and if that row belongs to an earlier day a new row for today is created with
     * the same card ids. With no TaskDay at all, today's row is built from the newest active "M"
     * and "E" cards. When at least two cards are present, an "L" enhancement card goes in at index
     * 1 and an "N" card at the end, so [M, E] becomes [M, L, E, N].
     */
    public List<TaskCard> getTaskCards(Date today, boolean includeExtra) {
        List<TaskCard> taskCards = new ArrayList<>();
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<TaskCard, Integer> tcDao = helper.getDao(TaskCard.class);
            QueryBuilder<TaskCard, Integer> qbTaskCard = tcDao.queryBuilder();

            Dao<TaskDay, ?> td = helper.getDao(TaskDay.class);
            QueryBuilder<TaskDay, ?> qbTaskDay = td.queryBuilder();
            String todayStr = DBAdapter.dbDateFormat.format(today);
            // Comparing the formatted day strings with le and sorting descending picks the latest
            // stored day that is not after today.
            qbTaskDay.where().le("day", todayStr);
            qbTaskDay.orderBy("day", false);
            TaskDay taskDay = qbTaskDay.queryForFirst();
            if (taskDay != null) {
                List<TaskCard> dayCards = getTaskCardsDay(taskDay);
                taskCards.addAll(dayCards);
                if (!taskDay.getDay().equals(todayStr)) {
                    // Carries the previous day's cards and tip text forward into a new row for
                    // today, so the next call finds today's row directly.
                    td.create(new TaskDay(todayStr, taskDay.getMorningTaskCard(), taskDay.getEveningTaskCard(), 0, taskDay.getTipText()));
                }
            } else {
                taskDay = new TaskDay();
                taskDay.setDay(todayStr);

                qbTaskCard.where()
                        .eq("active", true)
                        .and()
                        .eq("type", "M");
                qbTaskCard.orderBy("lastUpdate", false);
                TaskCard morningCard = qbTaskCard.queryForFirst();
                if (morningCard != null) {
                    taskCards.add(morningCard);
                    taskDay.setMorningTaskCard(morningCard.getId());
                }

                // The builder is reused for the evening query; reset clears the morning where
                // clause and ordering so they are not combined with the new conditions.
                qbTaskCard.reset();
                qbTaskCard.where()
                        .eq("active", true)
                        .and()
                        .eq("type", "E");
                qbTaskCard.orderBy("lastUpdate", false);
                TaskCard eveningCard = qbTaskCard.queryForFirst();
                if (eveningCard != null) {
                    taskCards.add(eveningCard);
                    taskDay.setEveningTaskCard(eveningCard.getId());
                }

                td.create(taskDay);
            }

            // Enhancement cards are added only when both routine cards exist, which also keeps
            // index 1 valid for the insert below.
            if (taskCards.size() >= 2) {
                TaskCard leftoverCard = getEnhancementTaskCard("L", today);
                if (leftoverCard != null) {
                    taskCards.add(1, leftoverCard);
                }

                TaskCard note = getEnhancementTaskCard("N", today);
                if (note != null) {
                    taskCards.add(note);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return taskCards;
    }

    /**
     * Finds the active card of cardType linked through TaskCardArticle to the current program and
     * to the program day. The day number is the whole days between the program start and today,
     * both taken at midnight, then reduced modulo 28 plus one. Example: a start on the 1st and
     * today on the 30th give 29 days, and 29 % 28 + 1 = 2. Returns null with no current program,
     * no match or a failed query.
     */
    @Nullable
    private TaskCard getEnhancementTaskCard(String cardType, Date today) {
        SkinGoal program = getSkinProgram();
        TaskCard card = null;
        if (program != null) {
            long diff = Utils.getDateMidnight(today).getTime() - Utils.getDateMidnight(new Date(userInfo.getProgramStartTime())).getTime();
            int daysProg = (int) TimeUnit.MILLISECONDS.toDays(diff);
            daysProg = daysProg % 28 + 1;
            try {
                DBAdapter helper = DBAdapter.getInstance();
                Dao<TaskCardArticle, ?> tcaDao = helper.getDao(TaskCardArticle.class);
                QueryBuilder<TaskCardArticle, ?> qbTCA = tcaDao.queryBuilder();
                // Used as an IN subquery, so it must select only the idTaskCard column.
                qbTCA.selectColumns("idTaskCard");
                qbTCA.where()
                        .eq("day", daysProg)
                        .and()
                        .eq("idSkinGoal", program.getId());

                Dao<TaskCard, ?> td = helper.getDao(TaskCard.class);
                QueryBuilder<TaskCard, ?> qbTC = td.queryBuilder();
                qbTC.where()
                        .eq("type", cardType)
                        .and()
                        .in("id", qbTCA)
                        .and()
                        .eq("active", true);
                card =  qbTC.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return card;
    }

    /**
     * Returns the first article linked to the card, or null when there is none or the query fails.
     */
    public TaskCardArticle getTaskArticle(int taskCardId) {
        TaskCardArticle article = null;
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<TaskCardArticle, ?> tcDao = helper.getDao(TaskCardArticle.class);
            QueryBuilder<TaskCardArticle, ?> qbArticle = tcDao.queryBuilder();
            qbArticle.where().eq("idTaskCard", taskCardId);
            article = qbArticle.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return article;
    }

    /**
     * Loads the morning and evening cards that a TaskDay points to and stamps each with that row's
     * day, falling back to now if the day string cannot be parsed. When a stored card id no longer
     * resolves, the newest active card of that type is used and the row is repointed to it. The
     * row is then always written back, whether or not anything changed. SQLExceptions reach the
     * caller.
     */
    private List<TaskCard> getTaskCardsDay(TaskDay taskDay) throws SQLException {
        List<TaskCard> taskCards = new ArrayList<>();
        if (taskDay != null) {
            Date date = new Date();
            try {
                date = DBAdapter.dbDateFormat.parse(taskDay.getDay());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DBAdapter helper = DBAdapter.getInstance();
            Dao<TaskCard, Integer> tcDao = helper.getDao(TaskCard.class);
            TaskCard morningTaskCard = tcDao.queryForId(taskDay.getMorningTaskCard());
            if (morningTaskCard != null) {
                morningTaskCard.setDate(date);
                taskCards.add(morningTaskCard);
            } else {
                // getTaskCard returns 0 when no active card exists, and the lookup with id 0 then
                // finds nothing, so the slot stays empty.
                morningTaskCard = tcDao.queryForId(getTaskCard("M"));
                if (morningTaskCard != null) {
                    taskCards.add(morningTaskCard);
                    taskDay.setMorningTaskCard(morningTaskCard.getId());
                }
            }

            TaskCard eveningTaskCard = tcDao.queryForId(taskDay.getEveningTaskCard());
            if (eveningTaskCard != null) {
                eveningTaskCard.setDate(date);
                taskCards.add(eveningTaskCard);
            } else {
                eveningTaskCard = tcDao.queryForId(getTaskCard("E"));
                if (eveningTaskCard != null) {
                    taskCards.add(eveningTaskCard);
                    taskDay.setEveningTaskCard(eveningTaskCard.getId());
                }
            }
            Dao<TaskDay, ?> td = helper.getDao(TaskDay.class);
            td.update(taskDay);
        }
        return taskCards;
    }

    /**
     * Sets the done flag of one routine slot for the given day, creating the day row with the
     * current "M" and "E" cards when it is missing. "M" sets the morning flag and "E" the evening
     * flag; any other type changes no flag but still saves the row. Only existing rows get their
     * timestamp refreshed here. The day's skin impact index is then recomputed, because task
     * completion feeds it.
     */
    public void changeTaskCardDone(Date date, String type, boolean done) {
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<TaskDay, Integer> td = helper.getDao(TaskDay.class);
            QueryBuilder<TaskDay, Integer> qbTaskDay = td.queryBuilder();
            qbTaskDay.where().eq("day", DBAdapter.dbDateFormat.format(date));
            TaskDay taskDay = qbTaskDay.queryForFirst();
            if (taskDay == null) {
                taskDay = new TaskDay();
                taskDay.setDay(DBAdapter.dbDateFormat.format(date));
                taskDay.setMorningTaskCard(getTaskCard("M"));
                taskDay.setEveningTaskCard(getTaskCard("E"));
            } else {
                taskDay.updateTimestamp();
            }
            switch (type) {
                case "M":
                    taskDay.setDoneMorning(done);
                    break;
                case "E":
                    taskDay.setDoneEvening(done);
                    break;
            }
            td.createOrUpdate(taskDay);

            updateSIIOfDay(date);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the morning or evening flag for the day. It returns false when the row is missing,
     * the type is neither "M" nor "E", or the query fails.
     */
    public boolean isTaskDone(Date date, String type) {
        try {
            QueryBuilder<TaskDay, ?> qbTaskDay = DBAdapter.getInstance().getDao(TaskDay.class).queryBuilder();
            qbTaskDay.where().eq("day", DBAdapter.dbDateFormat.format(date));
            TaskDay taskDay = qbTaskDay.queryForFirst();
            if (taskDay != null) {
                switch (type) {
                    case "M":
                        return taskDay.isDoneMorning();
                    case "E":
                        return taskDay.isDoneEvening();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * isContentCardFavourite looks favourites up by the card id as primary key, so this upsert
     * keeps one row per card; un-favouriting stores false rather than deleting the row.
     */
    public void saveContentCardFavourite(ContentCard contentCard) {
        try {
            DBAdapter.getInstance().getDao(ContentCardFavourite.class).createOrUpdate(new ContentCardFavourite(contentCard.getId(), contentCard.isFavourite()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveContentCard(ContentCard cc) {
        try {
            DBAdapter.getInstance().getDao(ContentCard.class).createOrUpdate(cc);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A step row does not carry its answers and outcomes, so they are loaded by stepId in two more
     * queries and attached. Returns null when the step is missing or any of the queries fails.
     */
    public ChatbotFlowStep getStep(int stepId) {
        ChatbotFlowStep step = null;
        try {
            DBAdapter helper = DBAdapter.getInstance();

            Dao<ChatbotFlowStep, Integer> stepDao = helper.getDao(ChatbotFlowStep.class);
            Dao<ChatbotFlowStepPossibleAnswer, ?> possibleAnswersDao = helper.getDao(ChatbotFlowStepPossibleAnswer.class);
            Dao<ChatbotFlowStepPossibleOutcome, ?> possibleOutcomesDao = helper.getDao(ChatbotFlowStepPossibleOutcome.class);

            step = stepDao.queryForId(stepId);
            if (step != null) {
                List<ChatbotFlowStepPossibleAnswer> answers = possibleAnswersDao.queryForEq("stepId", stepId);
                step.setPossibleAnswers(answers);

                List<ChatbotFlowStepPossibleOutcome> possibleOutcomes = possibleOutcomesDao.queryForEq("stepId", stepId);
                step.setPossibleOutcomes(possibleOutcomes);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            step = null;
        }
        return step;
    }

    /**
     * Returns the flow's steps without their answers or outcomes and in no set order; getStep is
     * needed for the full data. Empty on failure.
     */
    public List<ChatbotFlowStep> getStepsOfFlow(int flowId) {
        List<ChatbotFlowStep> flowSteps = new ArrayList<>();
        try {
            Dao<ChatbotFlowStep, ?> flowStepsDao = DBAdapter.getInstance().getDao(ChatbotFlowStep.class);
            QueryBuilder<ChatbotFlowStep, ?> stepsBuilder = flowStepsDao.queryBuilder();
            stepsBuilder.where().eq("flowId", flowId);
            flowSteps = stepsBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flowSteps;
    }

    public ChatbotFlowStepPossibleAnswer getChatPossibleAnswer(int answId) {
        ChatbotFlowStepPossibleAnswer answer = null;
        try {
            Dao<ChatbotFlowStepPossibleAnswer, Integer> chatbotFlowStepPossibleAnswerDao = DBAdapter.getInstance().getDao(ChatbotFlowStepPossibleAnswer.class);
            answer = chatbotFlowStepPossibleAnswerDao.queryForId(answId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return answer;
    }

    public ChatbotFlowStepPossibleOutcome getChatPossibleOutcome(int outcomeId) {
        ChatbotFlowStepPossibleOutcome outcome = null;
        try {
            Dao<ChatbotFlowStepPossibleOutcome, Integer> chatbotFlowStepPossibleOutcomesDao = DBAdapter.getInstance().getDao(ChatbotFlowStepPossibleOutcome.class);
            outcome = chatbotFlowStepPossibleOutcomesDao.queryForId(outcomeId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return outcome;
    }

    /**
     * Flows are sorted by name in ascending order; the list is empty on failure.
     */
    public List<ChatbotFlow> getFlows() {
        List<ChatbotFlow> flows = new ArrayList<>();
        try {
            Dao<ChatbotFlow, Integer> flowDao = DBAdapter.getInstance().getDao(ChatbotFlow.class);
            QueryBuilder<ChatbotFlow, Integer> flowBuilder = flowDao.queryBuilder();
            flowBuilder.orderBy("name", true);
            flows = flowBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flows;
    }

    public ChatbotFlow getFlow(int id) {
        ChatbotFlow flow = null;
        try {
            Dao<ChatbotFlow, Integer> flowDao = DBAdapter.getInstance().getDao(ChatbotFlow.class);
            flow = flowDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flow;
    }

    /**
     * Returns the id of the first flow with that exact name, or 0 when none exists;
     * getDaysSinceFlowActivated reads 0 as an unknown flow.
     */
    public int getFlowIdByName(String name) {
        try {
            Dao<ChatbotFlow, ?> flowDao = DBAdapter.getInstance().getDao(ChatbotFlow.class);
            List<ChatbotFlow> flows = flowDao.queryForEq("name", name);
            if (flows.size() > 0) {
                return flows.get(0).getId();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores a free-text chat answer according to the step type; unknown types are ignored.
     * Profile answers go into userInfo and are saved at once. Lifestyle answers go into the manual
     * history record for today, except outdoor time, which is stored on yesterday's record. Saving
     * that record also recomputes the skin impact index.
     */
    public void saveResponse(ChatbotFlowStep step, String text) {
        switch (step.getType()) {
            case "GetName":
                userInfo.setName(text);
                saveUserInfo();
                break;
            case "GetSkinType":
                setSkinType(text);
                break;
            // Only records the chosen goal as temporary; the active program stays the same until
            // changeSkinProgram runs.
            case "GetNewSkinGoal":
                SkinGoal newSkinProgram = getSkinProgramByName(text);
                if (newSkinProgram != null) {
                    userInfo.setSkinProgramCodeTemporary(newSkinProgram.getCode());
                    saveUserInfo();
                }
                break;
            case "GetSkinProgram":
                SkinGoal skinProgram = getSkinProgramByName(text);
                // changeSkinProgram ignores null, so a name that matches no goal leaves the
                // program unchanged.
                changeSkinProgram(skinProgram);
                break;
            case "GetWaterConsumption":
                // getManualLifestyleHistory never returns null; it gives a new unsaved record when
                // the day has none, and saveManualLifestyleHistory then persists it.
                ManualLifestyleHistory manualLifestyleHistoryWater = getManualLifestyleHistory(new Date());
                manualLifestyleHistoryWater.setWaterConsumptionFromResponse(text);
                saveManualLifestyleHistory(manualLifestyleHistoryWater);
                break;
            case "GetExperiencedStress":
                ManualLifestyleHistory manualLifestyleHistoryStress = getManualLifestyleHistory(new Date());
                manualLifestyleHistoryStress.setStressFromResponse(text);
                saveManualLifestyleHistory(manualLifestyleHistoryStress);
                break;
            case "GetOutdoorTime":
                ManualLifestyleHistory manualLifestyleHistoryOutdoor = getManualLifestyleHistory(Utils.getYesterdayDate());
                manualLifestyleHistoryOutdoor.setOutdoorTimeFromResponse(text);
                saveManualLifestyleHistory(manualLifestyleHistoryOutdoor);
                break;
            case "GetProgramChangeReason":
                userInfo.setProgramChangeReasonFromResponse(text);
                saveUserInfo();
                break;
            case "GetTaskCardUsefulness":
                userInfo.setTasksUsefulness(text);
                saveUserInfo();
                break;
            case "GetTasksStepsOpinion":
                userInfo.setTaskStepOpinion(text);
                saveUserInfo();
                break;
            case "GetContentUsefulness":
                userInfo.setContentCardsUsefulness(text);
                saveUserInfo();
                break;
            case "GetContentUnderstanding":
                userInfo.setContentCardsUnderstanding(text);
                saveUserInfo();
                break;
            case "GetSleepingTime":
                int sleepingHours = ActionsManager.getSleepingValueFromResponse(text);
                ManualLifestyleHistory manualLifestyleHistory = getManualLifestyleHistory(new Date());
                manualLifestyleHistory.setSleepingHours(sleepingHours);
                saveManualLifestyleHistory(manualLifestyleHistory);
                break;
        }
    }

    /**
     * Makes skinProgram the active program. An ideal-skin program raises the level to at least 2,
     * and the start time becomes now, which restarts the day count used by getEnhancementTaskCard.
     * An ideal-skin program takes its primary and secondary goals from the two highest skin
     * concerns, or clears both when fewer than two are known. Any other program becomes its own
     * primary goal. A null argument does nothing.
     */
    public void changeSkinProgram(SkinGoal skinProgram) {
        if (skinProgram != null) {
            if (skinProgram.isIdealSkin() && userInfo.getProgramLevel() < 2) {
                userInfo.setProgramLevel(2);
            }
            userInfo.setSkinProgram(skinProgram.getCode());
            userInfo.setProgramStartTime(new Date().getTime());

            if (skinProgram.isIdealSkin()) {
                String[] maxConcernsCodes = getMaxConcernsCodes();

                if (maxConcernsCodes[0] != null && maxConcernsCodes[1] != null) {
                    userInfo.setIdPrimarySkinGoal(getSkinProgram(maxConcernsCodes[0]).getId());
                    userInfo.setIdSecondarySkinGoal(getSkinProgram(maxConcernsCodes[1]).getId());
                } else {
                    userInfo.setIdPrimarySkinGoal(null);
                    userInfo.setIdSecondarySkinGoal(null);
                }
            } else {
                userInfo.setIdPrimarySkinGoal(skinProgram.getId());
                userInfo.setIdSecondarySkinGoal(null);
            }

            // Saving and setting the code must come before getTheme, which reads the program code
            // from userInfo to choose the theme.
            saveUserInfo();
            ctx.setTheme(getTheme());
            MSAApplication.getInstance().setTheme(getTheme());

            EventsUtils.postSimple(SimpleEventType.SKIN_PROGRAM_SELECTED);

            AnalyticsManager.registerEventSkinGoalIdentificationOrUpdate(skinProgram);
        }
    }

    /**
     * Handles multi-choice answers; only the skin care products step is processed. Each answer
     * text is matched to the first regime with the same name, and the highest level among the
     * matches is kept. Example: answers matching regimes of level 1 and 3 give 3. Regime ids are
     * always stored, but the level and start time are set only while the level is still 0, so
     * later answers do not reset a running program.
     */
    public void saveResponse(ChatbotFlowStep step, List<ChatbotFlowStepPossibleAnswer> answers) {
        switch (step.getType()) {
            case "GetSkinCareProductsChoice":
                List<SkinRegime> skinRegimes = getSkinRegimes();
                List<Integer> selSkinRegimes = new ArrayList<>();
                int maxLevel = 0;
                for (ChatbotFlowStepPossibleAnswer ans : answers) {
                    for (SkinRegime sr : skinRegimes) {
                        if (sr.getName().equals(ans.getText())) {
                            if (sr.getLevel() > maxLevel) {
                                maxLevel = sr.getLevel();
                            }
                            selSkinRegimes.add(sr.getId());

                            AnalyticsManager.registerEventSkinRegimeIdentificationOrUpdate(sr);
                            break;
                        }
                    }
                }
                if (maxLevel <= 1) {
                    // getSkinProgramTemporary already falls back to the active program when no
                    // temporary code exists; this second fallback covers a temporary code that
                    // matches no stored goal.
                    SkinGoal program = getSkinProgramTemporary();
                    if (program == null) {
                        program = getSkinProgram();
                    }
                    // Ideal-skin programs have a minimum level of 2, the same floor used in
                    // changeSkinProgram and updateProgramLevel.
                    if (program != null && program.isIdealSkin()) {
                        maxLevel = 2;
                    }
                }
                userInfo.setSkinRegimeId(selSkinRegimes);
                if (userInfo.getProgramLevel() == 0) {
                    userInfo.setProgramLevel(maxLevel);
                    userInfo.setProgramStartTime(new Date().getTime());

                    EventBus.getDefault().post(new SimpleEvent(SimpleEventType.PROGRAM_LEVEL_CHANGED));
                }
                saveUserInfo();
                break;
        }
    }

    /**
     * Returns true only when the insert went through without SQLException.
     */
    public boolean saveStepLog(int stepId) {
        boolean done = false;
        try {
            ChatbotFlowStepLog log = new ChatbotFlowStepLog(stepId);
            DBAdapter.getInstance().getDao(ChatbotFlowStepLog.class).create(log);
            done = true;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return done;
    }


    /**
     * Removes every log row of every listed step id, including steps logged several times.
     */
    public void removeStepsFromLog(List<Integer> logStepIds) {
        try {
            DeleteBuilder<ChatbotFlowStepLog, ?> db = DBAdapter.getInstance().getDao(ChatbotFlowStepLog.class).deleteBuilder();
            db.where().in("stepId", logStepIds);
            db.delete();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the step has at least one log row; false otherwise or when the query fails.
     */
    public boolean isStepInLog(Integer idStep) {
        try {
            QueryBuilder<ChatbotFlowStepLog, ?> qb = DBAdapter.getInstance().getDao(ChatbotFlowStepLog.class).queryBuilder();
            qb.where().eq("stepId", idStep);
            return qb.countOf() > 0;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Among the listed step ids, returns the one whose log row has the earliest timestamp; a step
     * logged several times competes with its earliest row. Returns null when none of them was
     * logged.
     */
    public Integer getOldestStepLog(List<Integer> ids) {
        try {
            QueryBuilder<ChatbotFlowStepLog, ?> qb = DBAdapter.getInstance().getDao(ChatbotFlowStepLog.class).queryBuilder();
            qb.where().in("stepId", ids);
            qb.orderBy("timestamp", true);
            ChatbotFlowStepLog log = qb.queryForFirst();
            if (log != null) {
                return log.stepId;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Exact match on the formatted day. It never returns null: a missing day gives a new record
     * stamped with date that is not saved until saveManualLifestyleHistory.
     */
    public ManualLifestyleHistory getManualLifestyleHistory(Date date) {
        ManualLifestyleHistory lifestyleHistory = null;
        try {
            QueryBuilder<ManualLifestyleHistory, ?> qbLH = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
            qbLH.where().eq("timestamp", DBAdapter.dbDateFormat.format(date));
            qbLH.orderBy("timestamp", false);
            lifestyleHistory = qbLH.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (lifestyleHistory == null) {
            lifestyleHistory = new ManualLifestyleHistory();
            lifestyleHistory.setTimestamp(date);
        }
        return lifestyleHistory;
    }

    /**
     * With loadLast, returns the newest record on or before date, or when none exists (or date is
     * null) the newest record overall. Without loadLast, returns only the exact day's record, or
     * null when there is none, unlike the one-argument version, which never returns null.
     */
    public ManualLifestyleHistory getManualLifestyleHistory(Date date, boolean loadLast) {
        ManualLifestyleHistory lifestyleHistory = null;
        if (date != null) {
            try {
                QueryBuilder<ManualLifestyleHistory, ?> qbLH = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
                if (loadLast) {
                    qbLH.where().le("timestamp", DBAdapter.dbDateFormat.format(date));
                } else {
                    qbLH.where().eq("timestamp", DBAdapter.dbDateFormat.format(date));
                }
                qbLH.orderBy("timestamp", false);
                lifestyleHistory = qbLH.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (lifestyleHistory == null && loadLast) {
            lifestyleHistory = getLastManualLifestyleHistory();
        }

        return lifestyleHistory;
    }

    /**
     * Returns the stress value of the newest record on or before date that has stress set. When
     * none exists it takes the newest record with stress from any date, even a later one, and
     * returns 0 when no record has stress. Example: stress on days 3 and 10 with date on day 1
     * gives day 10's value. A null date means now.
     */
    public int getClosestStress(Date date) {
        int stress = 0;
        try {
            if (date == null) date = new Date();
            Dao<ManualLifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class);
            QueryBuilder<ManualLifestyleHistory, ?> qbLH = dao.queryBuilder();
            qbLH.where()
                    .le("timestamp", DBAdapter.dbDateFormat.format(date))
                    .and()
                    .isNotNull("stress");
            qbLH.orderBy("timestamp", false);
            ManualLifestyleHistory manualLifestyleHistory = qbLH.queryForFirst();
            if (manualLifestyleHistory == null) {
                qbLH = dao.queryBuilder();
                qbLH.where().isNotNull("stress");
                qbLH.orderBy("timestamp", false);
                manualLifestyleHistory = qbLH.queryForFirst();
            }
            if (manualLifestyleHistory != null) {
                stress = manualLifestyleHistory.getStress();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return stress;
    }

    /**
     * Same two-step lookup as getClosestStress, on the outdoorTime column; 0 when no record has
     * it.
     */
    public int getClosestOutdoor(Date date) {
        int outdoor = 0;
        try {
            if (date == null) date = new Date();
            Dao<ManualLifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class);
            QueryBuilder<ManualLifestyleHistory, ?> qbLH = dao.queryBuilder();
            qbLH.where()
                    .le("timestamp", DBAdapter.dbDateFormat.format(date))
                    .and()
                    .isNotNull("outdoorTime");
            qbLH.orderBy("timestamp", false);
            ManualLifestyleHistory manualLifestyleHistory = qbLH.queryForFirst();
            if (manualLifestyleHistory == null) {
                qbLH = dao.queryBuilder();
                qbLH.where().isNotNull("outdoorTime");
                qbLH.orderBy("timestamp", false);
                manualLifestyleHistory = qbLH.queryForFirst();
            }
            if (manualLifestyleHistory != null) {
                outdoor = manualLifestyleHistory.getOutdoorTime();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return outdoor;
    }

    /**
     * Same two-step lookup as getClosestStress, on the waterConsumption column; 0 when no record
     * has it.
     */
    public int getClosestWaterConsumption(Date date) {
        int waterConsumption = 0;
        try {
            if (date == null) date = new Date();
            Dao<ManualLifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class);
            QueryBuilder<ManualLifestyleHistory, ?> qbLH = dao.queryBuilder();
            qbLH.where()
                    .le("timestamp", DBAdapter.dbDateFormat.format(date))
                    .and()
                    .isNotNull("waterConsumption");
            qbLH.orderBy("timestamp", false);
            ManualLifestyleHistory manualLifestyleHistory = qbLH.queryForFirst();
            if (manualLifestyleHistory == null) {
                qbLH = dao.queryBuilder();
                qbLH.where().isNotNull("waterConsumption");
                qbLH.orderBy("timestamp", false);
                manualLifestyleHistory = qbLH.queryForFirst();
            }
            if (manualLifestyleHistory != null) {
                waterConsumption = manualLifestyleHistory.getWaterConsumption();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return waterConsumption;
    }

    /**
     * Newest manual record by timestamp, or null when the table is empty or the query fails.
     */
    public ManualLifestyleHistory getLastManualLifestyleHistory() {
        ManualLifestyleHistory manualLifestyleHistory = null;
        try {
            QueryBuilder<ManualLifestyleHistory, ?> qbLH = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
            qbLH.orderBy("timestamp", false);
            manualLifestyleHistory = qbLH.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return manualLifestyleHistory;
    }

    /**
     * Records not yet uploaded, oldest first; returns null rather than an empty list when the
     * query fails.
     */
    public List<ManualLifestyleHistory> getUnuploadedManualLifestyleHistories() {
        List<ManualLifestyleHistory> histories = null;
        try {
            Dao<ManualLifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class);
            QueryBuilder<ManualLifestyleHistory, ?> qbLH = dao.queryBuilder();
            qbLH.where().eq("uploaded", false);
            qbLH.orderBy("timestamp", true);
            histories = qbLH.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return histories;
    }

    /**
     * Last fallback in getSleepingSeconds, so that method never reports zero sleep.
     */
    public int getDefaultSleepingSeconds() {
        return 25200; //7 horas
    }

    /**
     * Deletes every UpdateLog row with no filter.
     */
    public void deleteUpdateLog() {
        try {
            DeleteBuilder<UpdateLog, ?> deleter = DBAdapter.getInstance().getDao(UpdateLog.class).deleteBuilder();
            deleter.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the day's manual record and then recomputes that day's skin impact index without it.
     */
    public void deleteManualLifestyleHistory(Date date) {
        try {
            DeleteBuilder<ManualLifestyleHistory, ?> qbDelete = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).deleteBuilder();
            qbDelete.where()
                    .eq("timestamp", DBAdapter.dbDateFormat.format(date));
            qbDelete.delete();

            updateSIIOfDay(date);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is recomputed for the record's own date, which may be yesterday for outdoor time,
     * not for today.
     */
    public void saveManualLifestyleHistory(ManualLifestyleHistory manualLifestyleHistory) {
        try {
            DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).createOrUpdate(manualLifestyleHistory);

            updateSIIOfDay(manualLifestyleHistory.getTimestampDate());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the skin impact index for date and stores it in the SIIValue row for that day,
     * creating the row when needed. When the calculator returns null, the stored value is left
     * unchanged. An updated row is marked not uploaded so the new value is sent again.
     */
    public Integer updateSIIOfDay(Date date) {
        try {
            Integer currentSII = SkinImpactIndexCalculator.calculateSkinImpactIndex(date);
            if (currentSII != null) {
                Dao<SIIValue, Integer> dao = DBAdapter.getInstance().getDao(SIIValue.class);

                QueryBuilder<SIIValue, Integer> qb = dao.queryBuilder();
                qb.where().eq("date", DBAdapter.dbDateFormat.format(date));
                SIIValue siiValue = qb.queryForFirst();
                if (siiValue == null) {
                    siiValue = new SIIValue(currentSII, date);
                } else {
                    siiValue.setValue(currentSII);
                    siiValue.setUploaded(false);
                }
                dao.createOrUpdate(siiValue);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces all skin types. The delete and inserts are not in a transaction, so if an insert
     * fails, the old rows are already gone and the remaining types are not inserted.
     */
    public void saveSkinTypes(List<SkinType> skinTypes) {
        try {
            Dao<SkinType, ?> dao = DBAdapter.getInstance().getDao(SkinType.class);
            dao.deleteBuilder().delete();
            for (SkinType skinType : skinTypes) {
                dao.create(skinType);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact name match; null when there is no match or the query fails.
     */
    public SkinType getSkinTypeByName(String name) {
        SkinType st = null;
        try {
            QueryBuilder<SkinType, ?> qb = DBAdapter.getInstance().getDao(SkinType.class).queryBuilder();
            qb.where().eq("name", name);
            st = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return st;
    }

    /**
     * Catches any Exception, not only SQLException, and returns an empty list on failure.
     */
    public List<SkinType> getSkinTypes() {
        List<SkinType> skinTypes = new ArrayList<>();
        try {
            skinTypes.addAll(DBAdapter.getInstance().getDao(SkinType.class).queryForAll());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return skinTypes;
    }

    /**
     * Among the user's selected regime ids, returns the regime with the strictly highest level; on
     * a tie the one earlier in "order" wins. Regimes with level 0 or less are never chosen. Null
     * when nothing is selected or nothing matches.
     */
    @Nullable
    public SkinRegime getHighestSelectedSkinRegime() {
        SkinRegime selectedRegime = null;
        List<Integer> skinRegimesIds = userInfo.getSkinRegimesIds();
        if (skinRegimesIds != null) {
            List<SkinRegime> skinRegimes = getSkinRegimes();
            int currentlevel = 0;
            for (SkinRegime sr : skinRegimes) {
                if (skinRegimesIds.contains(sr.getId())) {
                    if (sr.getLevel() > currentlevel) {
                        currentlevel = sr.getLevel();
                        selectedRegime = sr;
                    }
                }
            }
        }

        return selectedRegime;
    }

    /**
     * Sorted by the "order" column in ascending order; empty on failure.
     */
    public List<SkinRegime> getSkinRegimes() {
        List<SkinRegime> skinRegimes = new ArrayList<>();
        try {
            QueryBuilder<SkinRegime, ?> qb = DBAdapter.getInstance().getDao(SkinRegime.class).queryBuilder();
            qb.orderBy("order", true);
            skinRegimes = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return skinRegimes;
    }

    /**
     * Reads the product list from the SkinLevel row that matches the active program code and the
     * user's current level. Returns an empty array when there is no program, no row, no product
     * list or the query fails.
     */
    public String[] getRequiredProducts() {
        String[] products = new String[0];
        SkinGoal skinProgram = getSkinProgram();
        if (skinProgram != null) {
            int programLevel = getSkinProgramLevel();
            try {
                QueryBuilder<SkinLevel, ?> qb = DBAdapter.getInstance().getDao(SkinLevel.class).queryBuilder();
                qb.where().eq("skinGoal", skinProgram.getCode()).and().eq("level", programLevel);
                SkinLevel level = qb.queryForFirst();
                if (level != null && level.getProductsLevels() != null) {
                    products = level.getProductsLevels();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return products;
    }

    /**
     * Adds incr to the current program level and clamps the result between a minimum and 4. The
     * minimum is 2 when the temporary or the active program is ideal skin, and 1 otherwise. The
     * result goes into the temporary level, so the active level is not changed here. Example:
     * level 3 with +2 gives 5, stored as 4; level 2 with -3 under an ideal-skin program gives 2.
     */
    public void updateProgramLevel(int incr) {
        int newLevel = userInfo.getProgramLevel();
        newLevel += incr;
        int minLevel = 1;

        SkinGoal skinGoalTemp = getSkinProgramTemporary();
        SkinGoal skinGoal = getSkinProgram();

        if (((skinGoalTemp != null && skinGoalTemp.isIdealSkin())) ||
                (skinGoal != null && skinGoal.isIdealSkin())) {
            minLevel = 2;
        }

        if (newLevel < minLevel) {
            newLevel = minLevel;
        } else if (newLevel > 4) {
            newLevel = 4;
        }
        userInfo.setProgramLevelTemporary(newLevel);
        saveUserInfo();
    }

    /**
     * Null messages and placeholders are never stored.
     */
    public void saveChatMessage(ChatMessage chatMessage) {
        if (chatMessage != null && !chatMessage.isPlaceHolder()) {
            try {
                DBAdapter.getInstance().getDao(ChatMessage.class).createOrUpdate(chatMessage);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the id of the saved row, which is set on the object by the upsert, or 0 when saving
     * fails.
     */
    public int saveChatStepLog(ChatStepLog chatStepLog) {
        int stepLog = 0;
        try {
            Dao<ChatStepLog, ?> dao = DBAdapter.getInstance().getDao(ChatStepLog.class);
            dao.createOrUpdate(chatStepLog);
            stepLog = chatStepLog.getId();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return stepLog;
    }

    /**
     * Newest step log not soft-deleted; after clearChatMessages this returns null until a new log
     * is saved.
     */
    public ChatStepLog getLastStepLog() {
        ChatStepLog lastStepLog = null;
        try {
            Dao<ChatStepLog, ?> dao = DBAdapter.getInstance().getDao(ChatStepLog.class);
            QueryBuilder<ChatStepLog, ?> qb = dao.queryBuilder();
            qb.where().eq("softDeleted", false);
            qb.orderBy("timestamp", false);
            lastStepLog = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lastStepLog;
    }

    /**
     * Step logs still waiting for upload, including soft-deleted ones; empty on failure.
     */
    public List<ChatStepLog> getUnuploadedChatStepLogs() {
        List<ChatStepLog> chatStepLogs = new ArrayList<>();
        try {
            Dao<ChatStepLog, ?> dao = DBAdapter.getInstance().getDao(ChatStepLog.class);
            QueryBuilder<ChatStepLog, ?> qb = dao.queryBuilder();
            qb.where().eq("uploaded", false);
            chatStepLogs = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chatStepLogs;
    }

    /**
     * Marks and updates logs one by one; a failure stops the loop, so the remaining logs keep
     * uploaded false in the database.
     */
    public void setChatStepLogsUploaded(List<ChatStepLog> chatStepLogs) {
        if (chatStepLogs != null) {
            try {
                Dao<ChatStepLog, ?> dao = DBAdapter.getInstance().getDao(ChatStepLog.class);

                for (ChatStepLog p : chatStepLogs) {
                    p.setUploaded(true);
                    dao.update(p);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every stored chat message, oldest first, after pruning. Pruning runs only for a
     * signed-in user with an active program that has a non-empty code. A pending clear flag
     * deletes all messages and resets the flag. Otherwise, from hour 6 on and once the SII
     * onboarding step was shown, messages before 05:00 today are deleted, after one of them is
     * passed to trackConversationEnded. Example: at 09:30 a message from 22:00 yesterday is
     * removed and one from 07:00 today is kept.
     */
    public List<ChatMessage> getMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        try {
            Dao<ChatMessage, Integer> dao = DBAdapter.getInstance().getDao(ChatMessage.class);

            if (Prefs.getAuth() != null && getSkinProgram() != null && getSkinProgramCode().length() > 0) {
                DeleteBuilder<ChatMessage, Integer> deleteBuilder = dao.deleteBuilder();

                if (Prefs.clearChatMessages()) {
                    Log.w("Chat", "Chat messages history cleared");
                    Prefs.setClearChatMessages(false);
                    deleteBuilder.delete();
                } else {
                    Calendar calMessage = Calendar.getInstance();
                    // Before this hour the cutoff would fall later than the current time, so no
                    // pruning is done.
                    if (calMessage.get(Calendar.HOUR_OF_DAY) > 5) {
                        if (Prefs.hasOnboardingStepBeenShown("OnboardingSII")) {
                            Log.w("Chat", "Chat messages history expired");
                            calMessage.set(Calendar.HOUR_OF_DAY, 5);
                            calMessage.set(Calendar.MINUTE, 0);

                            QueryBuilder<ChatMessage, Integer> qb = dao.queryBuilder();
                            qb.where().lt("timestamp", calMessage.getTimeInMillis());
                            qb.orderBy("timestamp", false);
                            ChatMessage latestMessage = qb.queryForFirst();
                            // Must run before the delete below, because it needs a message that
                            // the delete is about to remove.
                            trackConversationEnded(latestMessage);

                            deleteBuilder.where().lt("timestamp", calMessage.getTimeInMillis());
                            deleteBuilder.delete();

                        }
                    }
                }
            }

            QueryBuilder<ChatMessage, Integer> qb = dao.queryBuilder();
            qb.orderBy("timestamp", true);
            messages = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Chat messages are deleted for good, while step logs are only marked softDeleted. They then
     * drop out of getLastStepLog but are still returned by getUnuploadedChatStepLogs.
     */
    public void clearChatMessages() {
        try {
            Log.d("Chat", "Chat messages history force cleared");
            DBAdapter dbAdapter = DBAdapter.getInstance();
            Dao<ChatMessage, Integer> dao = dbAdapter.getDao(ChatMessage.class);
            DeleteBuilder<ChatMessage, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.delete();

            Dao<ChatStepLog, Integer> daoStepLog = dbAdapter.getDao(ChatStepLog.class);
            UpdateBuilder<ChatStepLog, Integer> updateBuilder = daoStepLog.updateBuilder();
            updateBuilder.where().eq("softDeleted", false);
            updateBuilder.updateColumnValue("softDeleted", true);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the analytics event for the message's flow only when the message's step is an end
     * step, or when its next step exists and is an end step. Otherwise, or when the message or
     * step cannot be found, nothing is sent.
     */
    private void trackConversationEnded(ChatMessage message) {
        if (message != null) {
            ChatbotFlowStep lastStep = getStep(message.getStepId());
            if (lastStep != null) {
                boolean conversationExpired = true;
                if (lastStep.isEndStep()) {
                    conversationExpired = false;
                } else if (lastStep.getNextStep() != 0) {
                    ChatbotFlowStep nextStep = getStep(lastStep.getNextStep());
                    if (nextStep != null && nextStep.isEndStep()) {
                        conversationExpired = false;
                    }
                }

                if (!conversationExpired) {
                    AnalyticsManager.registerEventConversationExpired(lastStep.getFlowId(), Prefs.getEventConversationSeconds());
                }
            }
        }
    }

    public String getName() {
        return userInfo.getName();
    }

    public SkinType getSkinType() {
        int typeId = userInfo.getSkinTypeId();
        if (typeId != 0) {
            try {
                Dao<SkinType, Integer> dao = DBAdapter.getInstance().getDao(SkinType.class);
                return dao.queryForId(typeId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Prefers the string image id; falls back to the numeric id when it is non-zero, and returns
     * null when neither is set.
     */
    public String getAnalysisImageId() {
        String id = userInfo.getAnalysisImageIdStr();
        if (id == null) {
            int intId = userInfo.getAnalysisImageId();
            if (intId != 0) {
                id = String.valueOf(intId);
            } else {
                id = null;
            }
        }

        return id;
    }

    public int getAnalysisErrorCode() {
        return userInfo.getAnalysisErrorCode();
    }

    public int getSkinProgramLevel() {
        return userInfo.getProgramLevel();
    }

    /**
     * The only place that guards against a null profile; the other methods use userInfo directly.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public void setName(String name) {
        userInfo.setName(name);
        saveUserInfo();
    }

    /**
     * The only path that writes the in-memory profile to Prefs; every setter here must call it for
     * its change to persist.
     */
    public void saveUserInfo() {
        Prefs.saveUserInfo(userInfo);
    }

    /**
     * Resolves the active program code through the constname column; null when no code is set or
     * no goal matches.
     */
    public SkinGoal getSkinProgram() {
        String skinProgramConst = userInfo.getSkinProgramCode();
        SkinGoal skinGoal = getSkinProgram(skinProgramConst);
        if (skinGoal == null) {
            skinGoal = null;
        }
        return skinGoal;
    }

    /**
     * Prefers the temporary goal code set during a program change. If that code matches no goal it
     * returns null without falling back; only when no temporary code exists does it return the
     * active program.
     */
    public SkinGoal getSkinProgramTemporary() {
        String skinGoalCode = userInfo.getSkinProgramCodeTemporary();
        SkinGoal skinGoal;
        if (skinGoalCode != null) {
            skinGoal = getSkinProgram(skinGoalCode);
            if (skinGoal == null) {
                skinGoal = null;
            }
        }else{
            skinGoal = getSkinProgram();
        }
        return skinGoal;
    }

    public String getSkinProgramCode() {
        SkinGoal skinProgram = getSkinProgram();
        return skinProgram == null ? null : skinProgram.getCode();
    }

    public String getSkinProgramName() {
        SkinGoal skinProgram = getSkinProgram();
        return skinProgram == null ? null : skinProgram.getName();
    }

    public SkinGoal getSkinProgram(String code) {
        SkinGoal skinGoal = null;
        if (code != null) {
            try {
                Dao<SkinGoal, ?> dao = DBAdapter.getInstance().getDao(SkinGoal.class);
                QueryBuilder<SkinGoal, ?> qb = dao.queryBuilder();
                qb.where().eq("constname", code);
                skinGoal = qb.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return skinGoal;
    }

    /**
     * Ideal-skin goals are stored under a combined code of two concern codes joined by "_", and
     * both orders are tried, so ("acne", "spots") finds either "acne_spots" or "spots_acne". Null
     * when either code is null.
     */
    public SkinGoal getIdealSkinProgram(String code1, String code2) {
        SkinGoal skinGoal = null;
        if (code1 != null && code2 != null) {
            try {
                Dao<SkinGoal, ?> dao = DBAdapter.getInstance().getDao(SkinGoal.class);
                QueryBuilder<SkinGoal, ?> qb = dao.queryBuilder();
                qb.where()
                        .eq("constname", code1 + "_" + code2)
                        .or()
                        .eq("constname", code2 + "_" + code1);
                skinGoal = qb.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return skinGoal;
    }

    @Nullable
    public SkinGoal getSkinProgram(int skinGoalId) {
        SkinGoal skinGoal = null;
        try {
            Dao<SkinGoal, ?> dao = DBAdapter.getInstance().getDao(SkinGoal.class);
            QueryBuilder<SkinGoal, ?> qb = dao.queryBuilder();
            qb.where().eq("id", skinGoalId);
            skinGoal = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return skinGoal;
    }

    /**
     * Two localized labels are mapped specially: the acne label goes to the "acne" goal and the
     * optimal-skin label to the ideal goal built from the top two concerns. Any other text must
     * equal a stored goal name exactly.
     */
    @Nullable
    public SkinGoal getSkinProgramByName(String skinGoalName) {
        SkinGoal skinGoal = null;
        if (skinGoalName.equalsIgnoreCase(StringsManager.getAsString(R.string.imp_skin_acne))) {
            skinGoal = getSkinProgram("acne");
        } else if (skinGoalName.equalsIgnoreCase(StringsManager.getAsString(R.string.optimal_skin))) {
            skinGoal = getIdealSkinProgram();
        } else {
            try {
                Dao<SkinGoal, ?> dao = DBAdapter.getInstance().getDao(SkinGoal.class);
                QueryBuilder<SkinGoal, ?> qb = dao.queryBuilder();
                qb.where().eq("name", skinGoalName);
                skinGoal = qb.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return skinGoal;
    }

    public void setSkinType(String skinType) {
        SkinType st = getSkinTypeByName(skinType);
        if (st != null) {
            setSkinType(st.getId());
        }
    }

    /**
     * The analytics event fires only when replacing an already set type, not on the first choice.
     * The profile-save flag makes the change get sent as part of the profile.
     */
    public void setSkinType(int skinType) {
        if (userInfo.getSkinTypeId() != 0) {
            AnalyticsManager.registerEventSkinTypeIdentificationOrUpdate(skinType);
        }
        userInfo.setSkinTypeId(skinType);
        saveUserInfo();

        Prefs.setSaveProfileRequired(true);
    }

    public void setAnalysisImageId(String analysisImageId) {
        userInfo.setAnalysisImageId(analysisImageId);
        saveUserInfo();
    }

    public void setAnalysisErrorCode(int analysisErrorCode) {
        userInfo.setAnalysisErrorCode(analysisErrorCode);
        saveUserInfo();
    }

    public void setAnalysisInProgress(boolean inProgress) {
        userInfo.setAnalysisInProgress(inProgress);
        saveUserInfo();
    }

    public boolean isAnalysisInProgress() {
        return userInfo.isAnalysisInProgress();
    }

    /**
     * Replaces every #word token in the step text with a computed value through replaceKey; tokens
     * with no case are left as they are. The pattern takes the longest run of word characters, so
     * "#SkinProgramLevel" and "#SkinIndexRange" match their own cases and not "#SkinProgram" or
     * "#SkinIndex". Example: "Hi #Name" calls replaceKey with a ChatParam whose key is Name and
     * whose value is the stored name.
     */
    public void loadDataValues(ChatbotFlowStep step) {
        // A quick check so text without any token skips compiling the pattern.
        if (step.getText().contains("#")) {
            Pattern pattern = Pattern.compile("#\\w+");
            Matcher matcher = pattern.matcher(step.getText());
            while (matcher.find()) {
                switch (matcher.group()) {
                    case "#SkinProgramLevel":
                        step.replaceKey(new ChatParam("SkinProgramLevel", String.format("%s %s", StringsManager.getString(R.string.level), userInfo.getProgramLevelName(true))));
                        break;
                    case "#Name":
                        step.replaceKey(new ChatParam("Name", userInfo.getName()));
                        break;
                    case "#SkinProgram":
                        String skinProgramName = "";
                        SkinGoal skinGoal = getSkinProgramTemporary();
                        if (skinGoal != null) {
                            skinProgramName = skinGoal.getName();
                        }
                        step.replaceKey(new ChatParam("SkinProgram", skinProgramName));
                        break;
                    case "#TimeOfDay":
                        step.replaceKey(new ChatParam("TimeOfDay", Utils.getTimeOfDay()));
                        break;
                    case "#SkinType":
                        String skinTypeName = "";
                        SkinType skinType = getSkinType();
                        if (skinType != null) {
                            skinTypeName = skinType.getName();
                        }
                        step.replaceKey(new ChatParam("SkinType", skinTypeName));
                        break;
                    case "#SkinCareProductsChoice":
                        step.replaceKey(new ChatParam("SkinCareProductsChoice", ActionsManager.getTextProducts(userInfo.getSkinRegimesIds())));
                        break;
                    case "#DaysOfProgram":
                        step.replaceKey(new ChatParam("DaysOfProgram", userInfo.getDisplayTimeOfProgram()));
                        break;
                    case "#HighestSeveritySkinCondition":
                        step.replaceKey(new ChatParam("HighestSeveritySkinCondition", getSkinConditionProgramName(userInfo)));
                        break;
                    case "#RequiredProducts":
                        step.replaceKey(new ChatParam("RequiredProducts", ActionsManager.getRequiredProductsText(getRequiredProducts())));
                        break;
                    case "#TaskCompletion":
                        // Numbers are formatted with the default locale's NumberFormat, so
                        // separators follow the device language.
                        step.replaceKey(new ChatParam("TaskCompletion", NumberFormat.getInstance().format(getTaskCompletionPercentage())));
                        break;
                    case "#ContentCompletion":
                        step.replaceKey(new ChatParam("ContentCompletion", NumberFormat.getInstance().format(getContentCompletionPercentage())));
                        break;
                    case "#ProgramRemainingDays":
                        step.replaceKey(new ChatParam("ProgramRemainingDays", NumberFormat.getInstance().format(getProgramRemainingDays())));
                        break;
                    case "#ProgramStartDate":
                        step.replaceKey(new ChatParam("ProgramStartDate", SimpleDateFormat.getDateInstance().format(new Date(getUserInfo().getProgramStartTime()))));
                        break;
                    case "#LastEnvironmentTime":
                        step.replaceKey(new ChatParam("LastEnvironmentTime", SimpleDateFormat.getDateInstance().format(getLastEnvironmentTime())));
                        break;
                    case "#Activity":
                        step.replaceKey(new ChatParam("Activity", NumberFormat.getInstance().format(getYesterdayActivityMinutes())));
                        break;
                    case "#SleepHours":
                        step.replaceKey(new ChatParam("SleepHours", NumberFormat.getInstance().format(getLastNightSleepingHours())));
                        break;
                    case "#ActivityInsight":
                        step.replaceKey(new ChatParam("ActivityInsight", getTextActivityInsight()));
                        break;
                    case "#SleepInsight":
                        step.replaceKey(new ChatParam("SleepInsight", getTextSleepingInsight()));
                        break;
                    case "#SkinIndex":
                        Integer skinImpactIndex = getSkinImpactIndex();
                        // A missing index is shown as 0.
                        step.replaceKey(new ChatParam("SkinIndex", NumberFormat.getInstance().format(skinImpactIndex != null ? skinImpactIndex : 0)));
                        break;
                    case "#SkinIndexRange":
                        step.replaceKey(new ChatParam("SkinIndexRange", getSkinIndexRangeText(null)));
                        break;
                    case "#Stress":
                        step.replaceKey(new ChatParam("Stress", getStressText()));
                        break;
                    case "#OutdoorHours":
                        step.replaceKey(new ChatParam("OutdoorHours", getOutdoorHourText()));
                        break;
                    case "#HighlightScoreImprovement":
                        step.replaceKey(new ChatParam("HighlightScoreImprovement", getAnalysisScoreImprovementName()));
                        break;
                }
            }
        }
    }

    public String getStressText() {
        ManualLifestyleHistory manualLifestyleHistory = getManualLifestyleHistory(new Date());
        return manualLifestyleHistory != null ? manualLifestyleHistory.getStressText() : "";
    }

    /**
     * Whole hours of yesterday's recorded outdoor time by integer division, so 5400 seconds give
     * 1; 0 when nothing is recorded.
     */
    public int getOutdoorHours() {
        ManualLifestyleHistory history = getManualLifestyleHistory(Utils.getYesterdayDate());
        return history != null && history.getOutdoorTime() != null ? history.getOutdoorTime() / 3600 : 0;
    }

    /**
     * 1 or 2 hours use outdoortime2b, more than 2 use outdoortime1b, and 0 uses outdoortime3b.
     */
    public String getOutdoorHourText() {
        int hours = getOutdoorHours();
        return hours >= 1 && hours <= 2 ? StringsManager.getAsString(R.string.outdoortime2b) : hours > 2 ? StringsManager.getAsString(R.string.outdoortime1b) : StringsManager.getAsString(R.string.outdoortime3b);
    }

    /**
     * Bands: 45 or below is high risk, 46 to 75 moderate, above 75 low. A null argument uses the
     * current index, and a missing index also gives low.
     */
    public String getSkinIndexRiskRangeText(Integer sii) {
        if (sii == null) {
            sii = getSkinImpactIndex();
        }
        return sii != null ? (sii <= 45 ? StringsManager.getAsString(R.string.high_risk) : sii <= 75 ? StringsManager.getAsString(R.string.moderate_risk) : StringsManager.getAsString(R.string.low_risk)) : StringsManager.getAsString(R.string.low_risk);
    }

    /**
     * Same bands as getSkinIndexRiskRangeText, without the word risk.
     */
    public String getSkinIndexRangeText(Integer sii) {
        if (sii == null) {
            sii = getSkinImpactIndex();
        }
        return sii != null ? (sii <= 45 ? StringsManager.getAsString(R.string.high) : sii <= 75 ? StringsManager.getAsString(R.string.moderate) : StringsManager.getAsString(R.string.low)) : StringsManager.getAsString(R.string.low);
    }

    /**
     * Compares yesterday's activity, turned from minutes back into seconds, with the Lifestyle
     * insight card's minimum and maximum: below the minimum gives the below message, above the
     * maximum the above message, anything else the within message. Empty when the card or its
     * detail is missing.
     */
    private String getTextActivityInsight() {
        String insight = "";
        InsightCard lifestyleInsight = getInsightCard("Lifestyle");
        if (lifestyleInsight != null) {
            LifestyleInsightCard detail = (LifestyleInsightCard) getInsightCardDetail(lifestyleInsight);
            if (detail != null) {
                int value = getYesterdayActivityMinutes() * 60;
                insight = value < detail.getActivityAvgMinValue().intValue() ? detail.getActivityBelowAvgMessage() : (value > detail.getActivityAvgMaxValue().intValue() ? detail.getActivityAboveAvgMessage() : detail.getActivityWithinAvgMessage());
            }
        }
        return insight;
    }

    /**
     * Compares last night's whole hours of sleep with the card's range; unlike the activity check,
     * a value equal to the maximum already gives the above message.
     */
    private String getTextSleepingInsight() {
        String insight = "";
        InsightCard lifestyleInsight = getInsightCard("Lifestyle");
        if (lifestyleInsight != null) {
            LifestyleInsightCard detail = (LifestyleInsightCard) getInsightCardDetail(lifestyleInsight);
            if (detail != null) {
                int value = getLastNightSleepingHours();
                insight = value < detail.getSleepingAvgMinValue().doubleValue() ? detail.getSleepingBelowAvgMessage() : (value >= detail.getSleepingAvgMaxValue().doubleValue() ? detail.getSleepingAboveAvgMessage() : detail.getSleepingWithinAvgMessage());
            }
        }
        return insight;
    }

    /**
     * Whole minutes from yesterday's sensor record; 0 when there is no record for that day.
     */
    public int getYesterdayActivityMinutes() {
        LifestyleHistory lh = getLifestyleVariableHistory(Utils.getYesterdayDate());
        int minutes = 0;
        if (lh != null) {
            minutes = lh.getActivitySeconds() / 60;
        }
        return minutes;
    }

    /**
     * Integer division of seconds, so 25200 gives 7 and 23400 gives 6.
     */
    public int getLastNightSleepingHours() {
        return (int) (getLastNightSleepingSeconds() / 3600);
    }

    /**
     * Looks up the record stored under today's date.
     */
    public long getLastNightSleepingSeconds() {
        Date date = new Date();
        return getSleepingSeconds(date);
    }

    /**
     * Tries the sensor record for the day, then the manual record for the exact day, then the
     * default of 25200 seconds. Each fallback applies only while the value is still 0, so a
     * recorded 0 is treated like missing data and the result is never 0.
     */
    public long getSleepingSeconds(Date date) {
        long seconds = 0;
        LifestyleHistory lh = getLifestyleVariableHistory(date);
        if (lh != null) {
            seconds = lh.getSleepingSeconds();
        }
        if (seconds == 0) {
            ManualLifestyleHistory manualLifestyleHistory = getManualLifestyleHistory(date, false);
            if (manualLifestyleHistory != null && manualLifestyleHistory.getSleepingSeconds() != null) {
                seconds = manualLifestyleHistory.getSleepingSeconds();
            }
        }
        if (seconds == 0) {
            seconds = getDefaultSleepingSeconds();
        }
        return seconds;
    }

    /**
     * Falls back to the current time when no uploaded sample exists.
     */
    private Date getLastEnvironmentTime() {
        GeoLocation geo = getLastEnvironmentData();
        return geo != null ? geo.getDate() : new Date();
    }

    public GeoLocation getLastEnvironmentData() {
        GeoLocation geo = null;
        try {
            QueryBuilder<GeoLocation, ?> qb = DBAdapter.getInstance().getDao(GeoLocation.class).queryBuilder();
            qb.where().eq("uploaded", true);
            qb.orderBy("timestamp", false);
            geo = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return geo;
    }

    /**
     * Whole days between midnight today and midnight of the oldest uploaded sample; example: a
     * sample from three days ago at 23:00 gives 3. Returns 0 when none exists.
     */
    public int getOldestEnvironmentAge() {
        try {
            QueryBuilder<GeoLocation, ?> qb = DBAdapter.getInstance().getDao(GeoLocation.class).queryBuilder();
            qb.where().eq("uploaded", true);
            qb.orderBy("timestamp", true);
            GeoLocation geo = qb.queryForFirst();
            if (geo != null) {
                long diff = Utils.getDateMidnight(new Date()).getTime() - Utils.getDateMidnight(geo.getDate()).getTime();
                return (int) TimeUnit.MILLISECONDS.toDays(diff);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Turns the stored highest-severity condition into the matching goal name, using the acne goal
     * when none is stored. The substring checks run in order and each match replaces the value, so
     * a later match wins; "Circles" and "Spots" both map to the spots goal. If a goal is missing,
     * the exception is logged to Crashlytics and the value as it stood at that point is returned.
     */
    private String getSkinConditionProgramName(UserInfo userInfo) {
        String skinCondition = userInfo.getHighestSeveritySkinCondition();
        if (skinCondition == null) {
            skinCondition = getSkinProgram("acne").getName();
        }
        try {
            if (skinCondition.contains("Acne")) {
                skinCondition = getSkinProgram("acne").getName();
            }
            if (skinCondition.contains("Circles")) {
                skinCondition = getSkinProgram("spots").getName();
            }
            if (skinCondition.contains("Spots")) {
                skinCondition = getSkinProgram("spots").getName();
            }
            if (skinCondition.contains("Uneven")) {
                skinCondition = getSkinProgram("uneven_skin_tone").getName();
            }
            if (skinCondition.contains("Wrinkles")) {
                skinCondition = getSkinProgram("wrinkles").getName();
            }
        } catch (NullPointerException e) {
            Crashlytics.log("Skin goal linked to skin condition wasn't found in local database.");
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return skinCondition;
    }

    /**
     * Name of the goal for the condition with the best improvement; empty when there is no
     * improvement or its goal cannot be found.
     */
    String getAnalysisScoreImprovementName() {
        SkinConditionImprovement conditionImprovement = getBestSkinConditionImprovement();
        if (conditionImprovement != null) {
            try {
                return getSkinProgram(conditionImprovement.condition).getName();
            } catch (NullPointerException e) {
                Crashlytics.log("Skin goal linked to skin condition wasn't found in local database.");
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns whatever Collections.sort puts first under SkinConditionImprovement's natural
     * ordering, or null when there are no improvements.
     */
    @Nullable
    SkinConditionImprovement getBestSkinConditionImprovement() {
        List<SkinConditionImprovement> conditionsImprovements = getSkinConditionImprovements();
        return conditionsImprovements.size() > 0 ? conditionsImprovements.get(0) : null;
    }

    /**
     * Lists conditions whose severity dropped between two analyses. If the date in Prefs is later
     * than the newest uploaded result, the newer analysis comes from skinAnalysisResult.json and
     * is compared with that result. Otherwise the newest uploaded result is compared with the one
     * before it. Only decreases count. Example: acne 5 earlier and 3 later adds an improvement
     * from 5 to 3 for "acne".
     */
    public List<SkinConditionImprovement> getSkinConditionImprovements() {
        SkinAnalysisResult lastSAR = getLastSkinAnalysis();

        List<SkinConditionImprovement> improvements = new ArrayList<>();
        if (lastSAR != null) {
            String lastSARAnalyzeDate = Prefs.getLastSkinAnalysisDate();
            // The two dates are compared as strings, so both must use a format that sorts in time
            // order.
            if (lastSARAnalyzeDate != null && lastSARAnalyzeDate.compareTo(lastSAR.getAnalysisDate()) > 0) {
                String res = Utils.getFileText("skinAnalysisResult.json");
                AnalysisResult result = null;
                if (res != null) {
                    try {
                        result = new Gson().fromJson(res, AnalysisResult.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
                // An unreadable or missing file leaves result null, and the list then stays empty.
                if (result != null) {
                    SkinConcern skinConcern = SyncAdapter.getSkinConcern(result, "Acne");
                    if (skinConcern.getConcernAbsoluteSeverity() < lastSAR.getAcneSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(lastSAR.getAcneSeverityScore(), skinConcern.getConcernAbsoluteSeverity(), "acne"));
                    }
                    skinConcern = SyncAdapter.getSkinConcern(result, "Wrinkles");
                    if (skinConcern.getConcernAbsoluteSeverity() < lastSAR.getWrinklesSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(lastSAR.getWrinklesSeverityScore(), skinConcern.getConcernAbsoluteSeverity(), "wrinkles"));
                    }
                    skinConcern = SyncAdapter.getSkinConcern(result, "Spots");
                    if (skinConcern.getConcernAbsoluteSeverity() < lastSAR.getDarkSpotsSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(lastSAR.getDarkSpotsSeverityScore(), skinConcern.getConcernAbsoluteSeverity(), "spots"));
                    }
                    skinConcern = SyncAdapter.getSkinConcern(result, "Uneven");
                    if (skinConcern.getConcernAbsoluteSeverity() < lastSAR.getUnevenSkinSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(lastSAR.getUnevenSkinSeverityScore(), skinConcern.getConcernAbsoluteSeverity(), "uneven_skin_tone"));
                    }
                }
            } else {
                SkinAnalysisResult skinAnalysisResult = getSkinAnalysisBeforeDate(lastSAR.getAnalysisDate());
                if (skinAnalysisResult != null) {
                    if (lastSAR.getAcneSeverityScore() < skinAnalysisResult.getAcneSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(skinAnalysisResult.getAcneSeverityScore(), lastSAR.getAcneSeverityScore(), "acne"));
                    }
                    if (lastSAR.getWrinklesSeverityScore() < skinAnalysisResult.getWrinklesSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(skinAnalysisResult.getWrinklesSeverityScore(), lastSAR.getWrinklesSeverityScore(), "wrinkles"));
                    }
                    if (lastSAR.getDarkSpotsSeverityScore() < skinAnalysisResult.getDarkSpotsSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(skinAnalysisResult.getDarkSpotsSeverityScore(), lastSAR.getDarkSpotsSeverityScore(), "spots"));
                    }
                    if (lastSAR.getUnevenSkinSeverityScore() < skinAnalysisResult.getUnevenSkinSeverityScore()) {
                        improvements.add(new SkinConditionImprovement(skinAnalysisResult.getUnevenSkinSeverityScore(), lastSAR.getUnevenSkinSeverityScore(), "uneven_skin_tone"));
                    }
                }
            }
        }
        Collections.sort(improvements);

        return improvements;
    }

    /**
     * Null when fewer than two concerns are known, because getIdealSkinProgram needs both codes.
     */
    @Nullable
    public SkinGoal getIdealSkinProgram() {
        String[] maxConcernsCodes = getMaxConcernsCodes();
        return getIdealSkinProgram(maxConcernsCodes[0], maxConcernsCodes[1]);
    }

    /**
     * Takes the first two keys in the order Utils.sortByValue returns. The array always has two
     * slots, and a slot stays null when the profile has fewer concerns.
     */
    public String[] getMaxConcernsCodes() {
        String maxConcernCode1 = null;
        String maxConcernCode2 = null;
        Map<String, Double> skinConcers = getUserInfo().getSkinConcerns();
        if (skinConcers != null) {
            Map<String, Double> sortedConcerns = Utils.sortByValue(skinConcers);

            for (Map.Entry<String, Double> entry : sortedConcerns.entrySet()) {
                if (maxConcernCode1 == null) {
                    maxConcernCode1 = entry.getKey();
                } else if (maxConcernCode2 == null) {
                    maxConcernCode2 = entry.getKey();
                } else {
                    break;
                }
            }
        }
        return new String[]{maxConcernCode1, maxConcernCode2};
    }

    /**
     * Days left in a 28-day program, never below 1; example: 30 days done gives -2, which is
     * raised to 1.
     */
    private int getProgramRemainingDays() {
        int days = 28 - userInfo.getDaysOfProgram();
        if (days <= 0) {
            days = 1;
        }
        return days;
    }

    /**
     * Adds one row per activation; getDaysSinceFlowActivated reads the newest one.
     */
    public void saveChatFlowLog(int flowId) {
        try {
            Dao<ChatFlowLog, ?> dao = DBAdapter.getInstance().getDao(ChatFlowLog.class);
            dao.create(new ChatFlowLog(flowId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whole days since the newest activation log of the named flow, counted in raw milliseconds,
     * so 23 hours give 0. Returns -1 for an unknown flow, a flow never activated, or a failed
     * query.
     */
    public int getDaysSinceFlowActivated(String flowName) {
        int flowId = getFlowIdByName(flowName);
        if (flowId != 0) {
            try {
                QueryBuilder<ChatFlowLog, ?> qb = DBAdapter.getInstance().getDao(ChatFlowLog.class).queryBuilder();
                qb.where().eq("flowId", flowId);
                qb.orderBy("timestamp", false);
                ChatFlowLog log = qb.queryForFirst();

                if (log != null) {
                    long diff = new Date().getTime() - log.getTimestamp().getTime();
                    return (int) TimeUnit.MILLISECONDS.toDays(diff);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Only the four single-concern program codes get their own theme; no program, or any other
     * code such as a combined ideal-skin code, uses the default AppTheme.
     */
    public int getTheme() {
        int theme = R.style.AppTheme;
        String currentSkinGoal = getSkinProgramCode();
        if (currentSkinGoal != null) {
            if (currentSkinGoal.equals("acne")) {
                theme = R.style.AppTheme_ProgramAcne;
            } else if (currentSkinGoal.equals("spots")) {
                theme = R.style.AppTheme_ProgramSpots;
            } else if (currentSkinGoal.equals("uneven_skin_tone")) {
                theme = R.style.AppTheme_ProgramSkinTone;
            } else if (currentSkinGoal.equals("wrinkles")) {
                theme = R.style.AppTheme_ProgramWrinkles;
            }
        }
        return theme;
    }

    public int getThemeColor() {
        String currentSkinGoal = getSkinProgramCode();
        return getThemeColor(currentSkinGoal);
    }

    /**
     * Resolves the color resource to a color value through the stored Context; codes not listed,
     * and null, use colorAccent.
     */
    public int getThemeColor(String skinProgram) {
        int color = R.color.colorAccent;
        if (skinProgram != null) {
            if (skinProgram.equals("acne")) {
                color = R.color.acne_dark_cyan;
            }
            if (skinProgram.equals("spots")) {
                color = R.color.spots_violet_red;
            }
            if (skinProgram.equals("uneven_skin_tone")) {
                color = R.color.skintone_medium_red_violet;
            }
            if (skinProgram.equals("wrinkles")) {
                color = R.color.wrinkles_harvard_crimson;
            }
        }
        return ContextCompat.getColor(ctx, color);
    }

    /**
     * With uploaded true only uploaded samples count; with false the newest sample of any state is
     * returned.
     */
    public GeoLocation getLastSavedCoordinate(boolean uploaded) {
        GeoLocation geoLocation = null;
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<GeoLocation, Integer> dao = helper.getDao(GeoLocation.class);
            QueryBuilder<GeoLocation, Integer> queryBuilder = dao.queryBuilder();
            if (uploaded) {
                queryBuilder.where().eq("uploaded", true);
            }
            queryBuilder.orderBy("timestamp", false);
            geoLocation = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return geoLocation;
    }

    /**
     * Always inserts new rows; the first failure ends the loop, and samples after it are not
     * saved.
     */
    public void saveGeoCoordinates(List<GeoLocation> geoLocations) {
        try {
            Dao<GeoLocation, Integer> dao = DBAdapter.getInstance().getDao(GeoLocation.class);
            for (GeoLocation g : geoLocations) {
                dao.create(g);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Share of routine slots done, with two slots per day over the program days plus today, using
     * integer division. Example: 4 program days give 5 days and 10 slots, and 7 completed cards
     * give 70.
     */
    public int getTaskCompletionPercentage() {
        int percentage = 0;
        int days = getUserInfo().getDaysOfProgram() + 1;
        if (days > 0) {
            percentage = getCompletedRoutineCards() * 100 / (days * 2);
        }
        return percentage;
    }

    /**
     * Counts done morning and evening flags on TaskDay rows between the computed start day and
     * today, skipping slots whose card id is 0.
     */
    public int getCompletedRoutineCards() {
        try {
            int days = getUserInfo().getDaysOfProgram() + 1;
            if (days > 0) {
                QueryBuilder<TaskDay, ?> qb = DBAdapter.getInstance().getDao(TaskDay.class).queryBuilder();
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1 - days);
                qb.where()
                        .ge("day", DBAdapter.dbDateFormat.format(cal.getTime())).and()
                        .le("day", DBAdapter.dbDateFormat.format(new Date()));
                List<TaskDay> days1 = qb.query();
                int count = 0;
                for (TaskDay day : days1) {
                    if (day.getMorningTaskCard() != 0 && day.isDoneMorning()) {
                        count++;
                    }
                    if (day.getEveningTaskCard() != 0 && day.isDoneEvening()) {
                        count++;
                    }
                }
                return count;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Viewed cards counted by grouping tracking rows by card id, as a percentage of all stored
     * cards with integer division; the cap keeps the value at 100 when the tracked count is larger
     * than the stored count. 0 when there are no cards.
     */
    public int getContentCompletionPercentage() {
        int percentage = 0;
        try {
            long totalCC = DBAdapter.getInstance().getDao(ContentCard.class).countOf();
            if (totalCC > 0) {
                QueryBuilder<ContentCardTracking, ?> qb = DBAdapter.getInstance().getDao(ContentCardTracking.class).queryBuilder();
                qb.groupBy("contentCardId");
                long viewedCC = qb.query().size();
                percentage = (int) (viewedCC * 100 / totalCC);
                if (percentage > 100) {
                    percentage = 100;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return percentage;
    }

    /**
     * Each view adds a new row, so one card can have many tracking rows.
     */
    public void trackContentCardViewed(int contentCardId, int viewingMilis) {
        try {
            Dao<ContentCardTracking, ?> dao = DBAdapter.getInstance().getDao(ContentCardTracking.class);
            dao.create(new ContentCardTracking(contentCardId, viewingMilis));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Active cards with no ContentCardTracking row, counted with a NOT IN subquery on the tracked
     * card ids.
     */
    public long getUnreadContentCards() {
        long rowsCount = 0;
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<ContentCardTracking, ?> dao = helper.getDao(ContentCardTracking.class);
            QueryBuilder<ContentCardTracking, ?> qbTracking = dao.queryBuilder();
            qbTracking.selectColumns("contentCardId");

            Dao<ContentCard, Integer> contentCardDao = helper.getDao(ContentCard.class);
            QueryBuilder<ContentCard, Integer> qb = contentCardDao.queryBuilder();
            qb.where()
                    .eq("active", true)
                    .and()
                    .notIn("id", qbTracking);
            rowsCount = qb.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rowsCount;
    }

    public boolean isContentCardRead(int contentCardId) {
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<ContentCardTracking, ?> dao = helper.getDao(ContentCardTracking.class);
            QueryBuilder<ContentCardTracking, ?> qbTracking = dao.queryBuilder();
            qbTracking.where().eq("contentCardId", contentCardId);
            if (qbTracking.countOf() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null day returns the newest sensor record overall instead of a given day's record.
     */
    @Nullable
    public LifestyleHistory getLifestyleVariableHistory(Date day) {
        LifestyleHistory lifestyleHistory = null;
        try {
            Dao<LifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            QueryBuilder<LifestyleHistory, ?> query = dao.queryBuilder();
            if (day != null) {
                query.where().eq("activityDate", DBAdapter.dbDateFormat.format(day));
            }
            query.orderBy("activityDate", false);
            lifestyleHistory = query.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lifestyleHistory;
    }

    /**
     * Never returns null: an empty table or a failed query gives a blank LifestyleHistory.
     */
    public LifestyleHistory getLifestyleVariableHistory() {
        LifestyleHistory lifestyleHistory = null;
        try {
            Dao<LifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            QueryBuilder<LifestyleHistory, ?> query = dao.queryBuilder();
            query.orderBy("activityDate", false);
            lifestyleHistory = query.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (lifestyleHistory == null) {
            lifestyleHistory = new LifestyleHistory();
        }
        return lifestyleHistory;
    }

    /**
     * Returns the existing or a new unsaved record for the date, with sleep and activity set to 0
     * and uploaded false, ready to be filled and saved by the caller.
     */
    public LifestyleHistory generateLifestyleHistory(Date date) {
        LifestyleHistory lifestyleHistory = null;
        try {
            Dao<LifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            QueryBuilder<LifestyleHistory, ?> qb = dao.queryBuilder();
            qb.where().eq("activityDate", DBAdapter.dbDateFormat.format(date));
            lifestyleHistory = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (lifestyleHistory == null) {
            lifestyleHistory = new LifestyleHistory();
            lifestyleHistory.setActivityDate(date);
            lifestyleHistory.setSleepingSeconds(25200);
        }

        lifestyleHistory.setSleepingSeconds(0);
        lifestyleHistory.setActivitySeconds(0);
        lifestyleHistory.setUploaded(false);
        return lifestyleHistory;
    }

    /**
     * Keeps records dated after eight days ago and before today, which is the seven days before
     * today. Example: today the 10th gives the 3rd to the 9th, oldest first.
     */
    public List<LifestyleHistory> getLifestyleHistoryList() {
        List<LifestyleHistory> lifestyleHistories = new ArrayList<>();
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -8);

            Dao<LifestyleHistory, ?> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            QueryBuilder<LifestyleHistory, ?> query = dao.queryBuilder();
            query.where()
                    .gt("activityDate", DBAdapter.dbDateFormat.format(cal.getTime()))
                    .and()
                    .lt("activityDate", DBAdapter.dbDateFormat.format(new Date()));
            query.orderBy("activityDate", true);
            lifestyleHistories = query.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lifestyleHistories;
    }

    public List<LifestyleHistory> getUnuploadedLifestyleHistories() {
        List<LifestyleHistory> lifestyleHistoryList = new ArrayList<>();
        try {
            Dao<LifestyleHistory, Integer> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            lifestyleHistoryList.addAll(dao.queryForEq("uploaded", false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lifestyleHistoryList;
    }

    /**
     * Averages uploaded environment samples per calendar day, from midnight seven days ago up to
     * but not including midnight today. One GeoLocation is returned per day, dated at that day's
     * first sample. Samples are sorted by time, so each day's samples arrive together and a change
     * of day-of-month starts a new group. Example: pollution 100 and 200 on one day give 150.
     */
    public List<GeoLocation> getGeolocationHistoryListByDay() {
        List<GeoLocation> goels = new ArrayList<>();
        try {
            Calendar calFrom = Calendar.getInstance();
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);
            calFrom.add(Calendar.DATE, -7);
            Calendar calTo = Calendar.getInstance();
            calTo.set(Calendar.HOUR_OF_DAY, 0);
            calTo.set(Calendar.MINUTE, 0);
            calTo.set(Calendar.SECOND, 0);

            QueryBuilder<GeoLocation, ?> qb = DBAdapter.getInstance().getDao(GeoLocation.class).queryBuilder();
            qb.where()
                    .eq("uploaded", true).and()
                    .gt("timestamp", JSONService.apiDateTimeFormat.format(calFrom.getTime())).and()
                    .lt("timestamp", JSONService.apiDateTimeFormat.format(calTo.getTime()));
            qb.orderBy("timestamp", true);
            List<GeoLocation> geolocations = qb.query();
            int averageCount = 0;
            GeoLocation averageGeo = null;
            int lastDay = -1;
            for (GeoLocation geo : geolocations) {
                calTo.setTime(geo.getDate());
                if (lastDay == -1) {
                    lastDay = calTo.get(Calendar.DAY_OF_MONTH);
                    // The first sample opens an all-zero accumulator; the equality check just
                    // below then adds this same sample to it.
                    averageGeo = new GeoLocation(0D, 0D, 0D, 0D, calTo.getTime());
                }
                if (lastDay == calTo.get(Calendar.DAY_OF_MONTH)) {
                    averageGeo.temperature = averageGeo.temperature + geo.getTemperature();
                    averageGeo.pollution = averageGeo.pollution + geo.getPollution();
                    averageGeo.humidity = averageGeo.humidity + geo.getHumidity();
                    averageGeo.uv = averageGeo.uv + geo.getUv();
                    averageCount++;
                } else {
                    averageGeo.temperature = averageGeo.temperature / averageCount;
                    averageGeo.pollution = averageGeo.pollution / averageCount;
                    averageGeo.humidity = averageGeo.humidity / averageCount;
                    averageGeo.uv = averageGeo.uv / averageCount;
                    goels.add(averageGeo);

                    calTo.setTime(geo.getDate());
                    lastDay = calTo.get(Calendar.DAY_OF_MONTH);
                    averageCount = 1;
                    // The new group starts from the current sample with a count of 1, since this
                    // sample goes into no other branch.
                    averageGeo = new GeoLocation(geo.getTemperature(), geo.getHumidity(), geo.getPollution(), geo.getUv(), calTo.getTime());
                }

            }
            // The last group is closed outside the loop; with no samples the count stays 0 and
            // nothing is added.
            if (averageCount > 0) {
                averageGeo.temperature = averageGeo.temperature / averageCount;
                averageGeo.pollution = averageGeo.pollution / averageCount;
                averageGeo.humidity = averageGeo.humidity / averageCount;
                averageGeo.uv = averageGeo.uv / averageCount;
                goels.add(averageGeo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return goels;
    }

    public GeoLocation getGeolocation(int idGeolocation) {
        GeoLocation geo = null;
        try {
            Dao<GeoLocation, Integer> dao = DBAdapter.getInstance().getDao(GeoLocation.class);
            geo = dao.queryForId(idGeolocation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return geo;
    }

    /**
     * With a null date, only the newest uploaded sample is used; otherwise all uploaded samples
     * within that day are averaged. The date of the result comes from the last sample iterated.
     * Returns null when no sample matches.
     */
    public GeoLocation getGeolocationHistoryOfDay(Date date) {
        GeoLocation geoLocation = null;
        try {
            QueryBuilder<GeoLocation, ?> qb = DBAdapter.getInstance().getDao(GeoLocation.class).queryBuilder();
            if (date == null) {
                qb.where().eq("uploaded", true);
                qb.orderBy("timestamp", false);
                qb.limit(1L);
            } else {
                qb.where().ge("timestamp", DBAdapter.fromDateConverted(date)).and().le("timestamp", DBAdapter.toDateConverted(date)).and().eq("uploaded", true);
            }
            List<GeoLocation> geolocationList = qb.query();
            if (geolocationList.size() > 0) {
                double hum = 0;
                double temp = 0;
                double poll = 0;
                double uv = 0;
                for (GeoLocation g : geolocationList) {
                    hum += g.getHumidity();
                    temp += g.getTemperature();
                    poll += g.getPollution();
                    uv += g.getUv();
                    date = g.getDate();
                }
                temp = temp / geolocationList.size();
                hum = hum / geolocationList.size();
                poll = poll / geolocationList.size();
                uv = uv / geolocationList.size();
                geoLocation = new GeoLocation(temp, hum, poll, uv, DBAdapter.dbDateTimeFormat.format(date != null ? date : new Date()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return geoLocation;
    }

    /**
     * Uses the day's average when one exists. Otherwise it returns the single uploaded sample
     * nearest to date, taken from the newest one before the day's start and the oldest one after
     * it; on equal distance the later sample wins. With a null date there is no second lookup.
     */
    public GeoLocation getClosestGeolocation(Date date) {
        GeoLocation geolocation = getGeolocationHistoryOfDay(date);
        if (geolocation == null && date != null) {
            try {
                Dao<GeoLocation, ?> dao = DBAdapter.getInstance().getDao(GeoLocation.class);
                QueryBuilder<GeoLocation, ?> qb = dao.queryBuilder();
                qb.where().le("timestamp", DBAdapter.fromDateConverted(date)).and().eq("uploaded", true);
                qb.orderBy("timestamp", false);
                GeoLocation geoLocationBeforeOfDay = qb.queryForFirst();

                qb = dao.queryBuilder();
                qb.where().ge("timestamp", DBAdapter.fromDateConverted(date)).and().eq("uploaded", true);
                qb.orderBy("timestamp", true);
                GeoLocation geoLocationAfterOfDay = qb.queryForFirst();

                if (geoLocationBeforeOfDay == null) {
                    return geoLocationAfterOfDay;
                }
                if (geoLocationAfterOfDay == null) {
                    return geoLocationBeforeOfDay;
                }

                geolocation = geoLocationAfterOfDay;
                long diff = Math.abs(geoLocationBeforeOfDay.getDate().getTime() - date.getTime());
                if (diff < Math.abs(geoLocationAfterOfDay.getDate().getTime() - date.getTime())) {
                    geolocation = geoLocationBeforeOfDay;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return geolocation;
    }

    public Integer getSkinImpactIndex() {
        return SkinImpactIndexCalculator.calculateSkinImpactIndex(null);
    }

    /**
     * SII values dated in the seven days before today, oldest first, using the same window as
     * getLifestyleHistoryList.
     */
    public List<SIIValue> getSIIValuesOfWeek() {
        List<SIIValue> values = new ArrayList<>();
        try {
            QueryBuilder<SIIValue, ?> qb = DBAdapter.getInstance().getDao(SIIValue.class).queryBuilder();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.DATE, -8);
            qb.where()
                    .gt("date", DBAdapter.dbDateFormat.format(cal.getTime()))
                    .and()
                    .lt("date", DBAdapter.dbDateFormat.format(new Date()));
            qb.orderBy("date", true);
            values.addAll(qb.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Whole days between midnight today and midnight of the oldest stored SII value; 0 when none
     * exists.
     */
    public int getOldestSkinIndexAge() {
        try {
            QueryBuilder<SIIValue, ?> qb = DBAdapter.getInstance().getDao(SIIValue.class).queryBuilder();
            qb.orderBy("date", true);
            SIIValue siiValue = qb.queryForFirst();
            if (siiValue != null) {
                long diff = Utils.getDateMidnight(new Date()).getTime() - Utils.getDateMidnight(siiValue.getDateIns().getTime()).getTime();
                return (int) TimeUnit.MILLISECONDS.toDays(diff);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the SII chart series from stored values dated before today, plus today's value
     * computed live when it is available. Type 1 groups neighbouring values with the same week
     * number and type 2 with the same year, averaging each group with integer division and dating
     * it by its first value. Example: 60, 70 and 81 in one week give 211 / 3 = 70. Any other type
     * returns an empty list.
     */
    public List<SIIValue> getSIIValues(int periodType) {
        List<SIIValue> items = new ArrayList<>();
        try {
            Calendar curTime = Calendar.getInstance();
            curTime.set(Calendar.HOUR_OF_DAY, 0);
            curTime.set(Calendar.MINUTE, 0);
            curTime.set(Calendar.SECOND, 0);

            QueryBuilder<SIIValue, ?> qb = DBAdapter.getInstance().getDao(SIIValue.class).queryBuilder();
            qb.where().lt("date", DBAdapter.dbDateFormat.format(curTime.getTime()));
            qb.orderBy("date", true);
            List<SIIValue> values = qb.query();

            Integer currentSII = SkinImpactIndexCalculator.calculateSkinImpactIndex(null);

            if (currentSII != null) {
                values.add(new SIIValue(currentSII, curTime.getTime()));
            }

            Calendar refCal = null;
            int sumSII = 0;
            int countSII = 0;
            // 0: per day, 1: averaged per week, 2: averaged per year
            switch (periodType) {
                case 0:
                    items.addAll(values);
                    break;
                case 1:
                    for (SIIValue value : values) {
                        if (refCal == null) {
                            refCal = value.getDateIns();
                        }
                        if (refCal.get(Calendar.WEEK_OF_YEAR) == value.getDateIns().get(Calendar.WEEK_OF_YEAR)) {
                            sumSII += value.getValue();
                            countSII++;
                        } else {
                            items.add(new SIIValue((sumSII / countSII), refCal.getTime(), periodType));
                            sumSII = value.getValue();
                            countSII = 1;
                            refCal = value.getDateIns();
                        }
                    }
                    if (countSII > 0) {
                        items.add(new SIIValue((sumSII / countSII), refCal.getTime(), periodType));
                    }
                    break;
                case 2:
                    for (SIIValue value : values) {
                        if (refCal == null) {
                            refCal = value.getDateIns();
                        }
                        if (refCal.get(Calendar.YEAR) == value.getDateIns().get(Calendar.YEAR)) {
                            sumSII += value.getValue();
                            countSII++;
                        } else {
                            items.add(new SIIValue(sumSII / countSII, refCal.getTime(), periodType));
                            sumSII = value.getValue();
                            countSII = 1;
                            refCal = value.getDateIns();
                        }
                    }
                    if (countSII > 0) {
                        items.add(new SIIValue((sumSII / countSII), refCal.getTime(), periodType));
                    }
                    break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Builds one query from the chosen filters: recent (first delivery within two days, at most
     * 20), favourites only, and unread (no content-card-clicked analytics log, at most 20). Only
     * active cards are returned, newest first. An empty recent result falls back to the two newest
     * active cards, without the other filters. Unread here means never clicked in analytics, not
     * the ContentCardTracking used by getUnreadContentCards.
     */
    public List<ContentCard> getContentCards(boolean recent, boolean showFav, boolean showUnread) {
        List<ContentCard> contentCards = new ArrayList<>();
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<ContentCard, Integer> dao = helper.getDao(ContentCard.class);
            QueryBuilder<ContentCard, Integer> qb = dao.queryBuilder();

            Where<ContentCard, Integer> where = null;
            if (recent) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -2);
                where = qb.where().ge("firstDeliveryDate", DBAdapter.dbDateTimeFormat.format(cal.getTime()));
                qb.limit(20L);
            }

            if (showFav) {
                if (where == null) {
                    where = qb.where();
                } else {
                    where = where.and();
                }
                where = where.in("id", getContentCardFavouriteQueryBuilder(helper));
            }

            if (showUnread) {
                if (where == null) {
                    where = qb.where();
                } else {
                    where = where.and();
                }

                QueryBuilder<AnalyticsLog, ?> qbLogs = helper.getDao(AnalyticsLog.class).queryBuilder();
                qbLogs.where().eq("event", AnalyticsManager.EVENT_CONTENT_CARD_CLICKED);
                qbLogs.groupBy("paramContentCardId");
                qbLogs.selectColumns("paramContentCardId");
                List<AnalyticsLog> logs = qbLogs.query();
                List<Integer> contentIds = new ArrayList<Integer>();
                for (AnalyticsLog log : logs) {
                    if (log.getParamContentCardId() != null) {
                        contentIds.add(log.getParamContentCardId().intValue());
                    }
                }

                where = where.notIn("id", contentIds);
                qb.limit(20L);
            }

            if (where == null) {
                where = qb.where();
            } else {
                where = where.and();
            }
            where.eq("active", true);

            qb.orderBy("firstDeliveryDate", false);
            contentCards = qb.query();

            // The fallback keeps the recent list from being empty whenever any active card exists.
            if (recent && contentCards.size() == 0) {
                qb = dao.queryBuilder();
                qb.where()
                        .eq("active", true);
                qb.orderBy("firstDeliveryDate", false);
                qb.limit(2L);
                contentCards = qb.query();
            }

            // Sets the favourite flag in memory only; nothing is saved.
            if (showFav) {
                for (ContentCard cc : contentCards) {
                    cc.setFavourite(true);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contentCards;
    }

    /**
     * Subquery that selects only contentCardId from rows flagged favourite, so it can serve as an
     * IN list and, as prepared SQL, inside a raw ORDER BY.
     */
    @NonNull
    public QueryBuilder<ContentCardFavourite, ?> getContentCardFavouriteQueryBuilder(DBAdapter helper) throws SQLException {
        QueryBuilder<ContentCardFavourite, ?> qbFav = helper.getDao(ContentCardFavourite.class).queryBuilder();
        qbFav.selectColumns("contentCardId");
        qbFav.where().eq("favourite", true);
        return qbFav;
    }

    public List<ContentCard> getContentCards() {
        return getContentCards(null, 0);
    }

    /**
     * Active cards with favourites first, through a raw ORDER BY on "id IN (favourite subquery)"
     * in descending order, and then newest first. With a limit, pages start at 0 and the offset is
     * page times limit, so limit 10 and page 2 skip 20 cards. Each card's favourite flag is set by
     * checking the favourites list with ContentCardFavourite.equals.
     */
    public List<ContentCard> getContentCards(Long limit, int page) {
        List<ContentCard> contentCards = new ArrayList<>();
        try {
            DBAdapter helper = DBAdapter.getInstance();
            Dao<ContentCard, Integer> dao = helper.getDao(ContentCard.class);

            QueryBuilder<ContentCard, Integer> qb = dao.queryBuilder();
            qb.where().eq("active", true);

            QueryBuilder<ContentCardFavourite, ?> favouriteQueryBuilder = getContentCardFavouriteQueryBuilder(helper);
            qb.orderByRaw("id IN (" + favouriteQueryBuilder.prepareStatementString() + ") DESC");
            qb.orderBy("firstDeliveryDate", false);
            List<ContentCardFavourite> favourites = favouriteQueryBuilder.query();

            if (limit != null) {
                qb.limit(limit);
                qb.offset(page * limit);
            }

            contentCards.addAll(qb.query());
            for (ContentCard cc : contentCards) {
                cc.setFavourite(favourites.contains(new ContentCardFavourite(cc.getId(), true)));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contentCards;
    }

    /**
     * Favourite rows whose timeupdate is on or after lastUpdate, compared as text.
     */
    public List<ContentCardFavourite> getFavContentCardsToUpload(String lastUpdate) {
        List<ContentCardFavourite> logs = new ArrayList<>();
        try {
            Dao<ContentCardFavourite, Integer> dao = DBAdapter.getInstance().getDao(ContentCardFavourite.class);
            QueryBuilder<ContentCardFavourite, Integer> qb = dao.queryBuilder();
            qb.where().ge("timeupdate", lastUpdate);
            logs.addAll(qb.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Ids ordered by the favourite column and then newest delivery first; an empty array, never
     * null, on failure.
     */
    public int[] getContentCardsIds(boolean onlyActives) {
        int[] idsMatrix = null;
        try {
            Dao<ContentCard, Integer> dao = DBAdapter.getInstance().getDao(ContentCard.class);
            QueryBuilder<ContentCard, Integer> qb = dao.queryBuilder();
            if (onlyActives) {
                qb.where().eq("active", true);
            }
            qb.orderBy("favourite", false);
            qb.orderBy("firstDeliveryDate", false);
            qb.selectColumns("id");
            List<ContentCard> list = qb.query();

            idsMatrix = new int[list.size()];
            int cont = 0;
            for (ContentCard contentCard : list) {
                idsMatrix[cont] = contentCard.getId();
                cont++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (idsMatrix == null) {
            idsMatrix = new int[0];
        }
        return idsMatrix;
    }


    /**
     * Active insight cards for the active program's id; empty when there is no program.
     */
    public List<InsightCard> getInsightCards() {
        List<InsightCard> cards = new ArrayList<>();
        SkinGoal skinProgram = getSkinProgram();
        if (skinProgram != null) {
            try {
                Dao<InsightCard, ?> insightCardDao = DBAdapter.getInstance().getDao(InsightCard.class);
                QueryBuilder<InsightCard, ?> qb = insightCardDao.queryBuilder();
                qb.where().eq("skinGoal", skinProgram.getId()).and().eq("active", true);
                cards.addAll(qb.query());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return cards;
    }

    /**
     * First insight card of the type for the active program; null when there is no program, no
     * match or a failed query.
     */
    public InsightCard getInsightCard(String insightCardType) {
        SkinGoal skinProgram = getSkinProgram();
        if (skinProgram != null) {
            try {
                Dao<InsightCard, ?> insightCardDao = DBAdapter.getInstance().getDao(InsightCard.class);
                QueryBuilder<InsightCard, ?> qb = insightCardDao.queryBuilder();
                qb.where().eq("skinGoal", skinProgram.getId()).and().eq("type", insightCardType);
                return qb.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads the subtype row that shares the card's id for the Lifestyle, Environment and SII
     * types; any other type returns null.
     */
    public InsightCard getInsightCardDetail(InsightCard insightCard) {
        try {
            switch (insightCard.getType()) {
                case "Lifestyle":
                    Dao<LifestyleInsightCard, ?> insightCardDao = DBAdapter.getInstance().getDao(LifestyleInsightCard.class);
                    QueryBuilder<LifestyleInsightCard, ?> qb = insightCardDao.queryBuilder();
                    qb.where().eq("id", insightCard.getId());
                    return qb.queryForFirst();
                case "Environment":
                    Dao<EnvironmentInsightCard, ?> environmentInsightCardDaoDao = DBAdapter.getInstance().getDao(EnvironmentInsightCard.class);
                    QueryBuilder<EnvironmentInsightCard, ?> qbEnv = environmentInsightCardDaoDao.queryBuilder();
                    qbEnv.where().eq("id", insightCard.getId());
                    return qbEnv.queryForFirst();
                case "SII":
                    Dao<SIIInsightCard, ?> siiInsightCardDao = DBAdapter.getInstance().getDao(SIIInsightCard.class);
                    QueryBuilder<SIIInsightCard, ?> qbSii = siiInsightCardDao.queryBuilder();
                    qbSii.where().eq("id", insightCard.getId());
                    return qbSii.queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The favourite flag is not kept on the card row, so it is copied in from the favourites table
     * after loading.
     */
    public ContentCard getContentCard(int idContentCard) {
        ContentCard contentCard = null;
        try {
            QueryBuilder<ContentCard, ?> qb = DBAdapter.getInstance().getDao(ContentCard.class).queryBuilder();
            qb.where()
                    .eq("id", idContentCard);
            contentCard = qb.queryForFirst();
            if (contentCard != null) {
                contentCard.setFavourite(isContentCardFavourite(idContentCard));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contentCard;
    }

    private boolean isContentCardFavourite(int idContentCard) {
        try {
            Dao<ContentCardFavourite, Integer> dao = DBAdapter.getInstance().getDao(ContentCardFavourite.class);
            ContentCardFavourite ccFav = dao.queryForId(idContentCard);
            if (ccFav != null) {
                return ccFav.favourite;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Discarding only sets active to false, so the card drops out of every query filtered on
     * active while its row stays.
     */
    public void discardContentCard(int contentCardId) {
        try {
            UpdateBuilder<ContentCard, ?> ub = DBAdapter.getInstance().getDao(ContentCard.class).updateBuilder();
            ub.where().eq("id", contentCardId);
            ub.updateColumnValue("active", false);
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public boolean hasTaskCards() {
        try {
            QueryBuilder<TaskCard, ?> qb = DBAdapter.getInstance().getDao(TaskCard.class).queryBuilder();
            qb.limit(1L);
            return qb.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasActiveContentCards() {
        try {
            QueryBuilder<ContentCard, ?> qb = DBAdapter.getInstance().getDao(ContentCard.class).queryBuilder();
            qb.where().eq("active", true);
            qb.limit(1L);
            return qb.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the initialization payload. Skin goals, regimes and levels are replaced completely,
     * while SII variable configs are only upserted, so configs the server no longer sends stay.
     * Each table has its own try block, so one failure does not stop the rest. The refresh flag is
     * cleared at the end even when a block failed.
     */
    public void saveInitData(InitializeResponse response, Culture culture) {
        DBAdapter dbAdapter = DBAdapter.getInstance();
        try {
            Dao<SkinGoal, ?> skinGoalDao = dbAdapter.getDao(SkinGoal.class);
            skinGoalDao.deleteBuilder().delete();
            for (SkinGoal skinGoal : response.skinGoals) {
                skinGoalDao.create(skinGoal);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        try {
            Dao<SkinRegime, ?> skinRegimeDao = dbAdapter.getDao(SkinRegime.class);
            skinRegimeDao.deleteBuilder().delete();
            for (SkinRegime skinRegime : response.skinRegimes) {
                skinRegimeDao.create(skinRegime);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        try {
            Dao<SIIVariableConfig, ?> siiVariableConfigDao = dbAdapter.getDao(SIIVariableConfig.class);
            for (SIIVariableConfig conf : response.siiVariableConfigs) {
                siiVariableConfigDao.createOrUpdate(conf);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        try {
            Dao<SkinLevel, ?> skinLevelDao = dbAdapter.getDao(SkinLevel.class);
            skinLevelDao.deleteBuilder().delete();
            for (SkinLevel skinLevel : response.levels) {
                skinLevelDao.create(skinLevel);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        saveSkinTypes(response.skinTypes);
        saveChatFlows(response.chatbotFlows);

        StringsManager.getInstance().saveTextData(response.staticStrings, culture);

        Prefs.saveCulture(culture);
        Prefs.setInitDataNeedsRefresh(false);
    }

    /**
     * Deletes all goals and then writes the new list.
     */
    public void saveSkinGoals(List<SkinGoal> skinGoals) {
        try {
            Dao<SkinGoal, ?> skinGoalDao = DBAdapter.getInstance().getDao(SkinGoal.class);
            skinGoalDao.deleteBuilder().delete();
            for (SkinGoal skinGoal : skinGoals) {
                skinGoalDao.createOrUpdate(skinGoal);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Newest uploaded analysis by analysisDate; local analyses not yet uploaded are ignored.
     */
    @Nullable
    public SkinAnalysisResult getLastSkinAnalysis() {
        SkinAnalysisResult skinAnalysisResult = null;
        try {
            QueryBuilder<SkinAnalysisResult, ?> qb = DBAdapter.getInstance().getDao(SkinAnalysisResult.class).queryBuilder();
            qb.where().eq("uploaded", true);
            qb.orderBy("analysisDate", false);
            skinAnalysisResult = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return skinAnalysisResult;
    }

    /**
     * Unlike the other queries here, a SQLException is rethrown as a RuntimeException, so callers
     * see the failure instead of a null.
     */
    @Nullable
    public SkinAnalysisResult getLastSkinAnalysisToUpload() {
        try {
            QueryBuilder<SkinAnalysisResult, ?> qb = DBAdapter.getInstance().getDao(SkinAnalysisResult.class).queryBuilder();
            qb.where().eq("readyToUpload", true);
            qb.orderBy("analysisDate", false);
            return qb.queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Newest analysis strictly before the given date string, whether or not it was uploaded.
     */
    @Nullable
    public SkinAnalysisResult getSkinAnalysisBeforeDate(String date) {
        SkinAnalysisResult skinAnalysisResult = null;
        try {
            QueryBuilder<SkinAnalysisResult, ?> qb = DBAdapter.getInstance().getDao(SkinAnalysisResult.class).queryBuilder();
            qb.where().lt("analysisDate", date);
            qb.orderBy("analysisDate", false);
            skinAnalysisResult = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return skinAnalysisResult;
    }

    public void clearSkinAnalysis() {
        try {
            DBAdapter.getInstance().getDao(SkinAnalysisResult.class).deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveSkinAnalysis(SkinAnalysisResult skinAnalysisResult) {
        try {
            DBAdapter.getInstance().getDao(SkinAnalysisResult.class).createOrUpdate(skinAnalysisResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears update logs, task days and task cards in this order; the cleared event is posted only
     * when all three deletes succeed.
     */
    public void resetProgramData() {
        try {
            DBAdapter.getInstance().getDao(UpdateLog.class).deleteBuilder().delete();
            DBAdapter.getInstance().getDao(TaskDay.class).deleteBuilder().delete();
            DBAdapter.getInstance().getDao(TaskCard.class).deleteBuilder().delete();
            EventsUtils.postSimple(SimpleEventType.PROGRAM_DATA_CLEARED);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveNotificationLog(int notifId) {
        try {
            DBAdapter.getInstance().getDao(NotificationLog.class).create(new NotificationLog(notifId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a log for this notification id falls between the start and end of today as
     * computed by DBAdapter.
     */
    public boolean hasNotifiedToday(int notifId) {
        try {
            QueryBuilder<NotificationLog, ?> qb = DBAdapter.getInstance().getDao(NotificationLog.class).queryBuilder();
            qb.where().eq("notifId", notifId).and()
                    .ge("timestamp", DBAdapter.fromDateConverted(new Date()))
                    .and()
                    .le("timestamp", DBAdapter.toDateConverted(new Date()));
            if (qb.queryForFirst() != null)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Whole days since this notification was last logged; -1 when it never was or the query fails.
     */
    public int getDaysSinceNotif(int notifId) {
        try {
            QueryBuilder<NotificationLog, ?> qb = DBAdapter.getInstance().getDao(NotificationLog.class).queryBuilder();
            qb.where().eq("notifId", notifId);
            qb.orderBy("timestamp", false);
            NotificationLog log = qb.queryForFirst();

            if (log != null) {
                long diff = System.currentTimeMillis() - log.getTimestamp().getTime();
                return (int) TimeUnit.MILLISECONDS.toDays(diff);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Static, so analytics code can store logs without a DataManager instance; a failed insert is
     * only printed.
     */
    public static void saveAnalyticsLog(AnalyticsLog analyticsLog) {
        try {
            DBAdapter.getInstance().getDao(AnalyticsLog.class).create(analyticsLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Newest sync log, or the newest successful one when successful is true; null when none
     * exists.
     */
    public UpdateLog getLastSyncLog(boolean successful) {
        UpdateLog log = null;
        try {
            Dao<UpdateLog, ?> dao = DBAdapter.getInstance().getDao(UpdateLog.class);
            QueryBuilder<UpdateLog, ?> qb = dao.queryBuilder();
            if (successful) {
                qb.where().eq("success", true);
            }
            qb.orderBy("timestamp", false);
            log = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return log;
    }

    public List<UpdateLog> getUpdateLogs() {
        List<UpdateLog> logs = new ArrayList<>();
        try {
            Dao<UpdateLog, ?> dao = DBAdapter.getInstance().getDao(UpdateLog.class);
            QueryBuilder<UpdateLog, ?> qb = dao.queryBuilder();
            qb.orderBy("timestamp", false);
            logs = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Logs the outcome first, so the message appears even if the upsert then fails.
     */
    public void saveUpdateLocationLog(UpdateLocationLog updateLocationLog) {
        try {
            if (updateLocationLog.isSuccess()) {
                Log.d("LocationJob", "Completed successfully");
            } else {
                Log.e("LocationJob", updateLocationLog.getErrorDetail());
            }
            Dao<UpdateLocationLog, Integer> dao = DBAdapter.getInstance().getDao(UpdateLocationLog.class);
            dao.createOrUpdate(updateLocationLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<UpdateLocationLog> getUpdateLocationLogs() {
        List<UpdateLocationLog> logs = new ArrayList<>();
        try {
            Dao<UpdateLocationLog, ?> dao = DBAdapter.getInstance().getDao(UpdateLocationLog.class);
            QueryBuilder<UpdateLocationLog, ?> qb = dao.queryBuilder();
            qb.orderBy("timestamp", false);
            logs = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Task days whose timeupdate is on or after lastUpdate, compared as text.
     */
    public List<TaskDay> getTaskDaysToUpload(String lastUpdate) {
        List<TaskDay> list = new ArrayList<>();
        try {
            Dao<TaskDay, ?> dao = DBAdapter.getInstance().getDao(TaskDay.class);
            QueryBuilder<TaskDay, ?> qb = dao.queryBuilder();
            qb.where().ge("timeupdate", lastUpdate);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * After this update, getLastSkinAnalysis can return this analysis, since it reads only
     * uploaded rows.
     */
    public void markAnalysisUploaded(SkinAnalysisResult skinAnalysis) {
        try {
            Dao<SkinAnalysisResult, Integer> dao = DBAdapter.getInstance().getDao(SkinAnalysisResult.class);
            skinAnalysis.setUploaded(true);
            dao.update(skinAnalysis);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
