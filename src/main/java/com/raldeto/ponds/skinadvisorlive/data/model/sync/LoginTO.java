/*
 * Bundles one account with its saved history: index values, locations, lifestyle entries, manual
 * inputs, a single skin analysis, favourite content cards and completed task days.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.raldeto.ponds.skinadvisorlive.data.model.SettingsTO;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardFavourite;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;

import java.util.List;

public class LoginTO {

    public UserAccount userAccount;
    public List<SIIValue> skinImpactIndexHistory;
    public List<GeoLocation> geolocations;
    public SettingsTO notificationPreferences;
    public List<LifestyleHistory> lifestyleHistory;
    public List<ManualLifestyleHistory> manualLifestyleInputs;
    /**
     * A single result here, whereas SyncRequest carries skinAnalysis as a list.
     */
    public SkinAnalysisResult skinAnalysis;
    public List<ContentCardFavourite> favoritesContentCards;
    public List<TaskDay> completedTaskCards;

    /**
     * Every field starts null with this constructor, so readers of a LoginTO must handle any part
     * being absent.
     */
    public LoginTO() {
    }

}
