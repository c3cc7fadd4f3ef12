/*
 * Defines string keys that name the onboarding sections, one constant per section, shared wherever
 * those sections are referenced.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

public class OnboardingSections {
    public static final String SKIN_ANALYSIS_RESULT = "OnboardingSkinAnalysisResult";
    public static final String SII = "OnboardingSII";
    public static final String CARDS_INSIGHT = "OnboardingInsightCards";
    public static final String CARDS_TASKS = "OnboardingTaskCards";
    public static final String CARDS_CONTENT = "OnboardingContentCards";
}
