/*
 * Event that carries only a SimpleEventType; the field is final, so each instance keeps the type
 * it was built with.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

public class SimpleEvent {

    private final SimpleEventType eventType;

    public SimpleEvent(SimpleEventType eventType) {
        this.eventType = eventType;
    }

    public SimpleEventType getEventType() {
        return eventType;
    }
}
