/*
 * Builds Android notifications with NotificationCompat on a single channel and posts them through
 * the system NotificationManager. Each post is logged through DataManager and AnalyticsManager. A
 * notification can also be kept in a map by id, so it can be shown later by id alone. The
 * singleton is created when the class loads, and its constructor creates the channel through
 * MSAApplication.getInstance(), so the application instance must exist before this class is first
 * used. The same id serves as the notify id, the PendingIntent request code and the map key.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.MSANotification;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.MSANotificationAction;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SplashActivity;
import com.raldeto.ponds.skinadvisorlive.services.NotificationActionsService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class used to build and show notifications
 */
public final class MSANotificationManager {
    /**
     * Notification ids for build. Posting a new notification with an id already in the drawer
     * replaces the earlier one.
     */
    public static final int NEW_CONTENT_CARD = 1000;
    public static final int UPDATE_REQUIRED = 2;
    public static final int LOW_STORAGE_SPACE = 3;
    public static final int RELOGIN = 4;
    public static final int TASK_POPUP = 5;
    public static final int TASK_COMPLETION = 6;
    public static final int NO_ACTIVITY = 9;
    public static final int LOW_SKIN_INDEX = 10;
    public static final int SKIN_ANALYSIS = 11;
    public static final int LIFE = 12;

    /**
     * The channel created in configureChannel and the one every builder targets; on API 26+ a
     * notification on a channel that was never created is not shown.
     */
    private static final String CHANNEL_ID = "main_sal_channel";
    //Initial size of the map of saved notifications
    private static final int INITIAL_CAPACITY = 16;

    /**
     * Created eagerly, so configureChannel runs once when the class first loads.
     */
    private static MSANotificationManager instance = new MSANotificationManager();


    /**
     * Holds only notifications built with saveNotification true; a new put for the same id
     * replaces the old one, and the shown code never removes entries.
     */
    private ConcurrentHashMap<Integer, MSANotification> notificationsMap;

    private MSANotificationManager() {
        notificationsMap = new ConcurrentHashMap<>(INITIAL_CAPACITY);
        configureChannel();
    }

    public static MSANotificationManager getInstance() {
        return instance;
    }

    /**
     * The shorter overloads forward to the full build with defaults; this one adds extras and a
     * banner but saves nothing and has no actions.
     */
    public MSANotification build(int id, String title, String text, Context context, Class<? extends Activity>
    activityClass, Bundle bundle, Bitmap banner) {
        return build(id, title, text, context, activityClass, false, bundle, null, null, null, banner);
    }

    public MSANotification build(int id, String title, String text, Context context, Class<? extends Activity>
            activityClass) {
        return build(id, title, text, context, activityClass, false, null, null, null, null, null);
    }

    /**
     * Without an activity class, a tap opens SplashActivity; this is the only shorter overload
     * that can save the notification.
     */
    public MSANotification build(int id, String title, String text, Context context, boolean saveNotification) {
        return build(id, title, text, context, SplashActivity.class, saveNotification, null, null, null, null, null);
    }

    public MSANotification build(int id, String title, String text, Context context) {
        return build(id, title, text, context, SplashActivity.class, false, null, null, null, null, null);
    }

    /**
     * Passes a null activity class, so the tap target comes from intentAction alone.
     */
    public MSANotification build(int id, String title, String text, Context context, String intentAction) {
        return build(id, title, text, context, null, false, null, null, intentAction, null, null);
    }

    public MSANotification build(int id, String title, String text, Context context, String intentAction, Uri
            data) {
        return build(id, title, text, context, null, false, null, null, intentAction, data, null);
    }

    /**
     * Activity class wins over intentAction; when neither yields an intent the notification is
     * built with no tap action.
     */
    public MSANotification build(int id, String title, String text, Context context, Class<? extends Activity>
            activityClass, boolean saveNotification, Bundle extras, List<MSANotificationAction> actions,
                                 String intentAction, Uri uriData, Bitmap banner) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification_black);
        builder.setAutoCancel(true);
        builder.setContentTitle(title).setContentText(text);
        // Decoded again on every call; nothing is cached.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        builder.setLargeIcon(largeIcon);

        // A non-empty action list switches the expanded view to the custom layout and disables the
        // banner and big-text styles.
        boolean hasActions = actions != null && actions.size() > 0;
        Intent intent = null;
        if (activityClass != null) {
            intent = new Intent(context, activityClass);
        } else if (intentAction != null) {
            intent = new Intent(intentAction, uriData);
            // If no installed activity handles the implicit intent, the intent is dropped so
            // tapping cannot fail to launch.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = null;
            }
        }
        if (intent != null) {
            // The extras bundle is merged after these keys, so a bundle holding "fromNotification"
            // or "notificationId" overrides them.
            intent.putExtra("fromNotification", true);
            intent.putExtra("notificationId", id);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // For the intentAction path the data is already set by the constructor; for the
            // activity-class path this is where the Uri is attached.
            if (uriData != null) {
                intent.setData(uriData);
            }
            // Using id as the request code with FLAG_UPDATE_CURRENT means a later build with the
            // same id and an equal intent reuses the PendingIntent and replaces its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setContentIntent(resultPendingIntent);
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        if (hasActions) {
            RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.notification_actions);
            content.setTextViewText(R.id.notif_txTitle, title);
            content.setTextViewText(R.id.notif_txSubtitle, text);

            // Empties the item container so only the actions in this list appear.
            content.removeAllViews(R.id.notif_layItems);
            for (MSANotificationAction action : actions) {
                RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.notification_actions_item);
                item.setImageViewResource(R.id.notif_imAction, action.iconResId);
                item.setTextViewText(R.id.notif_txAction, action.text);
                // Each button sends its action together with the notification id to
                // NotificationActionsService, so the service knows which notification the tap came
                // from.
                item.setOnClickPendingIntent(R.id.notif_btAction,
                        NotificationActionsService.createIntent(context, action, id));
                content.addView(R.id.notif_layItems, item);
            }
            // Only the expanded view is custom; the collapsed view still uses the title and text
            // set above.
            builder.setCustomBigContentView(content);
        } else {
            if(banner != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(banner)
                        .setBigContentTitle(title)
                        .setSummaryText(text));
            }else {
                NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
                notiStyle.bigText(text);
                notiStyle.setBigContentTitle(title);
                builder.setStyle(notiStyle);
            }
        }

        Notification notification = builder.build();
        MSANotification n = new MSANotification(notification, id);
        // Saving does not display; call display(id, context) later to post it.
        if (saveNotification) {
            notificationsMap.put(id, n);
        }
        return n;
    }


    /**
     * Display a notification
     *
     * @param n the notification to display
     * @param context the context reference
     */
    public void display(MSANotification n, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        notificationManager.notify(n.getId(), n.getNotification());

        // Logging happens after notify, so it also runs for ids that replace an existing
        // notification.
        DataManager.getInstance(context).saveNotificationLog(n.getId());
        AnalyticsManager.registerEventNotificationShowed(n.getId());
    }

    /**
     * Display a notification
     *
     * @param notificationId the id of the notification to display
     * @param context the context reference
     * @return true if the notification was found and displayed
     */
    public boolean display(int notificationId, Context context) {
        // Returns false for an id never saved; a shown entry stays in the map and can be displayed
        // again.
        MSANotification n = notificationsMap.get(notificationId);
        if (n == null) {
            return false;
        }
        display(n, context);
        return true;
    }



    /**
     * Clear the drawer from a notification by id
     */
    public void clearNotif(int notifID) {
        // Uses the application context rather than a caller's context, so it can be called without
        // one.
        MSAApplication app = MSAApplication.getInstance();
        NotificationManager nMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifID);
    }


    
        /* Notication Channels */

    private void configureChannel() {
        // Channels exist only from API 26; on older versions the channel id given to the builder
        // is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            MSAApplication ctx = MSAApplication.getInstance();
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                CharSequence name = ctx.getString(R.string.app_name);
                // High importance on the channel plays the role that PRIORITY_HIGH on each
                // notification plays before API 26.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                // Configure the notification channel.
                mChannel.setShowBadge(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }
     
}
