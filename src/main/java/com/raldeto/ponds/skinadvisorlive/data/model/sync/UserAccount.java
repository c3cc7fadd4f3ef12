package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;

import java.util.List;

public class UserAccount {
    private int id;
    private String email;
    private String password;
    private String facebookAccessToken;
    private String name;
    private String lastname;
    private String birthdate;
    private String phone;
    private String avatar;
    private String deviceId;
    private String mscRegistrationDate;
    private String programStartDate;
    private Culture culture;
    private SkinType skinType;
    private SkinRegime skinRegime;
    private SkinGoal skinGoal;
    private SkinAnalysisResult skinAnalysisResult;
    private String encryptKey;
    private List<AppVersion> appVersions;
    private Integer primaryIdSkinGoal;
    private Integer secondaryIdSkinGoal;

    public UserAccount() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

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

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMscRegistrationDate(String mscRegistrationDate) {
        this.mscRegistrationDate = mscRegistrationDate;
    }

    public String getProgramStartDate() {
        return programStartDate;
    }

    public void setProgramStartDate(String programStartDate) {
        this.programStartDate = programStartDate;
    }

    public Culture getCulture() {
        return culture;
    }

    public void setCulture(Culture culture) {
        this.culture = culture;
    }

    public SkinType getSkinType() {
        return skinType;
    }

    public void setSkinType(SkinType skinType) {
        this.skinType = skinType;
    }

    public SkinRegime getSkinRegime() {
        return skinRegime;
    }

    public void setSkinRegime(SkinRegime skinRegime) {
        this.skinRegime = skinRegime;
    }

    public SkinGoal getSkinGoal() {
        return skinGoal;
    }

    public void setSkinGoal(SkinGoal skinGoal) {
        this.skinGoal = skinGoal;
    }

    public SkinAnalysisResult getSkinAnalysisResult() {
        return skinAnalysisResult;
    }

    public void setSkinAnalysisResult(SkinAnalysisResult skinAnalysisResult) {
        this.skinAnalysisResult = skinAnalysisResult;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public List<AppVersion> getAppVersions() {
        return appVersions;
    }

    public Integer getPrimaryIdSkinGoal() {
        return primaryIdSkinGoal;
    }

    public Integer getSecondaryIdSkinGoal() {
        return secondaryIdSkinGoal;
    }
}
