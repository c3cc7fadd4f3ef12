/*
 * Groups the reference data lists for skin types, goals, regimes, index variable configs, chatbot
 * flows, static strings, levels and app versions into one object. No field has an initializer, so
 * each stays null until assigned; appVersions has the type AppVersion.isCurrentVersionEnabled
 * accepts.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.raldeto.ponds.skinadvisorlive.data.model.TextData;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIVariableConfig;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinLevel;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;

import java.util.List;

public class InitializeResponse {

    public List<SkinType> skinTypes;
    public List<SkinGoal> skinGoals;
    public List<SkinRegime> skinRegimes;
    public List<SIIVariableConfig> siiVariableConfigs;
    public List<ChatbotFlow> chatbotFlows;
    public List<TextData> staticStrings;
    public List<SkinLevel> levels;
    public List<AppVersion> appVersions;

}
