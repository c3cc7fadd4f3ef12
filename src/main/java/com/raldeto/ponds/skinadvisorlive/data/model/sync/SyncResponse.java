/*
 * Holds what a sync returns: updated index history and locations, a success flag with error text
 * and an exception class, insight cards, content and task cards, and refreshed config lists
 * including app versions.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardTracking;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.EnvironmentInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.LifestyleInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.SIIInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIVariableConfig;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;

import java.util.List;

public class SyncResponse {

    public List<SIIValue> skinImpactIndexHistory;
    public List<GeoLocation> geolocations;
    public Boolean resultOk;
    public String error;
    public Class exceptionClass;
    public InsightCards insightCards;
    public List<ContentCard> contentCards;
    public List<TaskCard> taskCards;
    public List<ContentCardTracking> currentContentCards;
    public List<ChatbotFlow> chatbotFlows;
    public List<SIIVariableConfig> siiVariableConfigs;
    public List<AppVersion> appVersions;
    public List<SkinType> skinTypes;

    /**
     * Starts in a failed state, with resultOk false and error empty, so a response nobody fills
     * reads as unsuccessful. Fields not named here are null by default.
     */
    public SyncResponse() {
        skinImpactIndexHistory = null;
        resultOk = false;
        error = "";
        exceptionClass = null;
    }

    /**
     * Not static, so creating an InsightCards instance needs an enclosing SyncResponse.
     */
    public final class InsightCards {

        public SIIInsightCard skinImpactIndex;
        public LifestyleInsightCard lifestyle;
        public EnvironmentInsightCard environment;

    }
}
