package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;

/**
 * Kept with the card as it comes from the server; no screen shows it.
 */
public class ContentCardContributor implements Serializable {
    private String name;

    public ContentCardContributor() {
    }
}
