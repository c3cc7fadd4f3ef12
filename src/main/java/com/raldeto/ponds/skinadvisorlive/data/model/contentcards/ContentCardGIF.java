package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;

public class ContentCardGIF implements Serializable {
    private String text;
    private String image;

    public ContentCardGIF() {
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }
}
