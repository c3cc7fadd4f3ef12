/*
 * Pairs an Android Notification with an int id. Equality and hash code use only the id, so two
 * instances with the same id but different notifications count as the same entry in sets and maps.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.notifs;

import android.app.Notification;

public class MSANotification {
    private final Notification notification;
    private final int id;

    public MSANotification(Notification notification, int id) {
        this.notification = notification;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSANotification that = (MSANotification) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
