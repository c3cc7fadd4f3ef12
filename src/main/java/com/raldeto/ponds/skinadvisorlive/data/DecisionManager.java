/*
 * Chooses the first chatbot flow outcome whose condition expression is true. Each expression
 * contains #-prefixed placeholders, which are replaced with current values taken from DataManager,
 * Prefs, ORMLite queries, build config and resources. The resulting text is then evaluated as a
 * BeanShell script that must produce a boolean. The outcomes are scanned in list order on an
 * AsyncTask background thread, and the winner (or the lack of one) is handed to a DecisionListener
 * on the main thread. The data-age helpers return whole days since the newest matching record, -1
 * when there is none, and 1000 for a skin analysis with no usable date.
 */
package com.raldeto.ponds.skinadvisorlive.data;

import android.content.Context;
import android.os.AsyncTask;

import bsh.EvalError;
import bsh.Interpreter;

import com.j256.ormlite.stmt.QueryBuilder;
import com.raldeto.ponds.skinadvisorlive.BuildConfig;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatParam;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.utils.Log;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrilin.btbplibrary.BTBP;

public class DecisionManager {

    /**
     * Taken from the application singleton at construction, so it is an application context and
     * not tied to any screen.
     */
    private Context ctx = MSAApplication.getInstance();

    private final DataManager dataManager = DataManager.getInstance(ctx);

    /**
     * Candidate outcomes in priority order; makeDecision returns the earliest one that passes, so
     * the order of this list decides ties.
     */
    private List<ChatbotFlowStepPossibleOutcome> list;

    DecisionManager(List<ChatbotFlowStepPossibleOutcome> list) {
        this.list = list;
    }

    /**
     * Starts the evaluation and returns at once. The expressions need database queries, so they
     * run in doInBackground, and the listener is called from onPostExecute on the main thread.
     * Exactly one of the two listener methods is called per run.
     */
    private void makeDecision(final DecisionListener listener) {
        final long start = System.currentTimeMillis();
        new AsyncTask<Void, Void, ChatbotFlowStepPossibleOutcome>() {
            @Override
            protected ChatbotFlowStepPossibleOutcome doInBackground(Void... voids) {
                // Short-circuits on the first true expression, so later outcomes are never
                // evaluated or rewritten in that run.
                for (ChatbotFlowStepPossibleOutcome possibleOutcome: list) {
                    if (isOutcomeValid(possibleOutcome)) {
                        return possibleOutcome;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ChatbotFlowStepPossibleOutcome possibleOutcome) {
                // Elapsed time covers the whole background scan. It is divided by 1000.0f to log
                // fractional seconds, so 1530 ms logs as 1.53 sec.
                Log.w("Decision Time", ((System.currentTimeMillis() - start) / 1000.0f) + " sec");
                if (possibleOutcome != null) {
                    listener.onOutcomeSelected(possibleOutcome);
                } else {
                    listener.onNothingSelected();
                }
            }
        }.execute();
    }

    /**
     * Evaluates one outcome's condition and returns false if BeanShell raises an EvalError. Its
     * placeholder values are written back into the outcome through replaceKey, so after this call
     * the outcome holds the substituted expression instead of the keys.
     */
    boolean isOutcomeValid(ChatbotFlowStepPossibleOutcome outcome) {

        try {
            Interpreter interpreter = new Interpreter();

            // A key is '#' followed by letters, digits or underscores. The matcher walks the
            // original string, while replaceKey edits the outcome's copy. A key that appears twice
            // is therefore fully replaced on its first match, and the second match replaces
            // nothing further.
            Pattern pattern = Pattern.compile("#\\w+");
            Matcher matcher = pattern.matcher(outcome.getExpression());
            while(matcher.find()) {
                String key = matcher.group();
                // Keys not listed in this switch are left in the expression unchanged. Each branch
                // ends in continue, which moves to the next match of the while loop, not the next
                // case.
                switch (key) {
                    case "#Level":
                        replaceKey(outcome, new ChatParam(key, dataManager.getSkinProgramLevel()));
                        continue;
                    case "#ProgramChangeReason":
                        // Text values are wrapped by toStringLiteral so they reach BeanShell as
                        // quoted string literals and not as bare words.
                        replaceKey(outcome, new ChatParam(key, toStringLiteral(dataManager.getUserInfo().getProgramChangeReason())));
                        continue;
                    case "#DaysOfProgram":
                        replaceKey(outcome, new ChatParam(key, dataManager.getUserInfo().getDaysOfProgram()));
                        continue;
                    case "#ProgramTrackAge":
                        replaceKey(outcome, new ChatParam(key, dataManager.getDaysSinceFlowActivated("Program Tracking")));
                        continue;
                    case "#QueueSize":
                        replaceKey(outcome, new ChatParam(key, Prefs.getChatFlowQueue().size()));
                        continue;
                    case "#AppVersion":
                        replaceKey(outcome, new ChatParam(key, BuildConfig.VERSION_CODE));
                        continue;
                    case "#FlowsVersion":
                        replaceKey(outcome, new ChatParam(key, ctx.getResources().getInteger(R.integer.flows_version)));
                        continue;

                    case "#Stress":
                        replaceKey(outcome, new ChatParam(key, toStringLiteral(dataManager.getStressText())));
                        continue;
                    case "#StressCode":
                        replaceKey(outcome, new ChatParam(key, getStressCode()));
                        continue;
                    case "#Activity":
                        replaceKey(outcome, new ChatParam(key, dataManager.getYesterdayActivityMinutes()));
                        continue;
                    case "#Sleep":
                        // The sleep value is cast from the getter's type to int before it is
                        // inserted into the script.
                        replaceKey(outcome, new ChatParam(key, (int) dataManager.getLastNightSleepingSeconds()));
                        continue;
                    case "#TaskCompletion":
                        replaceKey(outcome, new ChatParam(key, dataManager.getTaskCompletionPercentage()));
                        continue;
                    case "#ContentCompletion":
                        replaceKey(outcome, new ChatParam(key, dataManager.getContentCompletionPercentage()));
                        continue;
                    case "#IsUserLoggedIn":
                        // Is true only when an auth record exists and its id is non-zero, so a
                        // stored auth with id 0 counts as logged out.
                        replaceKey(outcome, new ChatParam(key, Prefs.getAuth() != null && Prefs.getAuth().getId() != 0));
                        continue;
                    case "#IsEnvironmentalDamageSupported":
                        replaceKey(outcome, new ChatParam(key, BTBP.isEnvironmentalDamageSupported()));
                        continue;

                    case "#LifestyleDataAge":
                        replaceKey(outcome, new ChatParam(key, getLifestyleDataAge()));
                        continue;
                    case "#OutdoorTimeDataAge":
                        replaceKey(outcome, new ChatParam(key, getLifestyleOutdoorTimeDataAge()));
                        continue;
                    case "#StressDataAge":
                        replaceKey(outcome, new ChatParam(key, getLifestyleStressDataAge()));
                        continue;
                    case "#AnalysisDataAge":
                        // getLastAnalysisDataAge never returns null, so intValue is safe here. A
                        // missing analysis yields 1000, not -1 like the other age keys.
                        replaceKey(outcome, new ChatParam(key, getLastAnalysisDataAge().intValue()));
                        continue;
                    case "#SleepDataAge":
                        replaceKey(outcome, new ChatParam(key, getSleepDataAge()));
                        continue;
                    case "#FeedbackDataAge":
                        replaceKey(outcome, new ChatParam(key,getFeedbackDataAge()));
                        continue;
                    case "#GeolocationDataAge":
                        replaceKey(outcome, new ChatParam(key, getGeolocationAge()));
                        continue;

                    case "#AnyScoreImproved":
                        // Gives a boolean based only on whether any improvement object exists, not
                        // on its size.
                        replaceKey(outcome, new ChatParam(key, dataManager.getBestSkinConditionImprovement() != null));
                        continue;
                    case "#SkinIndex":
                        final Integer skinIndex = dataManager.getSkinImpactIndex();
                        // A missing skin index becomes -1 so the expression always receives a
                        // number.
                        final int index = skinIndex != null ? skinIndex : -1;
                        replaceKey(outcome, new ChatParam(key, index));
                        continue;
                    case "#PictureTaken":
                        replaceKey(outcome, new ChatParam(key, Prefs.getPictureTaken()));
                        continue;

                    case "#NeedsToShowRoutineCards":
                        replaceKey(outcome, new ChatParam(key, needsToShowRoutineCardsInChat()));
                }
            }

            // The substituted expression is assigned to a script variable named result and read
            // back. Its value is cast to Boolean, so a non-boolean expression does not produce a
            // normal answer.
            interpreter.eval("result = " + outcome.getExpression());
            Boolean result = (Boolean) interpreter.get("result");

            Log.d("Eval",outcome.getExpression() + " = " + result);

            return result;

        } catch (EvalError evalError) {
            evalError.printStackTrace();
        }

        return false;
    }

    /**
     * Builds a double-quoted literal for the script by escaping backslash, quote, newline,
     * carriage return and tab; every other character is copied as it is. For example, He said "hi"
     * becomes "He said \"hi\"". A null value passes through String.valueOf and becomes the text
     * null inside quotes.
     */
    private static String toStringLiteral(Object value) {
        String text = String.valueOf(value);
        // Capacity is the text length plus the two enclosing quotes. Escapes may grow the buffer
        // beyond this.
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Decides whether yesterday's routine cards still need to appear in chat. Day 0 of the program
     * is skipped because it has no previous day. The method returns false when the task day cannot
     * be found, or when either card id is 0.
     */
    private boolean needsToShowRoutineCardsInChat() {
        boolean needsToShow = false;

        if (dataManager.getUserInfo().getDaysOfProgram() > 0) { //skip today's taskcards (never shown in chat)
            TaskDay taskDay;

            Calendar cal = Calendar.getInstance();
            // Moves one calendar day back from now; this date is used for both the lookup and the
            // fetch.
            cal.add(Calendar.DATE, -1);

            taskDay = dataManager.getTaskDay(cal.getTime());
            if (taskDay == null) { //try to fetch
                // Calls getTaskCards for that date and then queries the task day again. If it is
                // still missing, needsToShow stays false.
                dataManager.getTaskCards(cal.getTime(), false);

                taskDay = dataManager.getTaskDay(cal.getTime());
            }

            if (taskDay != null && taskDay.getEveningTaskCard() != 0 && taskDay.getMorningTaskCard() != 0) {
                // The argument 6 is passed to hasNotifiedToday as it stands.
                boolean notifShowed = dataManager.hasNotifiedToday(6);
                // Cards count as already shown when both are done, or when that notification went
                // out today and at least one card is done. For example, morning done, evening not
                // done and no notification gives true.
                if ((taskDay.isDoneEvening() && taskDay.isDoneMorning()) ||
                        (notifShowed && (taskDay.isDoneEvening() || taskDay.isDoneMorning())) ) { //it was already shown
                    needsToShow = false;
                } else {
                    needsToShow = true;
                }
            }
        }

        return needsToShow;
    }

    /**
     * Finds the newest user-feedback analytics event by ordering on timestamp, newest first, and
     * taking the first row. It returns -1 when there is no event, when the event has no time, or
     * when the query throws.
     */
    int getFeedbackDataAge() {
        try {
            QueryBuilder<AnalyticsLog, ?> ab = DBAdapter.getInstance().getDao(AnalyticsLog.class).queryBuilder();
            ab.where().eq("event", AnalyticsManager.EVENT_USER_FEEDBACK);
            ab.orderBy("timestamp", false);
            AnalyticsLog log = ab.queryForFirst();
            if (log != null) {
                Date dateLog = log.getTime();
                if (dateLog != null) {
                    long milisecondsDiff = new Date().getTime() - dateLog.getTime();
                    // toDays truncates, so 47 hours ago counts as 1 day and anything under 24
                    // hours counts as 0.
                    long days = TimeUnit.MILLISECONDS.toDays(milisecondsDiff);

                    return (int) days;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sleep data can come from two sources. One is the lifestyle variable history, counted only
     * when it has positive sleeping seconds. The other is the newest manual entry with non-null
     * sleeping seconds. Whichever is more recent sets the age.
     */
    int getSleepDataAge() {
        long milis = 0, milisActivity = 0, milisManual = 0;

        try {
            LifestyleHistory variable = DataManager.getInstance(ctx).getLifestyleVariableHistory();
            if (variable != null) {
                if (variable.getSleepingSeconds() > 0) {
                    milisActivity = variable.getActivityDate().getTime();
                }
            }

            QueryBuilder<ManualLifestyleHistory, ?> mb = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
            mb.where().isNotNull("sleepingSeconds");
            mb.orderBy("timestamp", false);
            ManualLifestyleHistory manual = mb.queryForFirst();
            if (manual != null) {
                milisManual = manual.getTimestampDate().getTime();
            }

            // Each source stays 0 when it is absent. The max picks the later timestamp, and 0
            // means neither source exists, which leads to -1.
            milis = Math.max(milisActivity, milisManual);
            if (milis != 0) {
                long milisecondsDiff = new Date().getTime() - milis;
                long days = TimeUnit.MILLISECONDS.toDays(milisecondsDiff);

                return (int) days;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Merges two sources of the last skin analysis date: the locally stored result and the date
     * kept in Prefs. When both exist, the later one wins.
     */
    Integer getLastAnalysisDataAge() {

        String analysisDate = null;

        SkinAnalysisResult localAnalysis = dataManager.getLastSkinAnalysis();
        String fromPreferences = Prefs.getLastSkinAnalysisDate();

        if (localAnalysis != null) {
            if (fromPreferences != null) {
                // The dates are compared as plain strings, so the choice follows text order of the
                // stored format. On a tie the local analysis date is used.
                if(fromPreferences.compareTo(localAnalysis.getAnalysisDate()) > 0) {
                    //preferences date is later
                    analysisDate = fromPreferences;
                } else {
                    analysisDate = localAnalysis.getAnalysisDate();
                }
            } else {
                analysisDate = localAnalysis.getAnalysisDate();
            }
        } else if (fromPreferences != null) {
            analysisDate = fromPreferences;
        }

        if (analysisDate != null) {
            try {
                // Both sources must use DBAdapter's date-time format. Text that fails to parse
                // falls through to the 1000 fallback.
                Date date = DBAdapter.dbDateTimeFormat.parse(analysisDate);
                long millisecondsDiff = new Date().getTime() - date.getTime();
                long days = TimeUnit.MILLISECONDS.toDays(millisecondsDiff);
                return (int) days;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return 1000; // Set 1000 value if couldn't get date above
    }

    /**
     * Age of the latest environment data, or -1 when there is none.
     */
    private int getGeolocationAge() {
        GeoLocation geoLocation = dataManager.getLastEnvironmentData();
        if (geoLocation != null) {
            long diffInMilis = new Date().getTime() - geoLocation.getDate().getTime();
            long days = TimeUnit.MILLISECONDS.toDays(diffInMilis);
            return (int) days;
        }

        return -1;
    }

    /**
     * Returns the stress value of the latest manual lifestyle entry, with 0 standing for both no
     * entry and no stress value. Expressions cannot tell those two cases apart.
     */
    private int getStressCode() {
        ManualLifestyleHistory item = dataManager.getLastManualLifestyleHistory();
        return item != null && item.getStress() != null ?
                item.getStress() : 0;
    }

    /**
     * Uses the newest manual entry that has any of stress, outdoor time or sleeping seconds. The
     * age is therefore never larger than the stress-only or outdoor-only ages below.
     */
    private int getLifestyleDataAge() {
        ManualLifestyleHistory item = null;
        try {
            QueryBuilder<ManualLifestyleHistory, ?> qb = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
            qb.where().isNotNull("stress").or().
                    isNotNull("outdoorTime").or().
                    isNotNull("sleepingSeconds");
            qb.orderBy("timestamp", false);
            item = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (item != null) {
            long diffInMilis = new Date().getTime() - item.getTimestampDate().getTime();
            long days = TimeUnit.MILLISECONDS.toDays(diffInMilis);
            return (int) days;
        }

        return -1;
    }

    /**
     * Same as getLifestyleDataAge but limited to entries with a stress value.
     */
    private int getLifestyleStressDataAge() {
        ManualLifestyleHistory item = null;
        try {
            QueryBuilder<ManualLifestyleHistory, ?> qb = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
            qb.where().isNotNull("stress");
            qb.orderBy("timestamp", false);
            item = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (item != null) {
            long diffInMilis = new Date().getTime() - item.getTimestampDate().getTime();
            long days = TimeUnit.MILLISECONDS.toDays(diffInMilis);
            return (int) days;
        }

        return -1;
    }

    /**
     * Same as getLifestyleDataAge but limited to entries with an outdoor-time value.
     */
    private int getLifestyleOutdoorTimeDataAge() {
        ManualLifestyleHistory item = null;
        try {
            QueryBuilder<ManualLifestyleHistory, ?> qb = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class).queryBuilder();
            qb.where().isNotNull("outdoorTime");
            qb.orderBy("timestamp", false);
            item = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (item != null) {
            long diffInMilis = new Date().getTime() - item.getTimestampDate().getTime();
            long days = TimeUnit.MILLISECONDS.toDays(diffInMilis);
            return (int) days;
        }

        return -1;
    }

    /**
     * Replaces every occurrence of the parameter name in the expression with its value and stores
     * the result back on the same object, which it also returns. A null expression leaves the
     * object untouched, and a null value is replaced by empty text.
     */
    public ChatbotFlowStepPossibleOutcome replaceKey(ChatbotFlowStepPossibleOutcome card, ChatParam param) {
        String expression = card.getExpression();

        if (expression != null) {
            String newValue = param.getValue();
            if (newValue == null) {
                newValue = "";
            }

            // The trailing \b stops a shorter key from matching the start of a longer one: #Sleep
            // is replaced in "#Sleep > 0" but not in "#SleepDataAge". quoteReplacement makes any $
            // or \ in the value literal.
            expression = expression.replaceAll(param.getName()+"\\b", Matcher.quoteReplacement(newValue));
            card.setExpression(expression);
        }

        return card;
    }

    /**
     * Static entry point. A fresh instance is made per call, so concurrent decisions each work on
     * their own list.
     */
    public static void calculate(List<ChatbotFlowStepPossibleOutcome> list, DecisionListener listener) {
        new DecisionManager(list).makeDecision(listener);
    }

    /**
     * Results are delivered on the main thread from onPostExecute.
     */
    public interface DecisionListener {
        void onOutcomeSelected(ChatbotFlowStepPossibleOutcome outcome);
        void onNothingSelected();
    }
}
