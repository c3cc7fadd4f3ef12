/*
 * Maps a skin-goal code and a level number to an array of product level names, loaded from the
 * database. The class has no setters, so ORMLite fills its fields when reading rows.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SkinLevel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String skinGoal;
    @DatabaseField
    private int level;
    /**
     * SERIALIZABLE stores the whole array as one serialized blob, so SQL queries cannot search
     * inside it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] productsLevels;

    public String getSkinGoal() {
        return skinGoal;
    }

    public int getLevel() {
        return level;
    }

    public String[] getProductsLevels() {
        return productsLevels;
    }
}
