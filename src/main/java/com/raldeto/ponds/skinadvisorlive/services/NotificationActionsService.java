package com.raldeto.ponds.skinadvisorlive.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.event.TaskDoneEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.MSANotificationAction;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.utils.MSANotificationManager;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.util.Date;

/**
 * Performs the action a user picked on a notification (marks the routine of its "date" extra
 * done: "MorningTaskDone", "EveningTaskDone", "BothTasksDone"; "None" does nothing), then removes
 * the notification.
 */
public class NotificationActionsService extends IntentService {
    private static final String EXTRA_NOTIF_ID = "notifId";

    public NotificationActionsService() {
        super("NotificationActionsService");
    }

    public static PendingIntent createIntent(Context context, MSANotificationAction action, int notifId) {
        Intent intent = new Intent(context, NotificationActionsService.class);
        intent.setAction(action.action);
        if (action.extras != null) {
            intent.putExtras(action.extras);
        }
        intent.putExtra(EXTRA_NOTIF_ID, notifId);
        // One request code per action, so the pending intents of one notification stay apart
        return PendingIntent.getService(context, (notifId + ":" + action.action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        String day = intent.getStringExtra("date");
        if (day != null) {
            try {
                Date date = DBAdapter.dbDateFormat.parse(day);
                switch (action) {
                    case "BothTasksDone":
                        setDone(date, "M");
                        setDone(date, "E");
                        break;
                    case "MorningTaskDone":
                        setDone(date, "M");
                        break;
                    case "EveningTaskDone":
                        setDone(date, "E");
                        break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        MSANotificationManager.getInstance().clearNotif(intent.getIntExtra(EXTRA_NOTIF_ID, 0));
    }

    private void setDone(Date date, String type) {
        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        dataManager.changeTaskCardDone(date, type, true);
        TaskDay taskDay = dataManager.getTaskDay(date);
        if (taskDay != null) {
            int cardId = type.equals("M") ? taskDay.getMorningTaskCard() : taskDay.getEveningTaskCard();
            AnalyticsManager.registerEventTaskCardCompleted(cardId);
            TaskCard card = dataManager.getTaskCard(cardId);
            if (card != null) {
                // Open screens show the new state
                EventBus.getDefault().post(new TaskDoneEvent(card, NotificationActionsService.class));
            }
        }
    }
}
