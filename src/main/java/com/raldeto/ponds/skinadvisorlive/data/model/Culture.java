/*
 * Describes one market culture, as read by Gson from JSON: its culture code, display data,
 * e-commerce provider code and flags. The code is a language and country pair joined by an
 * underscore, such as "es_AR". The country code, language code and Locale are derived from it, and
 * equals and hashCode compare only this code. Facebook app ids come from a fixed map of four
 * culture codes to string resources, rebuilt on every lookup.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Culture {
    /**
     * Single-letter codes for the e-commerce provider; ecommerce defaults to E_NONE when the JSON
     * gives no value.
     */
    public static final String E_CARTWIRE = "C";
    public static final String E_SHOPALYST = "S";
    public static final String E_NONE = "N";
    private int id;
    /**
     * Filled from the JSON key "start".
     */
    @SerializedName("start")
    private String startLabel;
    private String cultureCode;
    private String name;
    private boolean active;
    private String image;
    private String ecommerce = E_NONE;
    private Country country;
    private Language language;
    private boolean kritiqueActive;

    private boolean righttoleft;

    public int getId() {
        return id;
    }

    /**
     * Takes the text after the first underscore, e.g. "es_AR" gives "AR"; a code with no
     * underscore throws ArrayIndexOutOfBoundsException.
     */
    public String getCountryCode() {
        return cultureCode.split("_")[1];
    }

    /**
     * Takes the text before the underscore, e.g. "ar_SA" gives "ar".
     */
    public String getLanguageCode() {
        return cultureCode.split("_")[0];
    }

    public boolean isRighttoleft() {
        return righttoleft;
    }

    public String getCultureCode() {
        return cultureCode;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getImage() {
        return image;
    }

    public String getStartLabel() {
        return startLabel;
    }

    /**
     * Built from both split parts, so "en_IN" becomes new Locale("en", "IN").
     */
    public Locale getLocale() {
        return new Locale(getLanguageCode(), getCountryCode());
    }

    public String getEcommerce() {
        return ecommerce;
    }

    /**
     * Null for any culture code outside the four keys in getFacebookIds.
     */
    @Nullable
    public String getFacebookAppId() {
        return getFacebookIds().get(cultureCode);
    }

    /**
     * Two cultures are equal when their culture codes match, or when both codes are null; no other
     * field is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Culture c = (Culture) o;

        if (cultureCode != null ? !cultureCode.equals(c.cultureCode) : c.cultureCode != null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, so cultures behave consistently as HashMap or
        // HashSet keys.
        return cultureCode != null ? cultureCode.hashCode() : 0;
    }

    /**
     * Resolves each id through the application context, so it needs MSAApplication to be created
     * first.
     */
    public static Map<String, String> getFacebookIds() {
        MSAApplication ctx = MSAApplication.getInstance();
        Map<String, String> result = new HashMap<>();
        result.put("en_IN", ctx.getString(R.string.facebook_app_id));
        result.put("es_AR", ctx.getString(R.string.facebook_app_id_es_ar));
        result.put("ar_SA", ctx.getString(R.string.facebook_app_id_ar_sa));
        result.put("en_AE", ctx.getString(R.string.facebook_app_id_en_ae));
        return result;
    }

    /**
     * Inner, not static, so each instance belongs to an enclosing Culture.
     */
    public class Country {
        public String code;
        public String name;
    }

    public class Language {
        public String isoName;
        public String name;
        public int id;
    }

    public Country getCountry() {
        return country;
    }

    public Language getLanguage() {
        return language;
    }

    public boolean isKritiqueActive() {
        return kritiqueActive;
    }
}
