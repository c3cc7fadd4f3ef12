/*
 * Holds the signed-in user's profile, skin program state, survey answers and skin analysis status.
 * It also derives display text from that state. The day count compares midnights, and level names
 * and descriptions can prefer a temporary level over the saved one. getUserAccount turns the
 * profile into a UserAccount for sync, pulling the email and id from Prefs.getAuth() and skin data
 * from DataManager. The localized lookups go through StringsManager, so the application must be
 * running.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UserInfo {
    private String name;
    private String lastname;
    private String birthDate;
    private String phone;
    private int skinTypeId;
    private List<Integer> skinRegimesIds;
    private String skinProgram;
    /**
     * Level 0 means no level; the name and description lookups then fall back to level 1 text.
     */
    private int programLevel = 0;
    private String programChangeReason;
    /**
     * Starts at 10 until set.
     */
    private int contentCardsFrequency = 10;
    private String contentCardsUnderstanding;
    private String contentCardsUsefulness;
    private String tasksUsefulness;
    private String taskStepOpinion;
    /**
     * Zero means no program has started; getDaysOfProgram then returns 0.
     */
    private long programStartTime = 0;
    private int analysisImageId = 0;
    private String analysisImageIdStr;
    private int analysisErrorCode = 0;
    private boolean analysisInProgress = false;
    private String highestSeveritySkinCondition;
    /**
     * Boxed so that null can mean no goal chosen, as distinct from id 0.
     */
    private Integer idPrimarySkinGoal = null;
    private Integer idSecondarySkinGoal = null;
    private Map<String, Double> skinConcerns;
    private String avatar;
    /**
     * Temporary level and program code are separate from the saved ones; level 0 here means no
     * temporary level.
     */
    private int programLevelTemporary = 0;
    private String skinProgramTemporary = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getSkinTypeId() {
        return skinTypeId;
    }

    public void setSkinTypeId(int skinTypeId) {
        this.skinTypeId = skinTypeId;
    }

    public List<Integer> getSkinRegimesIds() {
        return skinRegimesIds;
    }

    public void setSkinRegimeId(List<Integer> skinRegimesIds) {
        this.skinRegimesIds = skinRegimesIds;
    }

    public String getSkinProgramCode() {
        return skinProgram;
    }

    public void setSkinProgram(String skinProgram) {
        this.skinProgram = skinProgram;
    }

    public int getProgramLevel() {
        return programLevel;
    }

    public void setProgramLevel(int programLevel) {
        this.programLevel = programLevel;
    }

    public long getProgramStartTime() {
        return programStartTime;
    }

    public void setProgramStartTime(long programStartTime) {
        this.programStartTime = programStartTime;
    }

    /**
     * whole days since the program start date, 0 if no start time is set
     */
    public int getDaysOfProgram() {
        if (programStartTime == 0) {
            return 0;
        } else {
            // Both instants are moved to midnight first, so the result counts calendar days: a
            // start at 23:00 yesterday read at 01:00 today gives 1, not 0.
            long start = Utils.getDateMidnight(new Date()).getTime();
            long end = Utils.getDateMidnight(new Date(programStartTime)).getTime();
            long diffMilis = start - end;
            // toDays truncates, and a start time in the future gives a negative count.
            return (int) TimeUnit.MILLISECONDS.toDays(diffMilis);
        }
    }

    public String getProgramChangeReason() {
        return programChangeReason;
    }

    /**
     * Compares the localized answer with each option string and stores a fixed English reason; an
     * answer that matches none leaves the previous reason unchanged.
     */
    public void setProgramChangeReasonFromResponse(String chosenResponse) {
        MSAApplication.getInstance();

        if (StringsManager.getAsString(R.string.progchangereason1).equals(chosenResponse))
            programChangeReason = "It's too basic for my needs.";
        else if (StringsManager.getAsString(R.string.progchangereason2).equals(chosenResponse))
            programChangeReason = "There are too many steps, I can't keep up.";
        else if (StringsManager.getAsString(R.string.progchangereason3).equals(chosenResponse))
            programChangeReason = "I don't see any improvements to my skin.";
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * With temp true the temporary level is used unless it is 0; otherwise the saved level
     * applies. For example, temp true, temporary 0 and saved 3 gives levelname3, and any level
     * outside 1 to 4 gives levelname1.
     */
    public String getProgramLevelName(boolean temp) {
        MSAApplication.getInstance();
        String levelName = "";

        int levelInt = 0;
        if (temp) levelInt = getProgramLevelTemporary();
        if (levelInt == 0) levelInt = getProgramLevel();

        switch (levelInt) {
            case 1:
                levelName = StringsManager.getAsString(R.string.levelname1);
                break;
            case 2:
                levelName = StringsManager.getAsString(R.string.levelname2);
                break;
            case 3:
                levelName = StringsManager.getAsString(R.string.levelname3);
                break;
            case 4:
                levelName = StringsManager.getAsString(R.string.levelname4);
                break;
            default:
                levelName = StringsManager.getAsString(R.string.levelname1);
                break;
        }

        return levelName;
    }

    /**
     * Picks the level the same way as getProgramLevelName and maps it to the matching description
     * string, with level 1 text as the default.
     */
    public String getProgramLevelDescription(boolean temp) {
        MSAApplication.getInstance();
        String levelName = "";

        int levelInt = 0;
        if (temp) levelInt = getProgramLevelTemporary();
        if (levelInt == 0) levelInt = getProgramLevel();

        switch (levelInt) {
            case 1:
                levelName = StringsManager.getAsString(R.string.level1_descrip);
                break;
            case 2:
                levelName = StringsManager.getAsString(R.string.level2_descrip);
                break;
            case 3:
                levelName = StringsManager.getAsString(R.string.level3_descrip);
                break;
            case 4:
                levelName = StringsManager.getAsString(R.string.level4_descrip);
                break;
            default:
                levelName = StringsManager.getAsString(R.string.level1_descrip);
                break;
        }

        return levelName;
    }

    /**
     * Zero days shows the less-than-one-day string; otherwise d is passed as both the plural
     * quantity and the format argument, so 5 selects the quantity-5 form of q_days with 5 filled
     * in.
     */
    public String getDisplayTimeOfProgram() {
        int d = getDaysOfProgram();
        if (d == 0)
            return StringsManager.getAsString(R.string.less_than_one_day);
        else
            return StringsManager.getInstance().getPlural(R.string.q_days, d, d);
    }

    public String getAnalysisImageIdStr() {
        return analysisImageIdStr;
    }

    /**
     * This String overload fills analysisImageIdStr, which is a separate field from the int
     * analysisImageId set by the other overload.
     */
    public void setAnalysisImageId(String analysisImageIdStr) {
        this.analysisImageIdStr = analysisImageIdStr;
    }

    public int getAnalysisImageId() {
        return analysisImageId;
    }

    @Deprecated
    public void setAnalysisImageId(int analysisImageId) {
        this.analysisImageId = analysisImageId;
    }

    public int getAnalysisErrorCode() {
        return analysisErrorCode;
    }

    public void setAnalysisErrorCode(int analysisErrorCode) {
        this.analysisErrorCode = analysisErrorCode;
    }

    public void setHighestSeveritySkinCondition(String theCondition) {
        this.highestSeveritySkinCondition = theCondition;
    }

    public String getHighestSeveritySkinCondition() {
        return highestSeveritySkinCondition;
    }

    public String getTasksUsefulness() {
        return tasksUsefulness;
    }

    public void setTasksUsefulness(String tasksUsefulness) {
        this.tasksUsefulness = tasksUsefulness;
    }

    public String getTaskStepOpinion() {
        return taskStepOpinion;
    }

    public void setTaskStepOpinion(String taskStepOpinion) {
        this.taskStepOpinion = taskStepOpinion;
    }

    public String getContentCardsUsefulness() {
        return contentCardsUsefulness;
    }

    public void setContentCardsUsefulness(String contentCardsUsefulness) {
        this.contentCardsUsefulness = contentCardsUsefulness;
    }

    public String getContentCardsUnderstanding() {
        return contentCardsUnderstanding;
    }

    public void setContentCardsUnderstanding(String contentCardsUnderstanding) {
        this.contentCardsUnderstanding = contentCardsUnderstanding;
    }

    public int getContentCardsFrequency() {
        return contentCardsFrequency;
    }

    public void setContentCardsFrequency(int contentCardsFrequency) {
        this.contentCardsFrequency = contentCardsFrequency;
    }

    public Map<String, Double> getSkinConcerns() {
        return skinConcerns;
    }

    public void setSkinConcerns(Map<String, Double> skinConcerns) {
        this.skinConcerns = skinConcerns;
    }

    public void setAnalysisInProgress(boolean inProgress) {
        this.analysisInProgress = inProgress;
    }

    public boolean isAnalysisInProgress() {
        return analysisInProgress;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Builds a fresh UserAccount on every call. Name, phone, birth date and avatar come from this
     * object, the email and id from Prefs.getAuth() (a null result would throw here), and the skin
     * type, regime and program from DataManager.
     */
    public UserAccount getUserAccount() {
        DataManager dataManager = DataManager.getInstance(MSAApplication.getInstance());
        UserAccount userAccount = new UserAccount();
        userAccount.setBirthdate(birthDate);
        userAccount.setPhone(phone);
        userAccount.setName(name);
        userAccount.setLastname(lastname);
        User user = Prefs.getAuth();
        userAccount.setEmail(user.getEmail());
        userAccount.setId(user.getId());
        // The registration date is always set to the current time at the moment of this call.
        userAccount.setMscRegistrationDate(DBAdapter.dbDateTimeFormat.format(new Date()));
        userAccount.setSkinType(dataManager.getSkinType());
        userAccount.setSkinRegime(dataManager.getHighestSelectedSkinRegime());
        userAccount.setSkinGoal(dataManager.getSkinProgram());
        userAccount.setAvatar(avatar);
        userAccount.setDeviceId(Utils.getUUID());
        userAccount.setCulture(Prefs.getCulture());
        // A programStartTime of 0 is formatted as the epoch date, not left empty.
        userAccount.setProgramStartDate(DBAdapter.dbDateTimeFormat.format(new Date(programStartTime)));
        return userAccount;
    }

    public int getProgramLevelTemporary() {
        return this.programLevelTemporary;
    }

    public String getSkinProgramCodeTemporary() {
        return this.skinProgramTemporary;
    }

    public void setProgramLevelTemporary(int level) {
        this.programLevelTemporary = level;
    }

    public void setSkinProgramCodeTemporary(String programCode) {
        this.skinProgramTemporary = programCode;
    }

    public Integer getIdPrimarySkinGoal() {
        return idPrimarySkinGoal;
    }

    public void setIdPrimarySkinGoal(Integer idPrimarySkinGoal) {
        this.idPrimarySkinGoal = idPrimarySkinGoal;
    }

    public Integer getIdSecondarySkinGoal() {
        return idSecondarySkinGoal;
    }

    public void setIdSecondarySkinGoal(Integer idSecondarySkinGoal) {
        this.idSecondarySkinGoal = idSecondarySkinGoal;
    }
}
