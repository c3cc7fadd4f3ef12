/*
 * Lists expression variable names as string constants. Every value starts with '#'. Code that
 * compares against them with equals must use the full string, prefix included, because string
 * equality is exact and case-sensitive.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat.types;

public class ExpressionVariableTypes {

    /**
     * Keep the '#' prefix on any new entry so it has the same form as every other value in the
     * class.
     */
    public static final String IS_USER_LOGGED_IN = "#IsUserLoggedIn";
    public static final String IS_ENVIRONMENTAL_DAMAGE_SUPPORTED = "#IsEnvironmentalDamageSupported";
    public static final String PICTURE_TAKEN = "#PictureTaken";
    public static final String FEEDBACK_DATA_AGE = "#FeedbackDataAge";
    public static final String LEVEL = "#Level";
    public static final String STRESS = "#Stress";
    public static final String STRESS_DATA_AGE = "#StressDataAge";
    public static final String LIFESTYLE_DATA_AGE = "#LifestyleDataAge";
    public static final String STRESS_CODE = "#StressCode";
    public static final String SLEEP_DATA_AGE = "#SleepDataAge";
    /**
     * Constant names do not always match their values. This one lacks 'Data', and
     * SKIN_INDEX_VALUE, SHOW_ROUTINE_CARDS and ACTIVITY_MINUTES also differ, so search by value
     * when tracing a variable.
     */
    public static final String GEOLOCATION_AGE = "#GeolocationDataAge";
    public static final String SKIN_INDEX_VALUE = "#SkinIndex";
    public static final String ANY_SCORE_IMPROVED = "#AnyScoreImproved";
    public static final String ANALYSIS_DATA_AGE = "#AnalysisDataAge";
    public static final String SHOW_ROUTINE_CARDS = "#NeedsToShowRoutineCards";
    public static final String PROGRAM_CHANGE_REASON = "#ProgramChangeReason";
    public static final String PROGRAM_TRACK_AGE = "#ProgramTrackAge";
    public static final String TASK_COMPLETION = "#TaskCompletion";
    public static final String CONTENT_COMPLETION = "#ContentCompletion";
    public static final String OUTDOORTIME_DATA_AGE = "#OutdoorTimeDataAge";
    public static final String SLEEP = "#Sleep";
    public static final String ACTIVITY_MINUTES = "#Activity";
    public static final String QUEUE_SIZE = "#QueueSize";
    public static final String APP_VERSION = "#AppVersion";
    public static final String FLOWS_VERSION = "#FlowsVersion";
    public static final String DAYS_OF_PROGRAM = "#DaysOfProgram";
}
