package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import com.raldeto.ponds.skinadvisorlive.data.model.Culture;

public class ContentCardTranslation {
    private Integer id;
    private Culture culture;
    private String title;

    public ContentCardTranslation() {
    }

    public Integer getId() {
        return id;
    }

    public Culture getCulture() {
        return culture;
    }

    public String getTitle() {
        return title;
    }
}
