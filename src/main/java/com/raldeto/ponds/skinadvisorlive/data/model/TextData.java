/*
 * An ORMLite row holding one localized string: its string id, culture code, text value, HTML flag,
 * optional plural quantity and module. Rows are keyed by a generated local id.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TextData {
    /**
     * Plural quantity values stored in pluralQuantity; a row carries at most one of them.
     */
    public static final String Q_ZERO = "zero";
    public static final String Q_ONE = "one";
    public static final String Q_MANY = "many";

    @DatabaseField(generatedId = true)
    private int localId;

    @DatabaseField
    private String stringId;

    @DatabaseField
    private String culture;

    @DatabaseField
    private String value;

    /**
     * Stays false unless the loaded row says otherwise; callers check it through hasHtml().
     */
    @DatabaseField
    private boolean hasHtml = false;

    /**
     * Null for rows that are not plural forms.
     */
    @DatabaseField
    private String pluralQuantity = null;

    @DatabaseField
    private String module = null;

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getLocalId() {
        return localId;
    }

    public String getStringId() {
        return stringId;
    }

    public String getValue() {
        return value;
    }

    public String getCulture() {
        return culture;
    }

    /**
     * Writes the culture field, which getCulture returns.
     */
    public void setCultureCode(String culture_code) {
        this.culture = culture_code;
    }

    public void setValue(String text) {
        this.value = text;
    }

    public boolean hasHtml() {
        return hasHtml;
    }

    public String getPluralQuantity() {
        return pluralQuantity;
    }
}
