/*
 * Owns the schema of one SQLite file through ORMLite. It creates every entity table on first open
 * and migrates older schema versions step by step inside a single transaction. It seeds the chat
 * flow, skin regime and SII configuration tables from bundled JSON assets, and its static helpers
 * check for or clear stored rows. All static helpers reach the database through getInstance, so
 * they share one open helper. The day-range helpers print local-day bounds as UTC strings; they
 * rely on the constructor having already switched the shared timestamp formatter to UTC.
 */
package com.raldeto.ponds.skinadvisorlive.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.TextData;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatFlowLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardFavourite;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardTracking;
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
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinLevel;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLocationLog;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCardArticle;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskPopupLog;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Main SQL Database helper
 */
public class DBAdapter extends OrmLiteSqliteOpenHelper {

    /**
     * File name handed to the superclass; a different value would make the app open a separate,
     * empty database instead of the existing one.
     */
    private static final String DATABASE_NAME = "data.db";
    /**
     * Schema version compared by the superclass with the version stored in the file; raising it
     * needs a matching "oldVersion < N" block in onUpgrade, and any new table must also be added
     * to onCreate so fresh installs get it.
     */
    private static final int DATABASE_VERSION = 15;
    /**
     * Shared timestamp formatter whose pattern ends in a zone offset such as +0000; until the
     * constructor sets UTC on it, it prints in the device default zone, so strings formatted
     * before any instance exists use a different offset.
     */
    public final static SimpleDateFormat dbDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * Day-only formatter; no zone is set on it in this class, so it prints the calendar day in the
     * default zone.
     */
    public final static SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Builds a new UTC calendar on each call, set to the current instant, so a caller can change
     * its fields without affecting any other caller.
     */
    public static final Calendar getCalendar(){
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return cal;
    }

    /**
     * Adapt user query date converting to db range, from hour 00:00:00
     */
    public static final String fromDateConverted(Date date){
        // Midnight is taken in the device zone and then printed in UTC by the shared formatter;
        // for example, a date at 15:30 on day D in a UTC+2 zone becomes local 00:00:00 of D,
        // printed as 22:00:00 of the previous day with offset +0000.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return dbDateTimeFormat.format(cal.getTime());
    }

    /**
     * Adapt user query date converting to db range, to hour 23:59:59
     */
    public static final String toDateConverted(Date date){
        // Sets local 23:59:59.999, but the pattern has no milliseconds, so the string ends at :59;
        // in a UTC+2 zone day D ends as 21:59:59 of D in UTC. Paired with fromDateConverted this
        // gives an inclusive range whose string comparison follows time order, because both bounds
        // share one zero-padded pattern and one offset.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return dbDateTimeFormat.format(cal.getTime());
    }

    /** Database context */
    private final Context context;

    /**
     * Uses the default cursor factory; the superclass runs onCreate or onUpgrade the first time
     * the database is actually opened, not in this constructor. The UTC zone is set on the static
     * formatter here, so every instance reapplies it for all callers.
     */
    public DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // sqlite date always on UTC
        dbDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Creates the full current schema for a fresh install, so this list must include every
        // table that any onUpgrade step adds; no migration steps run after it.
        try {
            TableUtils.createTable(connectionSource, ChatbotFlow.class);
            TableUtils.createTable(connectionSource, ChatbotFlowStep.class);
            TableUtils.createTable(connectionSource, ChatbotFlowStepPossibleAnswer.class);
            TableUtils.createTable(connectionSource, ChatbotFlowStepPossibleOutcome.class);
            TableUtils.createTable(connectionSource, ChatMessage.class);
            TableUtils.createTable(connectionSource, GeoLocation.class);
            TableUtils.createTable(connectionSource, LifestyleHistory.class);
            TableUtils.createTable(connectionSource, ManualLifestyleHistory.class);
            TableUtils.createTable(connectionSource, ChatbotFlowStepLog.class);
            TableUtils.createTable(connectionSource, ChatFlowLog.class);
            TableUtils.createTable(connectionSource, ContentCard.class);
            TableUtils.createTable(connectionSource, TaskCard.class);
            TableUtils.createTable(connectionSource, TaskDay.class);
            TableUtils.createTable(connectionSource, SkinGoal.class);
            TableUtils.createTable(connectionSource, SkinRegime.class);
            TableUtils.createTable(connectionSource, SkinType.class);
            TableUtils.createTable(connectionSource, UpdateLog.class);
            TableUtils.createTable(connectionSource, SIIVariableConfig.class);
            TableUtils.createTable(connectionSource, SIIValue.class);
            TableUtils.createTable(connectionSource, ContentCardTracking.class);
            TableUtils.createTable(connectionSource, SkinAnalysisResult.class);
            TableUtils.createTable(connectionSource, InsightCard.class);
            TableUtils.createTable(connectionSource, EnvironmentInsightCard.class);
            TableUtils.createTable(connectionSource, LifestyleInsightCard.class);
            TableUtils.createTable(connectionSource, SIIInsightCard.class);
            TableUtils.createTable(connectionSource, NotificationLog.class);
            TableUtils.createTable(connectionSource, AnalyticsLog.class);
            TableUtils.createTable(connectionSource, SkinLevel.class);
            TableUtils.createTable(connectionSource, ChatStepLog.class);
            TableUtils.createTable(connectionSource, TaskPopupLog.class);
            TableUtils.createTable(connectionSource, UpdateLocationLog.class);
            TableUtils.createTable(connectionSource, ContentCardFavourite.class);
            TableUtils.createTable(connectionSource, TaskCardArticle.class);
            TableUtils.createTable(connectionSource, TextData.class);

        } catch (SQLException e) {
            // A failure stops creation at the failing table; the exception is printed and reported
            // to Crashlytics but not rethrown, so the open call itself does not fail.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // All migration steps share this one transaction; they commit together or not at all.
        sqLiteDatabase.beginTransaction();
        try {
            // Steps are cumulative and run in ascending order, so each block assumes the schema
            // left by the ones above it. For example, oldVersion 12 runs only the blocks for 13,
            // 14 and 15, while oldVersion 1 runs every block.
            if (oldVersion < 2) {
                TableUtils.createTable(connectionSource, UpdateLocationLog.class);
            }
            if (oldVersion < 3) {
                Dao<TaskDay, ?> daoTaskDay = this.getDao(TaskDay.class);
                // Added columns give existing rows their default, here NULL for tipText and 0 for
                // tipPopupCard.
                daoTaskDay.executeRawNoArgs("ALTER TABLE taskday ADD COLUMN " +
                        "tipText TEXT DEFAULT NULL");
                daoTaskDay.executeRawNoArgs("ALTER TABLE taskday ADD COLUMN " +
                        "tipPopupCard INTEGER DEFAULT '0'");
            }
            if (oldVersion < 4) {
                Dao<?, ?> daoManualLifestyleHistory = this.getDao(ManualLifestyleHistory.class);
                // Existing rows read back as not uploaded, since the new column defaults to 0.
                daoManualLifestyleHistory.executeRawNoArgs("ALTER TABLE manuallifestylehistory ADD COLUMN uploaded BOOLEAN DEFAULT 0;");
            }
            if (oldVersion < 5) {
                // The favourites table is created first, then every content card whose favourite
                // column is true gets a favourite row keyed by the card id. This requires the
                // favourite column to still exist on ContentCard when this step runs.
                TableUtils.createTable(connectionSource, ContentCardFavourite.class);
                Dao<ContentCard, ?> daoContentCard = this.getDao(ContentCard.class);
                Dao<ContentCardFavourite, ?> daoContentCardFav = this.getDao(ContentCardFavourite.class);
                List<ContentCard> cards = daoContentCard.queryForEq("favourite", true);
                for(ContentCard contentCard: cards){
                    daoContentCardFav.create(new ContentCardFavourite(contentCard.getId(), true));
                }
            }
            if (oldVersion < 6) {
                Dao<TaskDay, ?> daoTaskDay = this.getDao(TaskDay.class);
                // The column is added before the update because the update builder writes to it.
                // With no where clause the update stamps every existing task day with the current
                // time, formatted in UTC by the shared formatter.
                daoTaskDay.executeRawNoArgs("ALTER TABLE taskday ADD COLUMN " +
                        "timeupdate TEXT DEFAULT NULL");
                UpdateBuilder<TaskDay, ?> updateBuilder = daoTaskDay.updateBuilder();
                updateBuilder.updateColumnValue("timeupdate", dbDateTimeFormat.format(new Date()));
                updateBuilder.update();
            }
            if (oldVersion < 7) {
                Dao<TaskCard, ?> daoTaskCard = this.getDao(TaskCard.class);
                // Existing task cards get 0.5 for both cover centre coordinates.
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "coverCenterX REAL DEFAULT '0.5'");
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "coverCenterY REAL DEFAULT '0.5'");
            }
            if (oldVersion < 8) {
                Dao<?, ?> daoAnalyticsLog = this.getDao(AnalyticsLog.class);
                // Adds six nullable analytics parameter columns; older log rows read NULL for all
                // of them.
                daoAnalyticsLog.executeRawNoArgs("ALTER TABLE analyticslog ADD COLUMN " +
                        "paramNotification TEXT DEFAULT NULL");
                daoAnalyticsLog.executeRawNoArgs("ALTER TABLE analyticslog ADD COLUMN " +
                        "paramSkinRegimeId INTEGER DEFAULT NULL");
                daoAnalyticsLog.executeRawNoArgs("ALTER TABLE analyticslog ADD COLUMN " +
                        "paramSkinTypeId INTEGER DEFAULT NULL");
                daoAnalyticsLog.executeRawNoArgs("ALTER TABLE analyticslog ADD COLUMN " +
                        "paramProductId INTEGER DEFAULT NULL");
                daoAnalyticsLog.executeRawNoArgs("ALTER TABLE analyticslog ADD COLUMN " +
                        "paramSkinGoal TEXT DEFAULT NULL");
                daoAnalyticsLog.executeRawNoArgs("ALTER TABLE analyticslog ADD COLUMN " +
                        "paramType TEXT DEFAULT NULL");
            }
            if(oldVersion < 9){
                Dao<?, ?> daoTaskCard = this.getDao(TaskCard.class);
                // The raw statement names chatbotflowstep although the DAO is for TaskCard; the
                // DAO only supplies the connection that executes the SQL, so the target table
                // comes from the string alone.
                daoTaskCard.executeRawNoArgs("ALTER TABLE chatbotflowstep ADD COLUMN " +
                        "shareable BOOLEAN DEFAULT 0");
            }
            if(oldVersion < 10){
                // New table for task card articles; older databases had no such table.
                TableUtils.createTable(connectionSource, TaskCardArticle.class);
            }
            if(oldVersion < 11){
                Dao<?, ?> daoTaskCard = this.getDao(TaskCard.class);
                // Same pattern as above: the statement alters skingoal through the TaskCard DAO's
                // connection, and existing goals default to 0 for idealSkin.
                daoTaskCard.executeRawNoArgs("ALTER TABLE skingoal ADD COLUMN " +
                        "idealSkin BOOLEAN DEFAULT 0");
            }
            if(oldVersion < 12){
                Dao<?, ?> daoSkinAnalysisResult = this.getDao(SkinAnalysisResult.class);
                // Adds a text column and four nullable ideal-score columns; results stored before
                // this step read NULL for each.
                daoSkinAnalysisResult.executeRawNoArgs("ALTER TABLE skinanalysisresult ADD COLUMN " +
                        "morphPicture TEXT DEFAULT NULL");
                daoSkinAnalysisResult.executeRawNoArgs("ALTER TABLE skinanalysisresult ADD COLUMN " +
                        "acneIdealScore REAL DEFAULT NULL");
                daoSkinAnalysisResult.executeRawNoArgs("ALTER TABLE skinanalysisresult ADD COLUMN " +
                        "wrinklesIdealScore REAL DEFAULT NULL");
                daoSkinAnalysisResult.executeRawNoArgs("ALTER TABLE skinanalysisresult ADD COLUMN " +
                        "spotsIdealScore REAL DEFAULT NULL");
                daoSkinAnalysisResult.executeRawNoArgs("ALTER TABLE skinanalysisresult ADD COLUMN " +
                        "unevenSkinIdealScore REAL DEFAULT NULL");
            }
            if(oldVersion < 13){
                Dao<?, ?> daoTaskCard = this.getDao(TaskCard.class);
                // Adds three pairs of cover and content image columns, all NULL for existing
                // cards.
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "coverImage2 TEXT DEFAULT NULL");
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "contentImage2 TEXT DEFAULT NULL");
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "coverImage3 TEXT DEFAULT NULL");
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "contentImage3 TEXT DEFAULT NULL");
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "coverImage4 TEXT DEFAULT NULL");
                daoTaskCard.executeRawNoArgs("ALTER TABLE taskcard ADD COLUMN " +
                        "contentImage4 TEXT DEFAULT NULL");
            }
            if(oldVersion < 14){
                Dao<?, ?> daoChatStepLog = this.getDao(ChatStepLog.class);
                // Existing chat step logs read as not soft-deleted, since the new column defaults
                // to 0.
                daoChatStepLog.executeRawNoArgs("ALTER TABLE chatsteplog ADD COLUMN " +
                        "softDeleted BOOLEAN DEFAULT 0");
            }
            if(oldVersion < 15){
                // Latest table added; onCreate creates it too, so fresh and upgraded databases
                // match.
                TableUtils.createTable(connectionSource, TextData.class);
            }
            // Reached only after every applicable block succeeded, so the endTransaction call
            // below commits all schema changes at once.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            // Rethrowing skips setTransactionSuccessful, so endTransaction rolls back every step,
            // and the failure surfaces from the call that opened the database.
            throw new RuntimeException(e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public static void seed() {

        // Seeding runs only when the flow table is empty; the other seeded tables are not checked,
        // and the six asset loads are not wrapped in a transaction.
        DBAdapter databaseHelper = DBAdapter.getInstance();
        try {
            Dao<ChatbotFlow, ?> daoChatbotFlow = databaseHelper.getDao(ChatbotFlow.class);
            if (daoChatbotFlow.queryForAll().size() == 0) {
                // The anonymous TypeToken subclass keeps the generic List element type at runtime,
                // so Gson builds ChatbotFlow objects rather than plain maps. The flow tables are
                // filled before skin regimes and SII settings.
                List<ChatbotFlow> flows = new Gson().fromJson(Utils.loadJSONFromAsset("chat_flow.json"), new TypeToken<List<ChatbotFlow>>() {
                }.getType());
                for (ChatbotFlow flow : flows) {
                    // createOrUpdate updates a row whose id already exists instead of inserting a
                    // duplicate.
                    daoChatbotFlow.createOrUpdate(flow);
                }
                List<ChatbotFlowStep> steps = new Gson().fromJson(Utils.loadJSONFromAsset("chat_flow_step.json"), new TypeToken<List<ChatbotFlowStep>>() {
                }.getType());
                Dao<ChatbotFlowStep, ?> daoChatbotFlowStep =
                        databaseHelper.getDao(ChatbotFlowStep.class);
                for (ChatbotFlowStep step : steps) {
                    daoChatbotFlowStep.createOrUpdate(step);
                }
                List<ChatbotFlowStepPossibleAnswer> answs = new Gson().fromJson(Utils.loadJSONFromAsset("chat_flow_step_answers.json"), new TypeToken<List<ChatbotFlowStepPossibleAnswer>>() {
                }.getType());
                Dao<ChatbotFlowStepPossibleAnswer, ?> daoChatbotFlowStepPossibleAnswer = databaseHelper.getDao(ChatbotFlowStepPossibleAnswer.class);
                for (ChatbotFlowStepPossibleAnswer ans : answs) {
                    daoChatbotFlowStepPossibleAnswer.createOrUpdate(ans);
                }
                List<ChatbotFlowStepPossibleOutcome> outcomes = new Gson().fromJson(Utils.loadJSONFromAsset("chat_flow_step_outcome.json"), new TypeToken<List<ChatbotFlowStepPossibleOutcome>>() {
                }.getType());
                Dao<ChatbotFlowStepPossibleOutcome, ?> daoChatbotFlowStepPossibleOutcome = databaseHelper.getDao(ChatbotFlowStepPossibleOutcome.class);
                for (ChatbotFlowStepPossibleOutcome ocm : outcomes) {
                    daoChatbotFlowStepPossibleOutcome.createOrUpdate(ocm);
                }
                List<SkinRegime> skinRegimes = new Gson().fromJson(Utils.loadJSONFromAsset("skin_regimes.json"), new TypeToken<List<SkinRegime>>() {
                }.getType());
                Dao<SkinRegime, ?> daoSkinRegime = databaseHelper.getDao(SkinRegime.class);
                for (SkinRegime skinRegime: skinRegimes) {
                    daoSkinRegime.createOrUpdate(skinRegime);
                }
                List<SIIVariableConfig> siiVariablesConfig = new Gson().fromJson(Utils.loadJSONFromAsset("sii_variables_config.json"), new TypeToken<List<SIIVariableConfig>>() {
                }.getType());
                Dao<SIIVariableConfig, ?> daoSiiVariableConfig = databaseHelper.getDao(SIIVariableConfig.class);
                for (SIIVariableConfig conf: siiVariablesConfig) {
                    daoSiiVariableConfig.createOrUpdate(conf);
                }
            }

        } catch (SQLException e) {
            // Errors are only printed, so a failed seed leaves whatever rows were already written.
            e.printStackTrace();
        }
    }

    /**
     * Reports whether at least one flow row exists; a query error also yields false, so callers
     * cannot tell an error from an empty table.
     */
    public static boolean hasFlows() {
        DBAdapter databaseHelper = DBAdapter.getInstance();
        try {
            Dao<ChatbotFlow, ?> daoChatbotFlow = databaseHelper.getDao(ChatbotFlow.class);
            QueryBuilder<ChatbotFlow, ?> qb = daoChatbotFlow.queryBuilder();
            // countOf issues a COUNT query that returns a single row, so the limit does not cap
            // the number; only the comparison with zero matters.
            qb.limit(1L);
            return qb.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same check as hasFlows, applied to the TextData table, with errors again reported as false.
     */
    public static boolean hasTextData() {
        DBAdapter databaseHelper = DBAdapter.getInstance();
        try {
            Dao<TextData, ?> daoTextData = databaseHelper.getDao(TextData.class);
            QueryBuilder<TextData, ?> qb = daoTextData.queryBuilder();
            qb.limit(1L);
            return qb.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the rows, not the tables, of the listed entities, keeping the schema and its version
     * intact.
     */
    public static void dropData() {
        DBAdapter databaseHelper = DBAdapter.getInstance();
        ConnectionSource connectionSource = databaseHelper.getConnectionSource();
        // The connection source works on the same writable database, so all clears commit together
        // only if every one succeeds.
        databaseHelper.getWritableDatabase().beginTransaction();
        try {
            TableUtils.clearTable(connectionSource, ChatbotFlow.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStep.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStepPossibleAnswer.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStepPossibleOutcome.class);
            TableUtils.clearTable(connectionSource, ChatMessage.class);
            TableUtils.clearTable(connectionSource, GeoLocation.class);
            TableUtils.clearTable(connectionSource, LifestyleHistory.class);
            TableUtils.clearTable(connectionSource, ManualLifestyleHistory.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStepLog.class);
            TableUtils.clearTable(connectionSource, ChatFlowLog.class);
            TableUtils.clearTable(connectionSource, ContentCard.class);
            TableUtils.clearTable(connectionSource, TaskCard.class);
            TableUtils.clearTable(connectionSource, TaskDay.class);
            TableUtils.clearTable(connectionSource, SkinGoal.class);
            TableUtils.clearTable(connectionSource, SkinRegime.class);
            TableUtils.clearTable(connectionSource, SkinType.class);
            TableUtils.clearTable(connectionSource, UpdateLog.class);
            TableUtils.clearTable(connectionSource, SIIVariableConfig.class);
            TableUtils.clearTable(connectionSource, SIIValue.class);
            TableUtils.clearTable(connectionSource, ContentCardTracking.class);
            TableUtils.clearTable(connectionSource, SkinAnalysisResult.class);
            TableUtils.clearTable(connectionSource, InsightCard.class);
            TableUtils.clearTable(connectionSource, EnvironmentInsightCard.class);
            TableUtils.clearTable(connectionSource, LifestyleInsightCard.class);
            TableUtils.clearTable(connectionSource, SIIInsightCard.class);
            TableUtils.clearTable(connectionSource, NotificationLog.class);
            TableUtils.clearTable(connectionSource, AnalyticsLog.class);
            TableUtils.clearTable(connectionSource, SkinLevel.class);
            TableUtils.clearTable(connectionSource, ChatStepLog.class);
            TableUtils.clearTable(connectionSource, TaskPopupLog.class);
            TableUtils.clearTable(connectionSource, UpdateLocationLog.class);
            TableUtils.clearTable(connectionSource, ContentCardFavourite.class);
            TableUtils.clearTable(connectionSource, TaskCardArticle.class);
            TableUtils.clearTable(connectionSource, TextData.class);
            databaseHelper.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            // On failure the exception is logged and reported, and ending the transaction without
            // success rolls back the clears that already ran.
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            databaseHelper.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Clears only the text table, outside any transaction; afterwards hasTextData returns false
     * until rows are written again.
     */
    public static void dropTextData(){
        DBAdapter databaseHelper = DBAdapter.getInstance();
        ConnectionSource connectionSource = databaseHelper.getConnectionSource();
        try {
            TableUtils.clearTable(connectionSource, TextData.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the chat definitions together with chat messages and step logs. Once the flow table
     * is empty, hasFlows returns false and seed reloads the flows from the assets. Each clear runs
     * on its own, so an error leaves the earlier tables empty and the later ones untouched.
     */
    public static void dropChatFlows() {
        DBAdapter databaseHelper = DBAdapter.getInstance();
        ConnectionSource connectionSource = databaseHelper.getConnectionSource();
        try {
            TableUtils.clearTable(connectionSource, ChatbotFlow.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStep.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStepPossibleAnswer.class);
            TableUtils.clearTable(connectionSource, ChatbotFlowStepPossibleOutcome.class);
            TableUtils.clearTable(connectionSource, ChatMessage.class);
            TableUtils.clearTable(connectionSource, ChatStepLog.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static database manager to prevent of concurrent fileopen (by more instances)
     */
    public static DBAdapter getInstance() {
        // OpenHelperManager returns one shared helper bound to the application context, so every
        // static method here works on the same open database rather than opening the file again.
        return OpenHelperManager.getHelper(MSAApplication.getInstance(), DBAdapter.class);
    }

}
