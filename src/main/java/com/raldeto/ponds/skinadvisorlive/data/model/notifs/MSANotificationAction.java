/*
 * Mutable holder for one notification action: an icon resource id, a label, an action string and
 * optional extras. The three-argument constructor leaves extras null.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.notifs;

import android.os.Bundle;

public class MSANotificationAction {
    public int iconResId;
    public String text;
    public String action;
    public Bundle extras;

    public MSANotificationAction(int iconResId, String text, String action) {
        this.iconResId = iconResId;
        this.text = text;
        this.action = action;
    }

    public MSANotificationAction(int iconResId, String text, String action, Bundle extras) {
        this.iconResId = iconResId;
        this.text = text;
        this.action = action;
        this.extras = extras;
    }
}
