/*
 * ORMLite table holding one favourite flag per content card, keyed by card id. Gson maps the flag
 * to the JSON name 'favorite'.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.util.Date;

//TODO DO NOT RENAME ANY FIELD (as this will reflect in json parse)
@DatabaseTable
public class ContentCardFavourite {
    @DatabaseField(id = true)
    public int contentCardId;
    @SerializedName("favorite")
    @DatabaseField
    public boolean favourite = true;
    @DatabaseField
    public String timeupdate;

    public ContentCardFavourite() {
    }

    public ContentCardFavourite(int contentCardId, boolean favourite) {
        this.contentCardId = contentCardId;
        this.favourite = favourite;
        // Stamps the change time now in the database format. The no-argument constructor leaves
        // timeupdate null and favourite true.
        this.timeupdate = DBAdapter.dbDateTimeFormat.format(new Date());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentCardFavourite that = (ContentCardFavourite) o;

        if (contentCardId != that.contentCardId) return false;
        // timeupdate is ignored, so records for the same card and flag are equal whatever their
        // times.
        return favourite == that.favourite;

    }

    @Override
    public int hashCode() {
        int result = contentCardId;
        // For card 5 marked favourite this gives 31 * 5 + 1 = 156.
        result = 31 * result + (favourite ? 1 : 0);
        return result;
    }
}
