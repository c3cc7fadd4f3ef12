/*
 * Persists a skin goal, identified by an id the caller supplies and by one of five code strings.
 * getName swaps in localized text for the ideal-skin goal and the acne goal and returns the stored
 * name for every other goal.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;

import java.io.Serializable;

@DatabaseTable
public class SkinGoal implements Serializable {

    /**
     * These are the values expected in constname; getName compares only against ACNE.
     */
    public static final String ACNE = "acne";
    public static final String WRINKLES = "wrinkles";
    public static final String SPOTS = "spots";
    public static final String DARK_CIRCLES = "dark_circles";
    public static final String UNEVEN_SKIN_TONE = "uneven_skin_tone";

    /**
     * Unlike generatedId, id = true means the caller must set the id before the row is stored.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String constname;
    /**
     * This class has no setter for the flag, so it changes only when ORMLite fills it from a
     * stored row or when a serialized object is read back.
     */
    @DatabaseField
    private boolean idealSkin = false;


    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public SkinGoal() { }

    public SkinGoal(int id, String name, String constname) {
        this.id = id;
        this.name = name;
        this.constname = constname;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * idealSkin is checked first, so an ideal goal shows the optimal-skin text even if its code is
     * acne. Otherwise constname must not be null, or the equals call throws.
     */
    public String getName() {
        if (idealSkin){
            return StringsManager.getAsString(R.string.optimal_skin);
        } else if (constname.equals(ACNE)){
            return StringsManager.getAsString(R.string.imp_skin_acne);
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The code is the constname column, which setConstname writes.
     */
    public String getCode() {
        return constname;
    }

    public void setConstname(String constname) {
        this.constname = constname;
    }

    public boolean isIdealSkin() {
        return idealSkin;
    }

}
