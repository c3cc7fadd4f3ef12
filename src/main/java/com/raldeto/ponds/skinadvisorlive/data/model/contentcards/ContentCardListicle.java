/*
 * Listicle card body with an introduction and a paragraph list, stored serialized inside
 * ContentCard.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentCardListicle implements Serializable {
    private String introduction;
    private ArrayList<ContentCardListicleParagraph> paragraphs;

    public ContentCardListicle() {
    }

    public ArrayList<ContentCardListicleParagraph> getParagraphs() {
        return paragraphs;
    }

    public void setParagraphs(List<ContentCardListicleParagraph> paragraphs) {
        // Copies into a fresh ArrayList, so later changes to the caller's list don't reach it. A
        // null argument throws NullPointerException in addAll.
        this.paragraphs = new ArrayList<>();
        this.paragraphs.addAll(paragraphs);
    }

    public String getIntroduction() {
        return introduction;
    }
}
