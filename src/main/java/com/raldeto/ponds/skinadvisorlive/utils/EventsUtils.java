/*
 * Thin static wrappers that post either a SimpleEvent built from a type, or any given object, to
 * the default greenrobot EventBus instance.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;

import org.greenrobot.eventbus.EventBus;

public class EventsUtils {

    public static void postSimple(SimpleEventType eventType) {
        EventBus.getDefault().post(new SimpleEvent(eventType));
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
