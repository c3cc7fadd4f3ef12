package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SkinType {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;

    public SkinType() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkinType && ((SkinType) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
