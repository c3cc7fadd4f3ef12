package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;

public class ContentCardPillar implements Serializable {
    private String name;

    public ContentCardPillar() {
    }

    public String getName() {
        return name;
    }
}
