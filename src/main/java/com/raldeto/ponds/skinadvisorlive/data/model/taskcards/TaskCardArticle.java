/*
 * Article body tied to a task card, a skin goal and a day through three plain id fields, with its
 * paragraphs held as one serialized column.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.taskcards;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardArticleParagraph;

import java.util.ArrayList;

public class TaskCardArticle {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int idTaskCard;
    @DatabaseField
    private int idSkinGoal;
    @DatabaseField
    private int day;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<ContentCardArticleParagraph> paragraphs;

    public ArrayList<ContentCardArticleParagraph> getParagraphs() {
        return paragraphs;
    }

    /**
     * Keeps the caller's list as is rather than copying it, so later changes to that list show up
     * here.
     */
    public void setParagraphs(ArrayList<ContentCardArticleParagraph> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public int getId() {
        return id;
    }

    public int getIdTaskCard() {
        return idTaskCard;
    }

    public int getIdSkinGoal() {
        return idSkinGoal;
    }

    public int getDay() {
        return day;
    }
}
