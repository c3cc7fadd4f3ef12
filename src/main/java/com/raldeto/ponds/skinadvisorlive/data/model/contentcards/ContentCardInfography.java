package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;

public class ContentCardInfography implements Serializable {
    private String text;
    private String graphic;

    public ContentCardInfography() {
    }

    public String getText() {
        return text;
    }

    public String getGraphic() {
        return graphic;
    }
}
