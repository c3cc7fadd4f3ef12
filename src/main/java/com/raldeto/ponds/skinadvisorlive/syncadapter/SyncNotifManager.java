/*
 * Decides whether and when to post the app's user-facing notifications, then builds each one
 * through MSANotificationManager and displays it. Each notify method first checks its own
 * conditions; most of them also pass through canNotify, and the matching show method then builds
 * and displays the notification. canNotify checks the user's per-type setting, then the
 * once-per-day record in DataManager, then canShowNotifs, which requires the user's program to
 * have run at least two days and the local hour to be between 8 and 22. The numeric ids passed to
 * build double as the keys for these checks. Instance methods read settings and user data on each
 * call, and the static methods can be used without an instance.
 */
package com.raldeto.ponds.skinadvisorlive.syncadapter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Settings;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.MSANotification;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.MSANotificationAction;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SkinResultsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SplashActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.sii.SkinIndexActivity;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.MSANotificationManager;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncNotifManager {

    /**
     * When true, canNotify returns true at once and skips the settings, once-per-day and
     * time-window checks.
     */
    private boolean debug = false;
    private Context context;

    public SyncNotifManager(Context context) {
        this.context = context;
    }

    /**
     * Returns this so a caller can chain it onto the constructor, e.g. new
     * SyncNotifManager(ctx).setDebug(true).notifySII().
     */
    public SyncNotifManager setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Checks run in a fixed order: debug, then the per-type setting, then the once-per-day record,
     * then the time window. A null id skips both the setting and the daily check and leaves only
     * canShowNotifs. Ids without a case (e.g. 3 or 4) have no setting to check but are still
     * checked for today.
     */
    public boolean canNotify(Integer notifId) {
        if (debug) {
            return true;
        }

        if (notifId != null) {
            Settings settings = Prefs.getSettings();
            switch (notifId) {
                case 6:
                    if (!settings.isCompletionFeedback()) {
                        return false;
                    }
                    break;
                case 9:
                    if (!settings.isSkinProgramAlerts()) {
                        return false;
                    }
                    break;
                case 10:
                    if (!settings.isSiiAlert()) {
                        return false;
                    }
                    break;
                case 11:
                    if (!settings.isSkinAnalysisAlerts()) {
                        return false;
                    }
                    break;
                case 12:
                    if (!settings.isLifeCardsAlerts()) {
                        return false;
                    }
                    break;
                case 1000:
                    if (!settings.isDiscoverMore()) {
                        return false;
                    }
                    break;
                // This is the last case, so falling out of it without a break ends the switch.
                case 5:
                    if (!settings.isPopupCards()) {
                        return false;
                    }
            }
        }

        // Runs after the setting check, so an id the user has turned off returns false without
        // consulting DataManager.
        if (notifId != null && DataManager.getInstance(context).hasNotifiedToday(notifId)) {
            return false;
        }

        return canShowNotifs();
    }

    private boolean canShowNotifs() {
        UserInfo user = DataManager.getInstance(context).getUserInfo();

        // getDaysOfProgram must be at least 2, so a user on day 0 or 1 gets none of the
        // notifications that pass through here.
        if (user == null || user.getDaysOfProgram() < 2) {
            return false;
        }

        Calendar cal = Calendar.getInstance();
        // Both bounds are inclusive on the hour field, so 8:00 through 22:59 passes, while 7:59
        // and 23:00 do not.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 8 && cal.get(Calendar.HOUR_OF_DAY) <= 22) {
            return true;
        }

        return false;
    }

    public void notifyTaskCompletion() {
        DataManager dataManager = DataManager.getInstance(context);
        // In debug mode canNotify skips the days-of-program check, so this condition alone still
        // requires at least one program day.
        if (canNotify(6) && dataManager.getUserInfo().getDaysOfProgram() > 0) {
            showNotifTaskCompletion();
        }
    }

    /**
     * Returns true only when a notification was built and displayed. It returns false on the
     * program's first day, when yesterday has no TaskDay, when the name is null, or when no branch
     * produced text.
     */
    public boolean showNotifTaskCompletion() {

        DataManager dataManager = DataManager.getInstance(context);

        if (!DateUtils.isToday(dataManager.getUserInfo().getProgramStartTime())) {
            // we show this only if program is active for 1 or more days
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -1); // get yesterday

            // Yesterday's record is used because the question asks whether the previous day's
            // routine was done.
            TaskDay taskDay = dataManager.getTaskDay(cal.getTime());
            String name = DataManager.getInstance(context).getName();
            if (taskDay != null && name != null) {
                MSANotificationManager manager = MSANotificationManager.getInstance();
                List<MSANotificationAction> actions = new ArrayList<>();
                String text = null;

                Bundle actionExtra = new Bundle();
                // The same Bundle object is passed to every action that takes extras, so each one
                // carries the TaskDay's date string.
                actionExtra.putString("date", taskDay.getDay());

                // The branches are ordered so each later one can rely on the earlier ones being
                // false. The second runs only when the evening task is done and the morning is
                // not. The third runs only when the morning is done, the evening is not, and the
                // program level is above 1. If both are done, or only the evening is missing at
                // level 1 or below, text stays null.
                if (!taskDay.isDoneEvening() && !taskDay.isDoneMorning()) {
                    // both tasks are not done
                    text = StringsManager.getAsString(R.string.notif_is_task_done, name);
                    actions.add(new MSANotificationAction(R.drawable.action_done, StringsManager.getAsString(R.string.both), "BothTasksDone", actionExtra));
                    actions.add(new MSANotificationAction(R.drawable.action_morning, StringsManager.getAsString(R.string.morning), "MorningTaskDone", actionExtra));
                    actions.add(new MSANotificationAction(R.drawable.action_evening, StringsManager.getAsString(R.string.evening), "EveningTaskDone", actionExtra));
                    actions.add(new MSANotificationAction(R.drawable.action_none, StringsManager.getAsString(R.string.none), "None", actionExtra));
                } else if (!taskDay.isDoneMorning()) {
                    // morning task is not done
                    text = StringsManager.getAsString(R.string.notif_is_morning_task_done, name);
                    actions.add(new MSANotificationAction(R.drawable.action_done, StringsManager.getAsString(R.string.yes), "MorningTaskDone", actionExtra));
                    // This "None" action is built without the date extras, unlike the one in the
                    // first branch.
                    actions.add(new MSANotificationAction(R.drawable.action_none, StringsManager.getAsString(R.string.no), "None"));
                } else if (!taskDay.isDoneEvening() && dataManager.getUserInfo().getProgramLevel() > 1) {
                    // evening task is not done
                    text = StringsManager.getAsString(R.string.notif_is_evening_task_done, name);
                    actions.add(new MSANotificationAction(R.drawable.action_done, StringsManager.getAsString(R.string.yes), "EveningTaskDone", actionExtra));
                    actions.add(new MSANotificationAction(R.drawable.action_none, StringsManager.getAsString(R.string.no), "None"));
                }

                // text is the signal that a branch matched; when it stays null, nothing is built
                // and the method falls through to return false.
                if (text != null) {

                    Bundle extrasActiv = new Bundle();
                    // The activity extra uses the key "tasksDate", separate from the "date" key
                    // carried by the actions.
                    extrasActiv.putString("tasksDate", taskDay.getDay());

                    MSANotification notification = manager.build(6, StringsManager.getAsString(R.string.routine_completion),
                            text, context, CardsActivity.class,
                            false, extrasActiv, actions, null, null, null);


                    manager.display(notification, context);
                    return true;
                }
            }
        }

        return false;
    }

    public void notifySII() {
        // The index is computed before canNotify runs. A null result or any value above 30
        // suppresses the notification, while 30 itself still notifies.
        Integer sii = SkinImpactIndexCalculator.calculateSkinImpactIndex(null);
        if (canNotify(10) && sii != null && sii <= 30) {
            showNotifSII(sii);
        }
    }

    public void showNotifSII(Integer sii) {
        String name = DataManager.getInstance(context).getName();
        if (name != null) {
            MSANotificationManager manager = MSANotificationManager.getInstance();

            MSANotification notif = manager.build(10, StringsManager.getAsString(R.string.high_sii_title, sii),
                    StringsManager.getAsString(R.string.high_sii_msg, name),
                    context, SkinIndexActivity.class);

            manager.display(notif, context);
        }
    }

    public void notifyActivity() {
        // Both this type's setting and at least five days since the app was last opened are
        // required. The comparison is inclusive, so exactly 5 days qualifies.
        if (canNotify(9) && Prefs.getDaysSinceOpened() >= 5) {
            showNotifActivity();
        }
    }

    /**
     * A null name returns before any check, even when force is true.
     */
    public void notifyLife(boolean force) {

        String name = DataManager.getInstance(context).getName();
        if (name == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // unless forced, active on Sundays only
        if (force || canNotify(12) && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                && DataManager.getInstance(context).getUserInfo().getDaysOfProgram() >= 3) {
            Bundle extras = new Bundle();
            // The "focusTab" extra tells CardsActivity which tab to open; here it is "insight",
            // while content cards use "content".
            extras.putString("focusTab", "insight");

            MSANotificationManager manager = MSANotificationManager.getInstance();
            MSANotification notif = manager.build(12, StringsManager.getAsString(R.string.life_notif_title),
                    StringsManager.getAsString(R.string.life_notif_subtitle, name),
                    context, CardsActivity.class, extras, null);
            manager.display(notif, context);
        }

    }

    public void notifySkinAnalysis() {

        if (canNotify(11)) {
            DataManager dataManager = DataManager.getInstance(context);
            // This 7-day check is stricter than the 2-day minimum inside canNotify, so it decides
            // which users are eligible.
            if (dataManager.getUserInfo().getDaysOfProgram() >= 7) {
                // we show this only if program is active for at least 7 days
                SkinAnalysisResult lastSkinAnalysis = dataManager.getLastSkinAnalysis();
                if (lastSkinAnalysis != null) {
                    Date dateInstance = lastSkinAnalysis.getAnalysisDateInstance();

                    Date today = new Date();
                    today = Utils.getDateMidnight(today);

                    // Today's value comes from Utils.getDateMidnight, while the analysis date
                    // keeps its own time of day.
                    long diffMilis = today.getTime() - dateInstance.getTime();
                    // toDays truncates. For example, an analysis 8 calendar days ago at 10:00
                    // gives 7 days 14 hours, which counts as 7, while one 7 days ago at 10:00
                    // gives 6 days 14 hours, which counts as 6.
                    int days = (int) TimeUnit.MILLISECONDS.toDays(diffMilis);
                    // Only an exact 7 triggers it, so each analysis date matches on at most one
                    // day; if sync misses that day, this analysis never notifies.
                    if (days == 7) {
                        showNotifSkinAnalysis();
                    }
                }
            }
        }
    }

    public void showNotifSkinAnalysis() {
        String name = DataManager.getInstance(context).getName();
        if (name != null) {
            MSANotificationManager manager = MSANotificationManager.getInstance();

            MSANotification notif = manager.build(11, StringsManager.getAsString(R.string.skin_analysis_alert),
                    StringsManager.getAsString(R.string.skin_analysis_notif_mens, name),
                    context, SkinResultsActivity.class);

            manager.display(notif, context);
        }
    }

    public void showNotifActivity() {
        String name = DataManager.getInstance(context).getName();
        if (name != null) {
            MSANotificationManager manager = MSANotificationManager.getInstance();

            MSANotification notif = manager.build(9, StringsManager.getAsString(R.string.no_activity_title),
                    StringsManager.getAsString(R.string.no_activity_msg, name),
                    context, SplashActivity.class);
            manager.display(notif, context);
        }
    }

    public void notifyContentCardIfNeeded(ContentCard newCard) {
        // Checks the setting and canShowNotifs directly rather than going through canNotify.
        // Content cards therefore have no once-per-day check, and each new card can notify.
        if (Prefs.getSettings().isDiscoverMore() && canShowNotifs()) {
            notifyContentCard(newCard);
        }
    }

    public void notifyContentCard(ContentCard newCard) {
        // The card's main image is looked up by its local file path. Only a file that already
        // exists is decoded, with 800 and 800 passed as the size limits.
        File file = ImageUtils.getInstance().getFilePath(newCard.getMainImage());
        Bitmap image = null;
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            image = ImageUtils.loadLocalBitmap(uri, 800, 800);
        }
        // When the file is absent, image stays null and the notification is still shown, just
        // without a picture.
        notifyContentCardWithImage(newCard, image);
    }

    public void notifyContentCardWithImage(ContentCard newCard, Bitmap notifImage) {
        String name = DataManager.getInstance(context).getName();
        if (name != null) {
            MSANotificationManager builder = MSANotificationManager.getInstance();

            Bundle extras = new Bundle();
            extras.putString("focusTab", "content");
            // The whole card is serialized to JSON with Gson, so the receiving activity can
            // rebuild it without another lookup.
            extras.putString("showContentCard", new Gson().toJson(newCard));

            // Offsetting the card id by 1000 gives each card its own notification id, e.g. card 5
            // uses 1005. These ids sit above the fixed ids used elsewhere in this class.
            MSANotification card = builder.build(newCard.getId() + 1000, StringsManager.getAsString(R.string.new_content_card, name), newCard.getTitle(), context, CardsActivity.class, extras, notifImage);
            builder.display(card, context);
        }
    }

    public void notifyLowStorageSpace() {
        String name = DataManager.getInstance(context).getName();
        if (name != null) {
            MSANotificationManager builder = MSANotificationManager.getInstance();
            // This Settings action string makes the notification open the device's internal
            // storage settings instead of an activity class.
            String action = "android.settings.INTERNAL_STORAGE_SETTINGS";

            MSANotification notif = builder.build(3, StringsManager.getAsString(R.string.not_enough_space_tit),
                    StringsManager.getAsString(R.string.not_enough_space_msg, name),
                    context, action);

            builder.display(notif, context);
        }
    }

    /**
     * The relogin flag is saved before any notification, so the request persists even when the
     * name is null and nothing is shown.
     */
    public static void notifyReconnect(Context context) {
        User auth = Prefs.getAuth();
        if (auth != null) {
            auth.setRequestRelogin(true);
            Prefs.saveUser(auth);

            String name = DataManager.getInstance(context).getName();
            if (name != null) {
                MSANotificationManager builder = MSANotificationManager.getInstance();
                MSANotification notif = builder.build(4,
                        StringsManager.getAsString(R.string.session_expired),
                        StringsManager.getAsString(R.string.please_reconnect, name),
                        context, SplashActivity.class);
                builder.display(notif, context);
            }

            // The broadcast is sent whether or not a notification was shown. An exception thrown
            // while sending is printed and swallowed, so it does not escape this method.
            try {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.raldeto.ponds.REQUEST_NEW_LOGIN");
                context.sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike notifyReconnect, there is no null check on the stored user before setUpdateRequired
     * is called.
     */
    public static void notifyUpdate(Context context) {
        User auth = Prefs.getAuth();
        auth.setUpdateRequired(1417);
        Prefs.saveUser(auth);

        String name = DataManager.getInstance(context).getName();
        if (name != null) {
            MSANotificationManager builder = MSANotificationManager.getInstance();
            // Id 2 is posted with Intent.ACTION_VIEW and a store Uri, so tapping it opens the
            // app's store listing rather than an app screen.
            MSANotification notif = builder.build(2,
                    StringsManager.getAsString(R.string.update_required),
                    StringsManager.getAsString(R.string.notif_update_required_subtit, name),
                    context, Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldeto.ponds.skinadvisorlive"));
            builder.display(notif, context);
        }

        // Sent after the stored user is updated, so receivers that read Prefs see the
        // update-required value already saved.
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.raldeto.ponds.UPDATE_REQUIRED");
            context.sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ids 6, 9, 10 and 1000 have names. Any other id, including 11, 12 and card ids such as
     * 1005, returns an empty string rather than null.
     */
    public static String getNotificationName(int id) {
        String notifName;
        switch (id) {
            case 9:
                notifName = "no_activity";
                break;
            case 10:
                notifName = "low_skin_index";
                break;
            case 6:
                notifName = "routine_completion";
                break;
            case 1000:
                notifName = "new_content_card";
                break;
            default:
                notifName = "";
                break;
        }
        return notifName;
    }

    public static void cancellAllNotifications() {
        // Reaches the system service through the application instance, so it needs no Context
        // argument. cancelAll removes every notification this app has posted, whatever its id.
        NotificationManager notificationManager = (NotificationManager) MSAApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
