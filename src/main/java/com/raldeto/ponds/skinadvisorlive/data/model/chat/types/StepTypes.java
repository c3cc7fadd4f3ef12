/*
 * Defines step type names as string constants, split by blank lines into four blocks. The
 * constants carry no behaviour themselves. Code that compares a step's type against them needs the
 * exact text, case included.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat.types;

public class StepTypes {

    /**
     * Values mix styles: TEXT, DECISION and LOGIN are upper case while the rest are camel case. A
     * String.equals check against 'Text' does not match T_TEXT.
     */
    public static final String T_TEXT = "TEXT";
    public static final String T_SHOW_LAST_ENVIRONMENT_DATA = "ShowLastEnvironment";
    public static final String T_SHOW_IMAGE = "Image";
    /**
     * ContentCard also declares a T_VIDEO, but with the value 'Video'. The two are separate
     * constants and must not be swapped.
     */
    public static final String T_VIDEO = "StreamVideo";

    public static final String T_DECISION = "DECISION";

    /**
     * These two values differ only in their last word, First versus Last, so a slip between them
     * still compiles and silently matches the other type.
     */
    public static final String T_QUEUE_FLOW_FIRST = "QueueFlowFirst";
    public static final String T_QUEUE_FLOW_LAST = "QueueFlowLast";

    public static final String T_QUESTION = "Question";
    public static final String T_AUTO_USER_RESPONSE = "AutoUserResponse";
    public static final String T_RANDOM_STEP = "RandomStep";
    public static final String T_GET_STRESS = "GetExperiencedStress";
    public static final String T_GET_NAME = "GetName";
    /**
     * Several constant names differ from their values: T_SELFIE_TIME is 'GetSelfie',
     * T_GET_TREATMENT is 'GetSkinProgram' and T_GET_NEW_TREATMENT is 'GetNewSkinGoal'. The value,
     * not the name, is what a comparison sees.
     */
    public static final String T_SELFIE_TIME = "GetSelfie";
    public static final String T_SKIN_IMPROVEMENT = "SkinAnalysisImprovement";
    public static final String T_GET_TREATMENT = "GetSkinProgram";
    public static final String T_OPTIMAL_SKIN = "OptimalSkin";
    public static final String T_DECREASE_LEVEL = "DecreaseProgramLevel";
    public static final String T_INCREASE_LEVEL = "IncreaseProgramLevel";
    public static final String T_DECREASE_CONTENT_CARDS = "DecreaseContentCards";
    public static final String T_INCREASE_CONTENT_CARDS = "IncreaseContentCards";
    public static final String T_GET_SLEEPING_TIME = "GetSleepingTime";
    public static final String T_GET_WATER_CONSUMPTION = "GetWaterConsumption";
    public static final String T_CLEAR_CHAT = "ClearChat";
    public static final String T_OPEN_BLUE_MIRROR = "BlueMirror";
    public static final String T_GET_CONTENT_UNDERSTANDING = "GetContentUnderstanding";
    public static final String T_GET_CONTENT_USEFULNESS = "GetContentUsefulness";
    public static final String T_GET_TASK_USEFULNESS = "GetTaskCardUsefulness";
    /**
     * The value uses plural 'Tasks' and 'Steps' although the constant name is singular.
     */
    public static final String T_GET_TASK_STEP_OPINION = "GetTasksStepsOpinion";
    public static final String T_FEEDBACK = "Feedback";
    public static final String T_HIGHLIGHT_NEW_PROGRAM = "ShowHighlightNewProgram";
    public static final String T_GET_NEW_TREATMENT = "GetNewSkinGoal";
    public static final String T_OPEN_CONTENTCARDS = "OpenContentCards";
    public static final String T_OPEN_INSIGHTCARDS = "OpenInsightCards";
    public static final String T_TURN_ON_TASK_NOTIFS = "TurnOnTaskCardsNotifs";
    public static final String T_OPEN_SETTINGS = "OpenSettings";
    /**
     * T_OPEN_SII holds 'OpenSkinIndex' while T_HIGHLIGHT_SII holds 'ShowHighlightSIIIcon', so the
     * same short name appears with different spellings in the values.
     */
    public static final String T_OPEN_SII = "OpenSkinIndex";
    public static final String T_OPEN_TASKCARDS = "OpenTaskCards";
    public static final String T_HIGHLIGHT_SETTINGS = "ShowHighlightSettingsIcon";
    public static final String T_HIGHLIGHT_BTBP = "ShowHighlightBTBPPictureIcon";
    public static final String T_HIGHLIGHT_SII = "ShowHighlightSIIIcon";
    public static final String T_RESET_PROGRAM_CHANGE = "ResetProgramChange";
    public static final String T_GET_PROG_CHANGE_REASON = "GetProgramChangeReason";
    public static final String T_FINISH_PROGRAM_CHANGE = "FinishProgramChange";
    public static final String T_GET_SKIN_TYPE = "GetSkinType";
    public static final String T_GET_SKIN_PRODUCT = "GetSkinCareProductsChoice";
    public static final String T_ROUTINE_CARDS = "RoutineCardsCompletion";
    public static final String T_DISCOVER_CARDS_RECENT = "DiscoverCardsRecent";
    public static final String T_DISCOVER_CARDS_FAV = "DiscoverCardsFavs";
    public static final String T_DISCOVER_CARDS_NOT_SEEN = "DiscoverCardsNotSeen";
    public static final String T_GET_OUTDOOR_TIME = "GetOutdoorTime";
    public static final String T_FACEBOOK_APP_INVITE = "FacebookAppInvite";
    public static final String T_LOGIN = "LOGIN";
    public static final String T_REGISTER = "Register";
    public static final String T_SKIN_RESULTS = "ShowSkinAnalysisResult";

}
