/*
 * ORMLite-mapped configuration for one variable segment. It holds the variable and segment names,
 * a reference value, five factors (acne, dark circles, spots, wrinkles, uneven tone) and an
 * enabled flag, all boxed and null until set. The nested Variable and VariableSegment enums list
 * the known names. The class itself keeps those names as plain strings and does not convert
 * between them.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sii;

import com.j256.ormlite.field.DatabaseField;

public class SIIVariableConfig {
    /**
     * The primary key is supplied by the caller rather than generated, so it must be set before
     * saving. Two configs with the same id refer to the same row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String variableName = null;
    @DatabaseField
    private String variableSegmentName = null;
    @DatabaseField
    private Double referenceValue = null;
    @DatabaseField
    private Double acneFactor = null;
    @DatabaseField
    private Double darkCirclesFactor = null;
    @DatabaseField
    private Double spotsFactor = null;
    @DatabaseField
    private Double wrinklesFactor = null;
    @DatabaseField
    private Double unevenToneFactor = null;
    @DatabaseField
    private Boolean enabled = null;


    /**
     * Twelve variables. Temperature, Humidity, TimeImpact and the two routine entries share their
     * names with a single matching constant in VariableSegment.
     */
    public enum Variable {
        Temperature,
        Humidity,
        UV,
        Pollution,
        SunExposure,
        Sleep,
        WaterConsumption,
        Stress,
        Activity,
        TimeImpact,
        MorningRoutineCompleted,
        EveningRoutineCompleted
    }

    /**
     * Splits variables into ranges named after their bounds: UV has five, Pollution six, and
     * SunExposure, Sleep, WaterConsumption, Stress and Activity three each, for 31 constants in
     * all. Converting a stored name with valueOf throws IllegalArgumentException for any string
     * that is not exactly one of these constants.
     */
    public enum VariableSegment {
        Temperature,
        Humidity,
        UVLessThan2,
        UV3to5,
        UV6to7,
        UV8to10,
        UVMoreThan11,
        Pollution0to50,
        Pollution51to100,
        Pollution101to150,
        Pollution151to200,
        Pollution200to300,
        Pollution300to500,
        SunExposureLessThan1h,
        SunExposure1to2h,
        SunExposureMoreThan2h,
        SleepLessThan5,
        Sleep5to7,
        SleepMoreThan7,
        WaterConsumption0to3,
        WaterConsumption4to7,
        WaterConsumptionMoreThan8,
        StressLow,
        StressMod,
        StressHigh,
        ActivityLessThan30mins,
        Activity30To60mins,
        ActivityMoreThan60mins,
        TimeImpact,
        MorningRoutineCompleted,
        EveningRoutineCompleted
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getVariableSegmentName() {
        return variableSegmentName;
    }

    public void setVariableSegmentName(String variableSegmentName) {
        this.variableSegmentName = variableSegmentName;
    }

    public Double getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(Double referenceValue) {
        this.referenceValue = referenceValue;
    }

    public Double getAcneFactor() {
        return acneFactor;
    }

    public void setAcneFactor(Double acneFactor) {
        this.acneFactor = acneFactor;
    }

    public Double getDarkCirclesFactor() {
        return darkCirclesFactor;
    }

    public void setDarkCirclesFactor(Double darkCirclesFactor) {
        this.darkCirclesFactor = darkCirclesFactor;
    }

    public Double getSpotsFactor() {
        return spotsFactor;
    }

    public void setSpotsFactor(Double spotsFactor) {
        this.spotsFactor = spotsFactor;
    }

    public Double getUnevenToneFactor() {
        return unevenToneFactor;
    }

    public void setUnevenToneFactor(Double unevenToneFactor) {
        this.unevenToneFactor = unevenToneFactor;
    }

    public Double getWrinklesFactor() {
        return wrinklesFactor;
    }

    public void setWrinklesFactor(Double wrinklesFactor) {
        this.wrinklesFactor = wrinklesFactor;
    }
}
