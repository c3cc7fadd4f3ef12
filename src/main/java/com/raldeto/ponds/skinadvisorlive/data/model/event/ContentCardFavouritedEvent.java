/*
 * Event carrying one content card; the constructor stores the reference and the getter returns
 * that same reference, with no setter to replace it.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;

public class ContentCardFavouritedEvent {

    private ContentCard contentCard;

    public ContentCardFavouritedEvent(ContentCard contentCard) {
        this.contentCard = contentCard;
    }

    public ContentCard getContentCard() {
        return contentCard;
    }
}
