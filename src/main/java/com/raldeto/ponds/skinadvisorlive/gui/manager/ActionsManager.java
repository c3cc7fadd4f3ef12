/*
 * Holds the fixed tables and helpers the chatbot flow uses to classify step types and to build
 * answer choices and summary texts. getPossibleAnswers switches on a step's type and fills answers
 * from DataManager data or from localized string resources, then stamps each answer with the
 * step's id and next step. getSkinGoals builds goal choices in a fixed order and can leave one
 * code out. The product-text methods join names into one sentence through convertToSingleString.
 * getSleepingValueFromResponse turns sleeping-time answers back into hour counts, so it depends on
 * the same string resources that getPossibleAnswers uses.
 */
package com.raldeto.ponds.skinadvisorlive.gui.manager;

import android.content.Context;
import android.content.res.Resources;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides possible answers and helper texts for the chatbot flow steps.
 */
public class ActionsManager {

    /**
     * Public key names; no method in this class reads them.
     */
    public static final String TEXT_NAME = "Name";
    public static final String TEXT_SKIN_INDEX = "SkinIndex";
    public static final String TEXT_SKIN_INDEX_RANGE = "SkinIndexRange";

    public static final String TEXT_SKIN_PROGRAM = "SkinProgram";

    public static final String TEXT_CONTENT_COMPLETION = "ContentCompletion";
    public static final String TEXT_TASK_COMPLETION = "TaskCompletion";

    public static final String TEXT_ACTIVITY_MINUTES = "Activity";
    public static final String TEXT_ACTIVITY_INSIGHT = "ActivityInsight";

    public static final String TEXT_LAST_ENVIRONMENT_TIME = "LastEnvironmentTime";
    public static final String TEXT_PRODUCT_CHOICE = "SkinCareProductsChoice";
    public static final String TEXT_OUTDOOR_HOURS = "OutdoorHours";
    public static final String TEXT_SLEEP_INSIGHT = "SleepInsight";
    public static final String TEXT_SKIN_TYPE = "SkinType";
    public static final String TEXT_STRESS = "Stress";
    public static final String TEXT_TIME_OF_DAY = "TimeOfDay";
    public static final String TEXT_SLEEPING_HOURS = "SleepHours";
    public static final String TEXT_SKIN_PROGRAM_LEVEL = "SkinProgramLevel";

    public static final String TEXT_REQUIRED_PRODUCTS = "RequiredProducts";
    public static final String TEXT_MAX_SEVERITY_CONDITION = "HighestSeveritySkinCondition";

    public static final String TEXT_SCORE_IMPROVEMENT = "HighlightScoreImprovement";
    public static final String TEXT_DAYS_OF_PROGRAM = "DaysOfProgram";
    public static final String TEXT_PROGRAM_START_DATE = "ProgramStartDate";
    public static final String TEXT_PROGRAM_REMAINING_DAYS = "ProgramRemainingDays";

    /** Steps which have to be ignored */
    public static List<String> getIgnoreTextTypes() {
        // Arrays.asList gives a new fixed-size list on each call, so callers can read it but
        // adding or removing throws UnsupportedOperationException.
        return Arrays.asList("QueueFlowFirst", "QueueFlowLast", "FinishProgramChange", "ResetProgramChange");
    }

    /** Steps which have possible answers for their questions */
    public static List<String> getCustomResponseTypes() {
        // Anonymous ArrayList subclass filled in an instance initializer, so each call returns a
        // new mutable list. GetSleepingTime gets answers in getPossibleAnswers but is not among
        // these entries.
        return new ArrayList<String>() {
            {
                add("GetSkinType");
                add("GetSkinCareProductsChoice");
                add("GetSkinProgram");
                add("GetOutdoorTime");
                add("GetExperiencedStress");
                add("GetWaterConsumption");
                add("GetNewSkinGoal");
                add("GetProgramChangeReason");
            }
        };
    }

    /** Get possible answers for a given step */
    public static List<ChatbotFlowStepPossibleAnswer> getPossibleAnswers(ChatbotFlowStep step) {
        List<ChatbotFlowStepPossibleAnswer> list = new ArrayList<>();
        MSAApplication ctx = MSAApplication.getInstance();
        // Switching on a String throws NullPointerException when the type is null; a type with no
        // case leaves the list empty.
        switch (step.getType()) {
            case "GetSkinType":
                // One answer per skin type, labelled by name, in the order DataManager returns
                // them.
                List<SkinType> skinTypes = DataManager.getInstance(ctx).getSkinTypes();
                for (SkinType skinType : skinTypes) {
                    list.add(new ChatbotFlowStepPossibleAnswer(skinType.getName()));
                }
                break;
            case "GetSkinCareProductsChoice":
                List<SkinRegime> skinRegimes = DataManager.getInstance(MSAApplication.getInstance()).getSkinRegimes();
                for (SkinRegime skinRegime : skinRegimes) {
                    list.add(new ChatbotFlowStepPossibleAnswer(skinRegime.getName()));
                }
                break;
            case "GetSkinProgram":
                // Passing null as except keeps every available goal.
                list.addAll(getSkinGoals(ctx, null));
                break;
            case "GetOutdoorTime":
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.outdoortime1)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.outdoortime2)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.outdoortime3)));
                break;
            case "GetExperiencedStress":
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.stress1)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.stress2)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.stress3)));
                break;
            case "GetWaterConsumption":
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.watercons1)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.watercons2)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.watercons3)));
                break;
            case "GetProgramChangeReason":
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.progchangereason1)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.progchangereason2)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.progchangereason3)));
                break;
            case "GetNewSkinGoal":
                //Get the old skin goal
                String oldCode = DataManager.getInstance(ctx).getSkinProgramCode();
                // The current program code is excluded so only a different goal can be picked; for
                // example, the code "acne" drops the acne entry.
                list.addAll(getSkinGoals(ctx, oldCode));
                break;
            case "GetSleepingTime":
                // Eleven answers from most to least sleep; getSleepingValueFromResponse maps them
                // back to 11, then 10 down to 2, then 1.
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.more_than_x_hours, 10)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 10)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 9)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 8)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 7)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 6)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 5)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 4)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 3)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.x_hours, 2)));
                list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.one_hour)));
                break;
        }

        //For each add step
        for (ChatbotFlowStepPossibleAnswer answer : list) {
            // All answers of a step lead to the same next step, and the step id ties each answer
            // back to its question.
            answer.setNextStep(step.getNextStep());
            answer.setStepId(step.getId());
        }

        return list;
    }

    /**
     * Returns goal answers in a fixed order: the ideal program under the optimal_skin label, then
     * acne, wrinkles, spots and uneven_skin_tone, each with its own color. A goal is skipped when
     * DataManager returns null for it or its code equals except. Example: except "wrinkles" with
     * all five present yields optimal, acne, spots and uneven skin tone.
     */
    public static List<ChatbotFlowStepPossibleAnswer> getSkinGoals(Context ctx, String except) {
        List<ChatbotFlowStepPossibleAnswer> list = new ArrayList<>();

        Resources res = ctx.getResources();
        DataManager dataManager = DataManager.getInstance(ctx);
        SkinGoal skinProgramIdeal = dataManager.getIdealSkinProgram();

        // The ideal program is compared by its own code, the other four by their fixed code
        // strings.
        if (skinProgramIdeal != null && (except == null || !except.equals(skinProgramIdeal.getCode())))
            list.add(new ChatbotFlowStepPossibleAnswer(StringsManager.getAsString(R.string.optimal_skin), res.getColor(R.color.dark_jungle_green)));

        if (except == null || !except.equals("acne")) {
            SkinGoal skinProgram = dataManager.getSkinProgram("acne");
            if (skinProgram != null)
                list.add(new ChatbotFlowStepPossibleAnswer(skinProgram.getName(), res.getColor(R.color.acne_dark_cyan)));
        }

        if (except == null || !except.equals("wrinkles")) {
            SkinGoal skinProgram = dataManager.getSkinProgram("wrinkles");
            if (skinProgram != null)
                list.add(new ChatbotFlowStepPossibleAnswer(skinProgram.getName(), res.getColor(R.color.wrinkles_harvard_crimson)));
        }

        if (except == null || !except.equals("spots")) {
            SkinGoal skinProgram = dataManager.getSkinProgram("spots");
            if (skinProgram != null)
                list.add(new ChatbotFlowStepPossibleAnswer(skinProgram.getName(), res.getColor(R.color.spots_violet_red)));
        }

        if (except == null || !except.equals("uneven_skin_tone")) {
            SkinGoal skinProgram = dataManager.getSkinProgram("uneven_skin_tone");
            if (skinProgram != null)
                list.add(new ChatbotFlowStepPossibleAnswer(skinProgram.getName(), res.getColor(R.color.skintone_medium_red_violet)));
        }

        return list;

    }

    /**
     * Return an action text summing up a regime required products
     *
     * @param products Product list
     * @return formatted text of products
     */
    public static String getRequiredProductsText(String[] products) {
        // Keeps the array's order; Arrays.asList throws NullPointerException for a null array.
        return convertToSingleString(Arrays.asList(products));
    }

    /**
     * Return an action text summing up a regime required products
     *
     * @param regimesId List of current products
     * @return formatted text of all needed products
     */
    public static String getTextProducts(List<Integer> regimesId) {
        // Names come out in DataManager's regime order, not in regimesId order; ids with no
        // matching regime are ignored, and a repeated id still adds its name once.
        List<SkinRegime> skinRegimes = DataManager.getInstance(MSAApplication.getInstance()).getSkinRegimes();
        List<String> prodsNames = new ArrayList<>();
        for (SkinRegime skinRegime : skinRegimes) {
            if (regimesId.contains(skinRegime.getId())) {
                prodsNames.add(skinRegime.getName());
            }
        }
        return convertToSingleString(prodsNames);
    }

    /**
     * Concatenate many strings using comma and 'and'
     *
     * @param stringList list
     * @return formatted String
     */
    private static String convertToSingleString(List<String> stringList) {
        // Trace for [A, B, C]: i=0 appends A, i=1 is not last so ", B" is added, i=2 is last so "
        // and C" is added, giving "A, B and C" with the localized and. [A, B] gives "A and B", [A]
        // gives "A", and an empty list gives an empty string.
        String s = "";
        for (int i = 0; i < stringList.size(); i++) {
            if (i != 0 && i == stringList.size() - 1) {
                s += " " + StringsManager.getAsString(R.string.and) + " ";
            } else if (i > 0 && i != stringList.size() - 1) {
                s += ", ";
            }

            s += stringList.get(i);
        }
        return s;
    }

    /**
     * Exact, case-sensitive match; a null actionId throws NullPointerException.
     */
    public static boolean isStepAQueueAction(String actionId) {
        return actionId.equals("QueueFlowFirst") || actionId.equals("QueueFlowLast");
    }

    /** Hours of sleep for a sleeping time answer; 7 when the answer is unknown */
    public static int getSleepingValueFromResponse(String response) {
        MSAApplication.getInstance();
        // Compares against the formatted resource strings, so the response must use the same
        // wording that getPossibleAnswers produced; for example, the x_hours text for 8 returns 8.
        for (int hours = 2; hours <= 10; hours++) {
            if (response.equals(StringsManager.getAsString(R.string.x_hours, hours))) {
                return hours;
            }
        }
        // The more_than_x_hours text for 10 maps to 11, keeping it distinct from the plain 10
        // hours answer.
        if (response.equals(StringsManager.getAsString(R.string.more_than_x_hours, 10))) {
            return 11;
        } else if (response.equals(StringsManager.getAsString(R.string.one_hour))) {
            return 1;
        }
        return 7;
    }

    public static boolean isFlowMultipleInstance(String type) {
        // Builds a new list per call; matching is exact, so "EndLoop" matches but "endloop" does
        // not.
        return Arrays.asList("Motivational Flows", "EndLoop").contains(type);
    }

    public static List<String> getSkippableSteps() {
        // Fixed-size list: contains works, while add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList("BlueMirror", "OpenTaskCards", "OpenContentCards", "OpenInsightCards", "OpenSettings", "OpenSkinIndex");
    }

    //Send feedback skin goal reason
    public static class ProgramChangeReason {
        /**
         * English literals; getPossibleAnswers offers the progchangereason1 to progchangereason3
         * resources instead and does not use these constants.
         */
        public static final String REASON1 = "It's too basic for my needs.";
        public static final String REASON2 = "There are too many steps, I can't keep up.";
        public static final String REASON3 = "I don't see any improvements to my skin.";
    }

}
