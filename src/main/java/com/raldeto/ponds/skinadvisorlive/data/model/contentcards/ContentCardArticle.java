/*
 * Article card body holding its paragraph list. It is Serializable because ContentCard stores it
 * as a serialized column.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;
import java.util.List;

public class ContentCardArticle implements Serializable {
    private List<ContentCardArticleParagraph> paragraphs;

    public ContentCardArticle() {
    }

    public List<ContentCardArticleParagraph> getParagraphs() {
        return paragraphs;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setParagraphs(List<ContentCardArticleParagraph> paragraphs) {
        this.paragraphs = paragraphs;
    }

}
