package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

public class ContentCardListicleParagraph extends ContentCardBaseParagraph {
    private String title;

    public ContentCardListicleParagraph() {
    }

    public String getTitle() {
        return title;
    }
}
