/*
 * Event carrying one content card, which the constructor stores and only the getter reads back;
 * there is no setter, and a null card is accepted.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;

public class ContentCardDiscartedEvent {

    private ContentCard contentCard;

    public ContentCardDiscartedEvent(ContentCard contentCard) {
        this.contentCard = contentCard;
    }

    public ContentCard getContentCard() {
        return contentCard;
    }
}
