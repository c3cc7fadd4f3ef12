/*
 * Computes a skin impact score from weather, lifestyle and skin-concern inputs, weighting each
 * input by per-segment factors read from the SIIVariableConfig table. The static
 * calculateSkinImpactIndex(Date) gathers the inputs through DataManager, builds an instance, and
 * reports 100 minus the instance's raw result, floored at 0. The instance method maps each
 * variable to a segment with getConfigSegment, loads that segment's row with findSegment, and sums
 * per-variable contributions built by calculateSkinValuesProduct. The sum is then scaled against a
 * ceiling that getSensitivityMaxValue rebuilds on every call from the fixed segments chosen by
 * getMaxConfigSegment, so each calculation issues one database query per looked-up segment.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIVariableConfig;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds one day's inputs, set only by the constructor and only read afterwards; the
 * result still depends on the current contents of the configuration table.
 */
public class SkinImpactIndexCalculator {

    /**
     * The stress field is compared against these three values in getConfigSegment to pick the
     * StressLow, StressMod or StressHigh segment.
     */
    public static final int STRESS_LOW = 0;
    public static final int STRESS_MODERATE = 1;
    public static final int STRESS_HIGH = 2;

    /**
     * Durations (sunExposure, sleep, activity) are compared in getConfigSegment against second
     * counts such as 1800, 3600 and 18000.
     */
    private Double temperature;
    private Double humidity;
    private Double pollution;
    private Double uv;
    private Double sunExposure;
    private Double sleep;
    private Double activity;
    private Double waterConsumption;
    private Double stress;
    private Double acne;
    private Double darkCircles;
    private Double spots;
    private Double wrinkles;
    private Double unevenSkinTone;
    private Boolean morningRoutineCompleted;
    private Boolean eveningRoutineCompleted;

    /**
     * Level plugged into all five skin concerns when getSensitivityMaxValue builds the ceiling.
     */
    private final static Double BTBP_MAX_VALUE = 5D;

    /**
     * Self-check that runs two fixed input sets and compares their raw indexes with 46 and 44; it
     * returns true only when the factors stored in the database produce exactly those numbers.
     */
    public static boolean test(){

        boolean result = true;

        // Segments chosen here: UV 6 gives UV6to7, pollution 151 gives Pollution151to200, 1800 s
        // of sun gives SunExposureLessThan1h, six hours of sleep gives Sleep5to7, stress 1 gives
        // StressMod and 1900 s of activity gives Activity30To60mins; water 0 adds nothing because
        // of the greater-than-zero check.
        SkinImpactIndexCalculator experiment0 = new SkinImpactIndexCalculator(
                29D,
                76D,
                6D,
                151D,
                1800D,
                new Double(60 * 60 * 6),
                0D,
                1D,
                1900D,
                2D,
                2D,
                4D,
                1D,
                2D,
                false,
                false
        );

        Integer skinImpactIndex = experiment0.calculateSkinImpactIndex();
        // The Integer is unboxed, so this is a numeric comparison; &= keeps the result false once
        // any check fails.
        result &= skinImpactIndex == 46;

        // Differs from experiment0 in humidity, UV 9 (UV8to10), pollution 250 (Pollution200to300),
        // three hours of sleep (SleepLessThan5), water 4 (WaterConsumption4to7, now counted) and a
        // completed morning routine, which adds that row's reference value.
        SkinImpactIndexCalculator experiment1 = new SkinImpactIndexCalculator(
                29D,
                92D,
                9D,
                250D,
                1800D,
                new Double(60 * 60 * 3),
                4D,
                1D,
                1900D,
                2D,
                2D,
                4D,
                1D,
                2D,
                true,
                false
        );

        skinImpactIndex = experiment1.calculateSkinImpactIndex();
        result &= skinImpactIndex == 44;

        return result;
    }

    /**
     * Parameter order differs from field order (uv before pollution, water and stress before
     * activity), so callers must follow the parameter list. Nothing is validated; a null only
     * surfaces when the calculation unboxes it.
     */
    public SkinImpactIndexCalculator(Double temperature,
                                     Double humidity,
                                     Double uv,
                                     Double pollution,
                                     Double sunExposurePerDaySeconds,
                                     Double sleepPerDaySeconds,
                                     Double waterConsumptionLiters,
                                     Double stressChange,
                                     Double activityPerDaySeconds,
                                     Double acneLevel,
                                     Double darkCirclesLevel,
                                     Double spotsLevel,
                                     Double wrinklesLevel,
                                     Double unevenSkinToneLevel,
                                     Boolean morningRoutineCompleted,
                                     Boolean eveningRoutineCompleted) {

        this.temperature = temperature;
        this.humidity = humidity;
        this.pollution = pollution;
        this.uv = uv;
        this.sunExposure = sunExposurePerDaySeconds;
        this.sleep = sleepPerDaySeconds;
        this.activity = activityPerDaySeconds;
        this.waterConsumption = waterConsumptionLiters;
        this.stress = stressChange;
        this.morningRoutineCompleted = morningRoutineCompleted;
        this.eveningRoutineCompleted = eveningRoutineCompleted;
        this.acne = acneLevel;
        this.darkCircles = darkCirclesLevel;
        this.spots = spotsLevel;
        this.wrinkles = wrinklesLevel;
        this.unevenSkinTone = unevenSkinToneLevel;

    }

    /**
     * Picks the configuration band for one variable from the stored field value; the enum name
     * returned is the key that findSegment looks up.
     */
    private SIIVariableConfig.VariableSegment getConfigSegment(SIIVariableConfig.Variable var){

        SIIVariableConfig.VariableSegment segment = null;

        switch (var){
            case Temperature:
                segment = SIIVariableConfig.VariableSegment.Temperature;
                break;
            case Humidity:
                segment = SIIVariableConfig.VariableSegment.Humidity;
                break;
            case UV:
                // Upper edges are inclusive: 2 gives UVLessThan2, 5.5 gives UV6to7 and 10.5 gives
                // UVMoreThan11.
                if (uv <= 2){
                    segment = SIIVariableConfig.VariableSegment.UVLessThan2;
                } else if (uv > 2 && uv <= 5){
                    segment = SIIVariableConfig.VariableSegment.UV3to5;
                } else if (uv > 5 && uv <= 7){
                    segment = SIIVariableConfig.VariableSegment.UV6to7;
                } else if (uv > 7 && uv <= 10){
                    segment = SIIVariableConfig.VariableSegment.UV8to10;
                } else {
                    segment = SIIVariableConfig.VariableSegment.UVMoreThan11;
                }
                break;
            case Pollution:
                // For example 151 gives Pollution151to200, 300 gives Pollution200to300 and 301
                // gives Pollution300to500.
                if (pollution <= 50){
                    segment = SIIVariableConfig.VariableSegment.Pollution0to50;
                    break;
                } else if (pollution > 50 && pollution <= 100){
                    segment = SIIVariableConfig.VariableSegment.Pollution51to100;
                    break;
                } else if (pollution > 100 && pollution <= 150){
                    segment = SIIVariableConfig.VariableSegment.Pollution101to150;
                    break;
                } else if (pollution > 150 && pollution <= 200){
                    segment = SIIVariableConfig.VariableSegment.Pollution151to200;
                    break;
                } else if (pollution > 200 && pollution <= 300){
                    segment = SIIVariableConfig.VariableSegment.Pollution200to300;
                    break;
                } else if (pollution > 300){
                    segment = SIIVariableConfig.VariableSegment.Pollution300to500;
                    break;
                }
            case SunExposure:
                // 3600 s is one hour; both 3600 and 7200 land in SunExposure1to2h.
                if (sunExposure < 3600){
                    segment = SIIVariableConfig.VariableSegment.SunExposureLessThan1h;
                    break;
                } else if (sunExposure >= 3600 && sunExposure <= 7200){
                    segment = SIIVariableConfig.VariableSegment.SunExposure1to2h;
                    break;
                } else if (sunExposure > 7200){
                    segment = SIIVariableConfig.VariableSegment.SunExposureMoreThan2h;
                    break;
                }
            case Sleep:
                // 18000 s is five hours and 25200 s is seven; both endpoints land in Sleep5to7.
                if (sleep < 18000){
                    segment = SIIVariableConfig.VariableSegment.SleepLessThan5;
                    break;
                } else if (sleep >= 18000 && sleep <= 25200){
                    segment = SIIVariableConfig.VariableSegment.Sleep5to7;
                    break;
                } else if (sleep > 25200){
                    segment = SIIVariableConfig.VariableSegment.SleepMoreThan7;
                    break;
                }
            case WaterConsumption:
                // 3 gives WaterConsumption0to3, 3.5 gives WaterConsumption4to7 and 8 gives
                // WaterConsumptionMoreThan8.
                if (waterConsumption <= 3){
                    segment = SIIVariableConfig.VariableSegment.WaterConsumption0to3;
                    break;
                } else if (waterConsumption > 3 && waterConsumption < 8){
                    segment = SIIVariableConfig.VariableSegment.WaterConsumption4to7;
                    break;
                } else if (waterConsumption >= 8){
                    segment = SIIVariableConfig.VariableSegment.WaterConsumptionMoreThan8;
                    break;
                }
            case Stress:
                // The Double is unboxed and compared numerically with the int constants, so 1.0
                // matches STRESS_MODERATE.
                if (stress == STRESS_LOW){
                    segment = SIIVariableConfig.VariableSegment.StressLow;
                    break;
                } else if (stress == STRESS_MODERATE){
                    segment = SIIVariableConfig.VariableSegment.StressMod;
                    break;
                } else if (stress == STRESS_HIGH){
                    segment = SIIVariableConfig.VariableSegment.StressHigh;
                    break;
                }
            case Activity:
                // 1800 s is 30 minutes; both 1800 and 3600 land in Activity30To60mins.
                if (activity < 1800){
                    segment = SIIVariableConfig.VariableSegment.ActivityLessThan30mins;
                    break;
                } else if (activity >= 1800 && activity <= 3600){
                    segment = SIIVariableConfig.VariableSegment.Activity30To60mins;
                    break;
                } else if (activity > 3600){
                    segment = SIIVariableConfig.VariableSegment.ActivityMoreThan60mins;
                    break;
                }
            // These three variables have a single segment each, independent of any input.
            case TimeImpact:
                segment = SIIVariableConfig.VariableSegment.TimeImpact;
                break;
            case MorningRoutineCompleted:
                segment = SIIVariableConfig.VariableSegment.MorningRoutineCompleted;
                break;
            case EveningRoutineCompleted:
                segment = SIIVariableConfig.VariableSegment.EveningRoutineCompleted;
                break;
        }

        return segment;
    }

    /**
     * Returns a fixed segment per variable for getSensitivityMaxValue: an end band for the banded
     * variables (highest UV, pollution and sun exposure, lowest sleep, water and activity, high
     * stress) and the single segment otherwise. Unlike getConfigSegment it reads no fields.
     */
    private SIIVariableConfig.VariableSegment getMaxConfigSegment(SIIVariableConfig.Variable var){

        SIIVariableConfig.VariableSegment segment = null;

        switch (var){
            case Temperature:
                segment = SIIVariableConfig.VariableSegment.Temperature;
                break;
            case Humidity:
                segment = SIIVariableConfig.VariableSegment.Humidity;
                break;
            case UV:
                segment = SIIVariableConfig.VariableSegment.UVMoreThan11;
                break;
            case Pollution:
                segment = SIIVariableConfig.VariableSegment.Pollution300to500;
                break;
            case SunExposure:
                segment = SIIVariableConfig.VariableSegment.SunExposureMoreThan2h;
                break;
            case Sleep:
                segment = SIIVariableConfig.VariableSegment.SleepLessThan5;
                break;
            case WaterConsumption:
                segment = SIIVariableConfig.VariableSegment.WaterConsumption0to3;
                break;
            case Stress:
                segment = SIIVariableConfig.VariableSegment.StressHigh;
                break;
            case Activity:
                segment = SIIVariableConfig.VariableSegment.ActivityLessThan30mins;
                break;
            case TimeImpact:
                segment = SIIVariableConfig.VariableSegment.TimeImpact;
                break;
            case MorningRoutineCompleted:
                segment = SIIVariableConfig.VariableSegment.MorningRoutineCompleted;
                break;
            case EveningRoutineCompleted:
                segment = SIIVariableConfig.VariableSegment.EveningRoutineCompleted;
                break;
        }

        return segment;
    }

    /**
     * Each variable contributes zero unless its segment row is enabled; the sum of the
     * contributions is scaled by calculateNormalizationIndex70 and rounded.
     */
    public Integer calculateSkinImpactIndex() {

        Double temperatureValue = 0D;
        Double humidityValue = 0D;
        Double uvValue = 0D;
        Double pollutionValue = 0D;
        Double sunExposureValue = 0D;
        Double sleepValue = 0D;
        Double waterConsumptionValue = 0D;
        Double stressValue = 0D;
        Double activityValue = 0D;
        Double dayImpactValue = 0D;
        Double morningRoutineValue = 0D;
        Double eveningRoutineValue = 0D;

        double externalFactor;
        double referenceValue;
        SIIVariableConfig confAux;

        // The segment's enum name must equal a variableSegmentName stored in the table, otherwise
        // findSegment throws.
        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.Temperature).name());

        if (confAux.getEnabled()) {
            // Temperature is scaled by its relative distance from the reference: with a reference
            // of 22 and a reading of 29 the factor is 7/22, about 0.32. Because of abs, readings
            // equally far below and above count the same.
            externalFactor = Math.abs(confAux.getReferenceValue() - temperature) / confAux.getReferenceValue();
            temperatureValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * externalFactor;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.Humidity).name());
        if (confAux.getEnabled()) {
            // Same relative-distance rule as temperature, applied to humidity.
            externalFactor = Math.abs(confAux.getReferenceValue() - humidity) / confAux.getReferenceValue();
            humidityValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * externalFactor;
        }


        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.UV).name());

        if (confAux.getEnabled()) {
            // From here the banded variables use the segment's reference value as a weight on the
            // skin product instead of comparing the input with it.
            referenceValue = confAux.getReferenceValue();
            uvValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.Pollution).name());

        if (confAux.getEnabled()) {
            referenceValue = confAux.getReferenceValue();
            pollutionValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.SunExposure).name());

        if (confAux.getEnabled()) {
            referenceValue = confAux.getReferenceValue();
            sunExposureValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.Sleep).name());

        if (confAux.getEnabled()) {
            referenceValue = confAux.getReferenceValue();
            sleepValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.WaterConsumption).name());

        // A water amount of 0 adds nothing even though it falls in WaterConsumption0to3.
        if (confAux.getEnabled()
                && waterConsumption > 0) {
            referenceValue = confAux.getReferenceValue();
            waterConsumptionValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.Stress).name());

        // A stress of STRESS_LOW (0) adds nothing here.
        if (confAux.getEnabled()
                && stress > 0) {
            referenceValue = confAux.getReferenceValue();
            stressValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.Activity).name());

        // Zero activity adds nothing, although it would fall in ActivityLessThan30mins.
        if (confAux.getEnabled()
                && activity > 0) {
            referenceValue = confAux.getReferenceValue();
            activityValue = calculateSkinValuesProduct(confAux, acne, darkCircles, spots, wrinkles, unevenSkinTone) * referenceValue;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.TimeImpact).name());

        if (confAux.getEnabled()) {
            // TimeImpact adds its reference value directly, without a skin product.
            dayImpactValue = confAux.getReferenceValue();
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.MorningRoutineCompleted).name());

        if (confAux.getEnabled()) {
            // The Boolean is unboxed; a completed routine adds the reference value, an uncompleted
            // one adds 0.
            morningRoutineValue = morningRoutineCompleted ? confAux.getReferenceValue() : 0;
        }

        confAux = findSegment(getConfigSegment(SIIVariableConfig.Variable.EveningRoutineCompleted).name());

        if (confAux.getEnabled()) {
            eveningRoutineValue = eveningRoutineCompleted ? confAux.getReferenceValue() : 0;
        }

        // Twelve contributions; any whose row is disabled or whose guard failed stays at 0.
        Double index = temperatureValue
                + humidityValue
                + uvValue
                + pollutionValue
                + sunExposureValue
                + sleepValue
                + waterConsumptionValue
                + stressValue
                + activityValue
                + dayImpactValue
                + morningRoutineValue
                + eveningRoutineValue;

        // Multiplies by (1000/7) / ceiling: with a ceiling of 200 and a sum of 140, 140 × 142.857
        // / 200 gives 100, so a sum at 70% of the ceiling maps to 100.
        index = index * calculateNormalizationIndex70();

        // Math.round rounds halves upward, so 45.5 becomes 46 before the cast to int.
        return (int)Math.round(index);
    }

    /**
     * Returns the first row whose variableSegmentName equals the given name; duplicate rows are
     * not detected, zero rows raise a RuntimeException naming the segment, and SQLException is
     * rethrown unchecked so callers need not declare it.
     */
    private SIIVariableConfig findSegment(String name){
        DBAdapter db = DBAdapter.getInstance();

        try {
            Dao<SIIVariableConfig, Integer> dao = db.getDao(SIIVariableConfig.class);

            List<SIIVariableConfig> config = dao.queryForEq("variableSegmentName", name);

            if (config.size() == 0){
                throw new RuntimeException("Skin Impact Index - Expected variable segment not found " + name);
            }

            return config.get(0);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 100 * 10 / 7D is about 142.857; dividing it by the ceiling gives the factor applied to the
     * raw sum.
     */
    private Double calculateNormalizationIndex70(){

        Double value = 100 * 10 / 7D;
        Double sensitivityMaxValue = getSensitivityMaxValue();
        return value / sensitivityMaxValue;
    }

    /**
     * Builds the ceiling by looping over every Variable constant, loading its segment from
     * getMaxConfigSegment and adding the skin product with all five levels at BTBP_MAX_VALUE.
     * Unlike calculateSkinImpactIndex, no reference value or relative-distance factor is
     * multiplied in, and an enabled TimeImpact row adds 20.
     */
    private Double getSensitivityMaxValue(){
        Double result = 0d;
        DBAdapter db = DBAdapter.getInstance();

        for(SIIVariableConfig.Variable var : SIIVariableConfig.Variable.values()){
            SIIVariableConfig.VariableSegment maxSegment = getMaxConfigSegment(var);

            try {
                Dao<SIIVariableConfig, Integer> dao = db.getDao(SIIVariableConfig.class);
                List<SIIVariableConfig> config = dao.queryForEq("variableSegmentName", maxSegment.name());

                // Same missing-row rule as findSegment.
                if (config.size() == 0) {
                    throw new RuntimeException("Skin Impact Index - Expected variable segment not found " + maxSegment.name());
                }

                SIIVariableConfig varConf = config.get(0);

                // Routine rows are skipped; calculateSkinValuesProduct would give them 0 anyway.
                if (varConf.getEnabled()
                        && !varConf.getVariableSegmentName().equals("MorningRoutineCompleted")
                        && !varConf.getVariableSegmentName().equals("EveningRoutineCompleted")) {
                    result += calculateSkinValuesProduct(varConf, BTBP_MAX_VALUE, BTBP_MAX_VALUE, BTBP_MAX_VALUE, BTBP_MAX_VALUE, BTBP_MAX_VALUE);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * Returns the weighted sum of the five skin levels: if every factor were 1, levels 2, 2, 4, 1
     * and 2 would give 11. A TimeImpact row always yields 20 and routine rows yield 0, whatever
     * the levels.
     */
    private Double calculateSkinValuesProduct(SIIVariableConfig var,
                                              Double acneValue,
                                              Double darkCirclesValue,
                                              Double spotsValue,
                                              Double wrinklesValue,
                                              Double unevenSkinToneValue) {

        Double result = 0D;

        // Segment names are matched by exact string comparison.
        if (var.getVariableSegmentName().equals("TimeImpact")){
            return 20D;
        }

        if (!var.getVariableSegmentName().equals("MorningRoutineCompleted")
                && !var.getVariableSegmentName().equals("EveningRoutineCompleted")){
            result = (var.getAcneFactor() * acneValue)
                    + (var.getDarkCirclesFactor() * darkCirclesValue)
                    + (var.getSpotsFactor() * spotsValue)
                    + (var.getWrinklesFactor() * wrinklesValue)
                    + (var.getUnevenToneFactor() * unevenSkinToneValue);
        }

        return result;
    }

    /**
     * Returns null when there is no geolocation or when any step throws; otherwise returns 100
     * minus the raw index, floored at 0.
     */
    public static Integer calculateSkinImpactIndex(@Nullable Date date) {
        Integer result;

        try {

            final Context ctx = MSAApplication.getInstance();

            DataManager dataManager = DataManager.getInstance(ctx);
            // A null date is passed unchanged to DataManager's lookups; only getTaskDay receives
            // the current time instead.
            final GeoLocation geolocation = dataManager.getClosestGeolocation(date);
            if (geolocation == null) {
                result = null;
            } else {

                double humidity = geolocation.getHumidity();
                double temperature = geolocation.getTemperature();
                double pollution = geolocation.getPollution();
                double uv = geolocation.getUv();


                final TaskDay taskDay = dataManager.getTaskDay(date != null ? date : new Date());
                boolean moring = false;
                boolean evening = false;

                // Without a task day both routines count as not done.
                if (taskDay != null) {
                    moring = taskDay.isDoneMorning();
                    evening = taskDay.isDoneEvening();
                }

                // A missing map or missing key leaves that concern at 0, so it adds nothing to any
                // skin product.
                Map<String, Double> skinConcerns = dataManager.getUserInfo().getSkinConcerns();

                double acne = 0D;
                double darkCircles = 0D;
                double spots = 0D;
                double wrinkles = 0D;
                double unevenSkinTone = 0D;

                if (skinConcerns != null) {
                    Double tempVal = skinConcerns.get("acne");
                    if (tempVal != null) {
                        acne = tempVal;
                    }

                    tempVal = skinConcerns.get("dark_circles");
                    if (tempVal != null) {
                        darkCircles = tempVal;
                    }

                    tempVal = skinConcerns.get("spots");
                    if (tempVal != null) {
                        spots = tempVal;
                    }

                    tempVal = skinConcerns.get("wrinkles");
                    if (tempVal != null) {
                        wrinkles = tempVal;
                    }

                    tempVal = skinConcerns.get("uneven_skin_tone");
                    if (tempVal != null) {
                        unevenSkinTone = tempVal;
                    }
                }


                double sleepingSeconds = 0d;
                double activitySeconds = 0D;
                LifestyleHistory lifestyleHistory = dataManager.getLifestyleVariableHistory(date);
                if (lifestyleHistory != null) {
                    sleepingSeconds = lifestyleHistory.getSleepingSeconds();
                    activitySeconds =lifestyleHistory.getActivitySeconds();
                }

                // Falls back to DataManager's own sleep figure when the history is absent or
                // records zero sleep.
                if (sleepingSeconds == 0d) {
                    sleepingSeconds = dataManager.getSleepingSeconds(date);
                }

                // These Integers are unboxed by the casts below; a null makes the cast throw a
                // NullPointerException, which the catch turns into a null result.
                Integer waterConsumption = dataManager.getClosestWaterConsumption(date);
                Integer outdoorTime = dataManager.getClosestOutdoor(date);
                Integer stress = dataManager.getClosestStress(date);


                SkinImpactIndexCalculator calculator;

                // Arguments follow the constructor's parameter order; outdoor time is used as sun
                // exposure.
                calculator = new SkinImpactIndexCalculator(

                        temperature,                        //temperature
                        humidity,                           //humidity
                        uv,                                 //uv
                        pollution,                          //pollution
                        (double)outdoorTime,                //sunExposurePerDaySeconds
                        sleepingSeconds,                    //sleepPerDaySeconds
                        (double)waterConsumption,           //waterConsumptionLiters
                        (double)stress,                     //stressChange
                        activitySeconds,                    //activityPerDaySeconds
                        acne,                            //acneLevel
                        darkCircles,                        //darkCirclesLevel
                        spots,                              //spotsLevel
                        wrinkles,                           //wrinklesLevel
                        unevenSkinTone,                     //unevenSkinToneLevel
                        moring,                             //morningRoutineCompleted
                        evening                             //eveningRoutineCompleted
                );


                result = calculator.calculateSkinImpactIndex();
                if (result != null) {
                    // For example, a raw 46 becomes 54 and a raw 120 becomes -20, which is raised
                    // to 0.
                    result = 100 - result;
                    if (result < 0) {
                        result = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a RuntimeException from findSegment when a configuration row
            // is missing, is printed and reported as null.
            e.printStackTrace();
            result = null;
        }

        return result;

    }

}
