/*
 * Records user-facing app events in two places at once: the Firebase Analytics service and a local
 * AnalyticsLog record handed to DataManager.saveAnalyticsLog. Every public register method follows
 * the same path. It gets the FirebaseAnalytics instance for the MSAApplication singleton and fills
 * a Bundle whose ITEM_ID and ITEM_NAME are both the event name and whose CONTENT_TYPE is a
 * category string. It then refreshes the user id and culture through setUserProperties, logs the
 * event, and builds a matching AnalyticsLog with the same event name, category and parameters. The
 * class keeps no state of its own beyond its string constants, so the methods can be called in any
 * order.
 */
package com.raldeto.ponds.skinadvisorlive.data;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinRegime;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncNotifManager;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

/**
 * Static-only utility: the methods share nothing except the constants below, and each call
 * rebuilds its Bundle and AnalyticsLog from scratch, so one event's parameters never leak into
 * another.
 */
public class AnalyticsManager {

    /**
     * Event names: each string is both the Firebase event name and the ITEM_ID/ITEM_NAME value,
     * and it is also the first argument of the local AnalyticsLog. These fields are not declared
     * final, so whatever value a field holds when a method runs is what both sinks record.
     */
    public static String EVENT_APP_OPENED = "EventAppOpened";
    public static String EVENT_SIGN_OUT = "EventSignOut";
    public static String EVENT_PROFILE_DELETED = "EventProfileDeleted";
    public static String EVENT_NAVIGATION = "EventNavigation";
    public static String EVENT_NOTIFICATION_CLICKED = "EventNotificationClicked";
    /**
     * The recorded string is "EventNotificationShown", not a word built from the field name, so
     * reports must be filtered on that spelling.
     */
    public static String EVENT_NOTIFICATION_SHOWED = "EventNotificationShown";
    /**
     * Although the field says settings, the recorded name is "EventNotificationSettingsEdited";
     * registerEventSettingsChanged sends every setting change under this one name and tells them
     * apart by PARAM_TYPE.
     */
    public static String EVENT_SETTINGS_EDITED = "EventNotificationSettingsEdited";
    public static String EVENT_TASK_CARD_DISPLAYED = "EventTaskCardDisplayed";
    public static String EVENT_TASK_CARD_CLICKED = "EventTaskCardClicked";
    public static String EVENT_TASK_CARD_COMPLETED = "EventTaskCardCompleted";
    public static String EVENT_TASK_CARD_VIEWED = "EventTaskCardViewed";
    public static String EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_DISPLAYED = "EventTaskCardProductsDisplayed";
    public static String EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_CLICKED = "EventTaskCardProductsClicked";
    public static String EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_LEARN_MORE = "EventTaskCardProductsLearnMore";
    public static String EVENT_CONTENT_CARD_DISPLAYED = "EventContentCardDisplayed";
    public static String EVENT_CONTENT_CARD_CLICKED = "EventContentCardClicked";
    public static String EVENT_CONTENT_CARD_LIKED = "EventContentCardLiked";
    public static String EVENT_CONTENT_CARD_VIEWED = "EventContentCardViewed";
    public static String EVENT_CONTENT_CARD_SCROLLED = "EventContentCardScrolled";
    public static String EVENT_CONTENT_CARD_CLOSED = "EventContentCardClosed";
    public static String EVENT_CONTENT_CARD_MEDIA = "EventContentCardMedia";
    public static String EVENT_CONTENT_CARD_URL = "EventContentCardURL";
    public static String EVENT_CONTENT_CARD_SERVED = "EventContentCardServed";
    public static String EVENT_CONTENT_CARD_SHARED = "EventContentCardShared";
    public static String EVENT_INSIGHT_CARD_DISPLAYED = "EventInsightCardDisplayed";
    public static String EVENT_INSIGHT_CARD_CLICKED = "EventInsightCardClicked";
    public static String EVENT_INSIGHT_CARD_VIEWED = "EventInsightCardViewed";
    public static String EVENT_PHOTO_TAKEN = "EventPhotoTaken";
    public static String EVENT_PROFILE_INFO_GIVEN = "EventProfileInfoGiven";
    public static String EVENT_PROFILE_INFO_EDITED = "EventProfileInfoEdited";
    public static String EVENT_SKIN_ANALYSIS_INFO_PROVIDED = "EventSkinAnalysisInfoProvided";
    public static String EVENT_SKIN_ANALYSIS_INFO_INTERACTION = "EventSkinAnalysisInfoInteraction";
    public static String EVENT_SKIN_ANALYSIS_IDEAL_SKIN_CLICKED = "EventIdealSkinClicked";
    public static String EVENT_SKIN_ANALYSIS_IDEAL_SKIN_INTERACTION = "EventIdealSkinSliderInteraction";
    public static String EVENT_SKIN_REGIME_IDENTIFICATION_OR_UPDATE = "EventSkinRegimeIdOrUpdate";
    public static String EVENT_SKIN_GOAL_IDENTIFICATION_OR_UPDATE = "EventSkinGoalIdOrUpdate";
    public static String EVENT_SKIN_TYPE_IDENTIFICATION_OR_UPDATE = "EventSkinTypeIdOrUpdate";
    public static String EVENT_CONVERSATION_INITIATED_BY_USER = "EventConversationInitiatedByUser";
    public static String EVENT_CONVERSATION_INITIATED_BY_APP = "EventConversationInitiatedByApp";
    public static String EVENT_CONVERSATION_RESPONSE_BY_USER = "EventConversationResponseByUser";
    public static String EVENT_CONVERSATION_EXPIRED = "EventConversationExpired";
    public static String EVENT_CONVERSATION_FINISHED = "EventConversationFinished";
    public static String EVENT_CONVERSATION_SHARED = "EventConversationShared";
    public static String EVENT_USER_FEEDBACK = "EventUserFeedback";
    /**
     * Bundle key under which registerEventFeedback stores the raw feedback text; in the local log
     * the same text goes through setStringParam instead of a dedicated field.
     */
    public static String PARAM_USER_FEEDBACK = "paramUserFeedback";
    /**
     * Both skin index event names are recorded under CONTENT_TYPE_SKIN_INDEX; the dashboard one
     * also carries PARAM_SECONDS_VIEWED.
     */
    public static String EVENT_SII_DISPLAYED_TO_USER = "EventSkinIndexDisplayedToUser";
    public static String EVENT_SII_DASHBOARD_DISPLAYED_TO_USER = "EventSkinIndexDashboardDisplayed";

    /**
     * Category strings written to FirebaseAnalytics.Param.CONTENT_TYPE and to the local log; each
     * register method hard-codes which one it uses, grouping events for reporting.
     */
    public static String CONTENT_TYPE_GENERAL_USE = "AppGeneralUse";
    public static String CONTENT_TYPE_SKIN_PROFILE = "UserProfile";
    public static String CONTENT_TYPE_SKIN_ANALYSIS = "SkinAnalysis";
    public static String CONTENT_TYPE_SKIN_INDEX = "SkinIndex";
    public static String CONTENT_TYPE_SKIN_PROGRAM = "SkinProgram";

    /**
     * The card categories record names that differ from their fields: task cards as
     * "RoutineCards", content cards as "DiscoverCards", insight cards as "LifeCards". A report
     * that filters on these values must use the recorded strings.
     */
    public static String CONTENT_TYPE_TASK_CARDS = "RoutineCards";
    public static String CONTENT_TYPE_CONTENT_CARDS = "DiscoverCards";
    public static String CONTENT_TYPE_INSIGHT_CARDS = "LifeCards";
    public static String CONTENT_TYPE_CHATBOT_FLOWS = "ChatbotFlows";

    /**
     * Parameter keys for the Firebase Bundle. Unlike the event and category fields above, these
     * are final. The local AnalyticsLog does not use these keys; it takes each value through a
     * typed setter such as setParamTaskCardId.
     */
    public static final String PARAM_TASK_CARD_ID = "paramRoutineCardId";
    public static final String PARAM_CONTENT_CARD_ID = "paramDiscoverCardId";
    /**
     * Shared by every duration event: task, content and insight card views, content media,
     * conversation expiry and finish, and the skin index dashboard. Most of these clamp the value
     * to zero or more first.
     */
    public static final String PARAM_SECONDS_VIEWED = "paramSecondsViewed";
    public static final String PARAM_MEDIA_URL = "paramMediaURL";
    public static final String PARAM_URL = "paramURL";
    public static final String PARAM_TYPE = "paramType";
    /**
     * The skin type and skin regime ids are written to the Bundle as strings via String.valueOf,
     * not with putInt, while the local log receives the original value.
     */
    public static final String PARAM_SKIN_TYPE_ID = "paramSkinTypeId";
    public static final String PARAM_SKIN_REGIME_ID = "paramSkinRegimeId";
    public static final String PARAM_SKIN_GOAL = "paramSkinGoal";
    public static final String PARAM_CHATBOT_FLOW_ID = "paramChatbotFlowId";
    /**
     * The insight card methods write whatever string they receive under this key; the two TYPE
     * constants that follow are fixed values of the same kind.
     */
    public static final String PARAM_INSIGHT_CARD_TYPE = "paramInsightCardType";
    public static final String INSIGHT_CARD_TYPE_ENVIRONMENT = "typeEnvironment";
    public static final String INSIGHT_CARD_TYPE_LIFESTYLE = "typeLifestyle";
    /**
     * Fixed navigation strings. registerNavigation stores the string it is given under PARAM_TYPE
     * and in the log's paramType, so a value passed there shows up unchanged in both sinks.
     */
    public static final String NAVIGATION_TYPE_SIDE_PROGRAM = "sideProgram";
    public static final String NAVIGATION_TYPE_SIDE_ANALYSIS = "sideAnalysis";
    public static final String NAVIGATION_TYPE_SIDE_PROFILE = "sideProfile";
    public static final String NAVIGATION_TYPE_SIDE_INVITE = "sideInvite";
    public static final String NAVIGATION_TYPE_SIDE_HELP = "sideHelp";
    public static final String NAVIGATION_TYPE_SIDE_SETTINGS = "sideSettings";
    public static final String NAVIGATION_TYPE_SIDE_SIGN_OUT = "sideSignOut";
    public static final String NAVIGATION_TYPE_BOTTOM_SKININDEX = "bottomSkinIndex";
    public static final String NAVIGATION_TYPE_BOTTOM_PROGRAM = "bottomProgram";
    public static final String NAVIGATION_TYPE_BOTTOM_CHAT = "bottomChat";

    /**
     * Holds the notification name that SyncNotifManager.getNotificationName returns, not the
     * numeric id the caller passes.
     */
    public static final String PARAM_NOTIFICATION = "paramNotification";
    public static final String PARAM_SETTING_VALUE = "paramSettingValue";

    /**
     * Product ids travel to Firebase as strings under this key (42 becomes "42"), while the local
     * log receives the int through setParamProductId.
     */
    public static final String PARAM_PRODUCT_ID = "paramProductId";

    public static final String ANALYTICS_PREFERENCES = "AnalyticsPreferences";

    /**
     * These three product events are the only ones here that record both a product id and a task
     * card id in a single event.
     */
    public static final String EVENT_TASK_CARD_PRODUCT_BUY_NOW = "EventTaskCardProductBuyNow";
    public static final String EVENT_TASK_CARD_PRODUCT_VIEW_REVIEW = "EventTaskCardProductViewReview";
    public static final String EVENT_TASK_CARD_PRODUCT_NEW_REVIEW = "EventTaskCardNewProductReview";


    /**
     * Logs the app-open event under the general-use category and then marks the open in Prefs.
     * Because Prefs.setAppOpened runs last, the flag is set only after both the Firebase event and
     * the local log have been handled.
     */
    public static void registerAppOpened() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        // ITEM_ID and ITEM_NAME are deliberately the same event string; every method in the class
        // sets the pair this way.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_APP_OPENED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_APP_OPENED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_GENERAL_USE);

        // Runs before logEvent in every method, so the user id and culture property are refreshed
        // on each event and not only once at startup.
        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_APP_OPENED, bundle);

        // The local copy mirrors the Firebase event: same name and same category, and in other
        // methods the same parameter values passed through AnalyticsLog's chained setters.
        AnalyticsLog log = new AnalyticsLog(EVENT_APP_OPENED, CONTENT_TYPE_GENERAL_USE);
        DataManager.saveAnalyticsLog(log);
        // The open is recorded in both sinks before this preference is set.
        Prefs.setAppOpened();
    }

    /**
     * Sets the Firebase user id from Utils.getUUID() and, when a culture is stored, a "culture"
     * user property holding its culture code. It is called from every public method just before
     * logEvent.
     */
    private static void setUserProperties(FirebaseAnalytics mFirebaseAnalytics) {
        // The id is re-read from Utils on every call, so any change to the stored UUID takes
        // effect on the next event without further setup.
        mFirebaseAnalytics.setUserId(Utils.getUUID());
        Culture culture = Prefs.getCulture();
        // With no stored culture the property is simply not set on this call and no error is
        // raised; events are still logged.
        if (culture != null) {
            mFirebaseAnalytics.setUserProperty("culture", culture.getCultureCode());
        }
    }

    /**
     * Resolves the notification's name from its integer id through SyncNotifManager, and sends
     * that name, not the id, under PARAM_NOTIFICATION and setParamNotification.
     */
    public static void registerEventNotificationClicked(int idNotification) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_NOTIFICATION_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_NOTIFICATION_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_GENERAL_USE);
        // The name is looked up once and the same String reaches both sinks, so Firebase and the
        // local log always agree on it.
        String nameNotification = SyncNotifManager.getNotificationName(idNotification);
        bundle.putString(PARAM_NOTIFICATION, nameNotification);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_NOTIFICATION_CLICKED, bundle);

        // setParamNotification returns the log object, which is why the setter can be chained
        // straight onto the constructor before saving.
        AnalyticsLog log = new AnalyticsLog(EVENT_NOTIFICATION_CLICKED, CONTENT_TYPE_GENERAL_USE)
                .setParamNotification(nameNotification);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a routine (task) card was shown, keyed by its id. The Integer is unboxed by
     * putInt, so a null id throws NullPointerException before anything is logged.
     */
    public static void registerEventTaskCardDisplayed(Integer routineCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        // putInt takes a primitive int, so the Integer is auto-unboxed here; the same holds for
        // every Integer id passed to putInt further down.
        bundle.putInt(PARAM_TASK_CARD_ID, routineCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_DISPLAYED, bundle);

        // The task card id is stored in the local log through the typed setter rather than under
        // the Bundle key.
        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_DISPLAYED, CONTENT_TYPE_TASK_CARDS)
                .setParamTaskCardId(routineCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Same shape as the displayed event, but recorded as a click on the routine card; the card id
     * goes to both sinks.
     */
    public static void registerEventTaskCardClicked(Integer routineCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putInt(PARAM_TASK_CARD_ID, routineCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_CLICKED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_CLICKED, CONTENT_TYPE_TASK_CARDS)
                .setParamTaskCardId(routineCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records completion of a routine card with the same id handling as the displayed and clicked
     * events.
     */
    public static void registerEventTaskCardCompleted(Integer routineCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_COMPLETED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_COMPLETED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putInt(PARAM_TASK_CARD_ID, routineCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_COMPLETED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_COMPLETED, CONTENT_TYPE_TASK_CARDS)
                .setParamTaskCardId(routineCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records how long a routine card was viewed. The duration is clamped to zero or more first,
     * so both sinks receive the clamped value.
     */
    public static void registerEventTaskCardViewed(Integer routineCardId, Integer secondsViewed) {
        // Negative durations become 0 (for example -3 is recorded as 0, while 12 stays 12). A null
        // Integer throws NullPointerException here on unboxing before any logging starts.
        secondsViewed = Math.max(secondsViewed, 0);

        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_VIEWED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_VIEWED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        // The card id and the duration go into the same Bundle, so a single Firebase event carries
        // both values.
        bundle.putInt(PARAM_TASK_CARD_ID, routineCardId);
        bundle.putInt(PARAM_SECONDS_VIEWED, secondsViewed);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_VIEWED, bundle);

        // Both setters are chained on the one log object, keeping the local record in step with
        // the Bundle.
        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_VIEWED, CONTENT_TYPE_TASK_CARDS)
                .setParamTaskCardId(routineCardId)
                .setParamSecondsViewed(secondsViewed);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a content (discover) card was shown. The id goes to Firebase under
     * PARAM_CONTENT_CARD_ID and to the local log through setParamContentCardId.
     */
    public static void registerEventContentCardDisplayed(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_DISPLAYED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_DISPLAYED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a click on a content card; apart from the event name it is identical to the
     * displayed event.
     */
    public static void registerEventContentCardClicked(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_CLICKED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_CLICKED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a content card was served. It uses the same id-only payload as the other
     * content-card events and differs only in event name.
     */
    public static void registerEventContentCardServed(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_SERVED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_SERVED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_SERVED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_SERVED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a content card was shared, keyed only by the card id.
     */
    public static void registerEventContentCardShared(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_SHARED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_SHARED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_SHARED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_SHARED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a like on a content card; the payload is just the card id, so nothing here says
     * whether the card was liked or unliked.
     */
    public static void registerEventContentCardLiked(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_LIKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_LIKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_LIKED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_LIKED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records the viewing time of a content card together with its id.
     */
    public static void registerEventContentCardViewed(Integer discoverCardId, Integer secondsViewed) {
        // Same clamp as the task card view: any negative count is recorded as 0.
        secondsViewed = Math.max(secondsViewed, 0);

        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_VIEWED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_VIEWED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);
        bundle.putInt(PARAM_SECONDS_VIEWED, secondsViewed);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_VIEWED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_VIEWED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId)
                .setParamSecondsViewed(secondsViewed);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a content card was scrolled. Only the card id is sent, with no amount or
     * position.
     */
    public static void registerEventContentCardScrolled(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_SCROLLED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_SCROLLED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_SCROLLED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_SCROLLED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a content card was closed, with the card id as the only parameter.
     */
    public static void registerEventContentCardClosed(Integer discoverCardId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_CLOSED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_CLOSED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        bundle.putInt(PARAM_CONTENT_CARD_ID, discoverCardId);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_CLOSED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_CLOSED, CONTENT_TYPE_CONTENT_CARDS)
                .setParamContentCardId(discoverCardId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records playback or viewing of a media item inside a content card. It is keyed by the media
     * URL string rather than a card id, so no card id is attached to this event.
     */
    public static void registerEventContentCardMedia(String urlMedia, Integer secondsViewed) {
        // Negative seconds are clamped to 0 before being stored in either sink.
        secondsViewed = Math.max(secondsViewed, 0);

        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_MEDIA);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_MEDIA);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        // The URL is stored as given; putString accepts any String, and the local log receives the
        // same value through setParamMediaURL.
        bundle.putString(PARAM_MEDIA_URL,  urlMedia);
        bundle.putInt(PARAM_SECONDS_VIEWED, secondsViewed);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_MEDIA, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_MEDIA, CONTENT_TYPE_CONTENT_CARDS)
                .setParamMediaURL(urlMedia)
                .setParamSecondsViewed(secondsViewed);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that an external URL from a content card was opened. The URL string is the only
     * parameter and is written unchanged to both sinks.
     */
    public static void registerEventContentCardURL(String contentCardExternalURL) {

        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONTENT_CARD_URL);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONTENT_CARD_URL);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CONTENT_CARDS);
        // Stored under PARAM_URL, a key separate from PARAM_MEDIA_URL, so link opens and media
        // views can be told apart in reports.
        bundle.putString(PARAM_URL, contentCardExternalURL);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_CONTENT_CARD_URL, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONTENT_CARD_URL, CONTENT_TYPE_CONTENT_CARDS)
                .setParamURL(contentCardExternalURL);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that an insight (life) card was shown. Insight cards are identified by a type string
     * rather than an id.
     */
    public static void registerEventInsightCardDisplayed(String insightCardType) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_INSIGHT_CARD_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_INSIGHT_CARD_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_INSIGHT_CARDS);
        bundle.putString(PARAM_INSIGHT_CARD_TYPE, insightCardType);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_INSIGHT_CARD_DISPLAYED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_INSIGHT_CARD_DISPLAYED, CONTENT_TYPE_INSIGHT_CARDS)
                .setParamInsightCardType(insightCardType);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records how long an insight card of the given type was viewed, clamped to zero or more.
     */
    public static void registerEventInsightCardViewed(String insightCardType, Integer secondsViewed) {
        // Clamps negative durations to 0, so -1 is stored as 0.
        secondsViewed = Math.max(secondsViewed, 0);

        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_INSIGHT_CARD_VIEWED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_INSIGHT_CARD_VIEWED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_INSIGHT_CARDS);
        bundle.putString(PARAM_INSIGHT_CARD_TYPE, insightCardType);
        bundle.putInt(PARAM_SECONDS_VIEWED, secondsViewed);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_INSIGHT_CARD_VIEWED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_INSIGHT_CARD_VIEWED, CONTENT_TYPE_INSIGHT_CARDS)
                .setParamInsightCardType(insightCardType)
                .setParamSecondsViewed(secondsViewed);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a click on an insight card of the given type.
     */
    public static void registerEventInsightCardClicked(String insightCardType) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_INSIGHT_CARD_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_INSIGHT_CARD_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_INSIGHT_CARDS);
        bundle.putString(PARAM_INSIGHT_CARD_TYPE, insightCardType);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_INSIGHT_CARD_CLICKED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_INSIGHT_CARD_CLICKED, CONTENT_TYPE_INSIGHT_CARDS)
                .setParamInsightCardType(insightCardType);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a photo was taken, under the skin analysis category and with no parameters.
     */
    public static void registerEventPhotoTaken() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_PHOTO_TAKEN);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_PHOTO_TAKEN);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_ANALYSIS);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_PHOTO_TAKEN, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_PHOTO_TAKEN, CONTENT_TYPE_SKIN_ANALYSIS);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that profile information was first provided; it carries no parameters and is filed
     * under the profile category.
     */
    public static void registerEventProfileInfoGiven() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_PROFILE_INFO_GIVEN);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_PROFILE_INFO_GIVEN);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_PROFILE);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_PROFILE_INFO_GIVEN, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_PROFILE_INFO_GIVEN, CONTENT_TYPE_SKIN_PROFILE);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records an edit of profile information. It has the same payload as the given event, so only
     * the event name tells them apart.
     */
    public static void registerEventProfileInfoEdited() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_PROFILE_INFO_EDITED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_PROFILE_INFO_EDITED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_PROFILE);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_PROFILE_INFO_EDITED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_PROFILE_INFO_EDITED, CONTENT_TYPE_SKIN_PROFILE);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that skin analysis information was provided, under the skin analysis category with
     * no parameters.
     */
    public static void registerEventSkinAnalysisInfoProvided() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_ANALYSIS_INFO_PROVIDED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_ANALYSIS_INFO_PROVIDED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_ANALYSIS);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_ANALYSIS_INFO_PROVIDED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_ANALYSIS_INFO_PROVIDED, CONTENT_TYPE_SKIN_ANALYSIS);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a user interaction with skin analysis information, with no parameters.
     */
    public static void registerEventSkinAnalysisInfoInteraction() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_ANALYSIS_INFO_INTERACTION);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_ANALYSIS_INFO_INTERACTION);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_ANALYSIS);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_ANALYSIS_INFO_INTERACTION, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_ANALYSIS_INFO_INTERACTION, CONTENT_TYPE_SKIN_ANALYSIS);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a click on the ideal skin element; it carries no parameters and is filed under skin
     * analysis.
     */
    public static void registerEventIdealSkinClicked() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_ANALYSIS_IDEAL_SKIN_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_ANALYSIS_IDEAL_SKIN_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_ANALYSIS);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_ANALYSIS_IDEAL_SKIN_CLICKED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_ANALYSIS_IDEAL_SKIN_CLICKED, CONTENT_TYPE_SKIN_ANALYSIS);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records an interaction with the ideal skin slider; the recorded name is
     * "EventIdealSkinSliderInteraction".
     */
    public static void registerEventIdealSkinInteraction() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_ANALYSIS_IDEAL_SKIN_INTERACTION);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_ANALYSIS_IDEAL_SKIN_INTERACTION);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_ANALYSIS);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_ANALYSIS_IDEAL_SKIN_INTERACTION, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_ANALYSIS_IDEAL_SKIN_INTERACTION, CONTENT_TYPE_SKIN_ANALYSIS);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a skin regime being identified or updated. skinRegime must be non-null, since
     * getId() is called on it for both sinks.
     */
    public static void registerEventSkinRegimeIdentificationOrUpdate(SkinRegime skinRegime) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_REGIME_IDENTIFICATION_OR_UPDATE);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_REGIME_IDENTIFICATION_OR_UPDATE);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_PROFILE);
        // The id is turned into a string for Firebase with String.valueOf, while the local log
        // below receives the value from getId() directly.
        bundle.putString(PARAM_SKIN_REGIME_ID, String.valueOf(skinRegime.getId()));

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_REGIME_IDENTIFICATION_OR_UPDATE, bundle);

        // getId() is called a second time here rather than reusing the first result, so both sinks
        // see the same value only while the regime object is unchanged between the two calls.
        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_REGIME_IDENTIFICATION_OR_UPDATE, CONTENT_TYPE_SKIN_PROFILE)
                .setParamSkinRegimeId(skinRegime.getId());
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a skin goal being identified or updated, keyed by the goal's code string. The
     * parameter named skinProgram holds a SkinGoal and must be non-null.
     */
    public static void registerEventSkinGoalIdentificationOrUpdate(SkinGoal skinProgram) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_GOAL_IDENTIFICATION_OR_UPDATE);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_GOAL_IDENTIFICATION_OR_UPDATE);
        // This event is filed under the skin program category, while the regime and type events
        // use the profile category.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_PROGRAM);
        // The code string is written as-is to both sinks; getCode() is called once for each.
        bundle.putString(PARAM_SKIN_GOAL, skinProgram.getCode());

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_GOAL_IDENTIFICATION_OR_UPDATE, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_GOAL_IDENTIFICATION_OR_UPDATE, CONTENT_TYPE_SKIN_PROGRAM)
                .setParamSkinGoal(skinProgram.getCode());
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a skin type being identified or updated. The int id is sent to Firebase as a string
     * (3 becomes "3") and to the local log as a number.
     */
    public static void registerEventSkinTypeIdentificationOrUpdate(int skinTypeId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SKIN_TYPE_IDENTIFICATION_OR_UPDATE);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SKIN_TYPE_IDENTIFICATION_OR_UPDATE);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_PROFILE);
        // String conversion keeps the Bundle value consistent with the regime id, which is also
        // sent as a string.
        bundle.putString(PARAM_SKIN_TYPE_ID, String.valueOf(skinTypeId));

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SKIN_TYPE_IDENTIFICATION_OR_UPDATE, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SKIN_TYPE_IDENTIFICATION_OR_UPDATE, CONTENT_TYPE_SKIN_PROFILE)
                .setParamSkinTypeId(skinTypeId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a chatbot conversation started by the user, keyed by its flow id. The flow id is
     * added to the Bundle after setUserProperties, which is harmless because the Bundle is only
     * read at logEvent.
     */
    public static void registerEventConversationInitiatedByUser(Integer flowId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONVERSATION_INITIATED_BY_USER);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONVERSATION_INITIATED_BY_USER);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        // Unboxes the Integer flow id, so a null id throws NullPointerException before the event
        // is logged.
        bundle.putInt(PARAM_CHATBOT_FLOW_ID, flowId);
        mFirebaseAnalytics.logEvent(EVENT_CONVERSATION_INITIATED_BY_USER, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONVERSATION_INITIATED_BY_USER, CONTENT_TYPE_CHATBOT_FLOWS)
                .setParamChatbotFlowId(flowId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a conversation started by the app; apart from the event name it matches the
     * user-initiated event.
     */
    public static void registerEventConversationInitiatedByApp(Integer flowId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONVERSATION_INITIATED_BY_APP);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONVERSATION_INITIATED_BY_APP);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        bundle.putInt(PARAM_CHATBOT_FLOW_ID, flowId);
        mFirebaseAnalytics.logEvent(EVENT_CONVERSATION_INITIATED_BY_APP, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONVERSATION_INITIATED_BY_APP, CONTENT_TYPE_CHATBOT_FLOWS)
                .setParamChatbotFlowId(flowId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a user's reply within a chatbot flow, keyed by the flow id.
     */
    public static void registerEventConversationResponseByUser(Integer flowId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONVERSATION_RESPONSE_BY_USER);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONVERSATION_RESPONSE_BY_USER);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        bundle.putInt(PARAM_CHATBOT_FLOW_ID, flowId);
        mFirebaseAnalytics.logEvent(EVENT_CONVERSATION_RESPONSE_BY_USER, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONVERSATION_RESPONSE_BY_USER, CONTENT_TYPE_CHATBOT_FLOWS)
                .setParamChatbotFlowId(flowId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a conversation was shared, with the flow id as its only parameter.
     */
    public static void registerEventConversationShared(Integer flowId) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONVERSATION_SHARED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONVERSATION_SHARED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        bundle.putInt(PARAM_CHATBOT_FLOW_ID, flowId);
        mFirebaseAnalytics.logEvent(EVENT_CONVERSATION_SHARED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONVERSATION_SHARED, CONTENT_TYPE_CHATBOT_FLOWS)
                .setParamChatbotFlowId(flowId);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a conversation that expired, with its flow id and duration in seconds. The duration
     * is stored under PARAM_SECONDS_VIEWED, the same key the card view events use.
     */
    public static void registerEventConversationExpired(Integer flowId, int seconds) {
        // A negative duration becomes 0; for example, -5 is recorded as 0.
        seconds = Math.max(seconds, 0);
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONVERSATION_EXPIRED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONVERSATION_EXPIRED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        bundle.putInt(PARAM_CHATBOT_FLOW_ID, flowId);
        bundle.putInt(PARAM_SECONDS_VIEWED, seconds);

        // Writes the clamped duration to the Android debug log before sending, as a way to check
        // values on a device.
        Log.d("Analytics", "Conversation seconds: " +  seconds);

        mFirebaseAnalytics.logEvent(EVENT_CONVERSATION_EXPIRED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONVERSATION_EXPIRED, CONTENT_TYPE_CHATBOT_FLOWS)
                .setParamChatbotFlowId(flowId)
                .setParamSecondsViewed(seconds);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a conversation that finished normally, with the same flow id and clamped duration as
     * the expired event; only the event name differs.
     */
    public static void registerEventConversationFinished(Integer flowId, int seconds) {
        seconds = Math.max(seconds, 0);
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_CONVERSATION_FINISHED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_CONVERSATION_FINISHED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        bundle.putInt(PARAM_CHATBOT_FLOW_ID, flowId);
        bundle.putInt(PARAM_SECONDS_VIEWED, seconds);

        Log.d("Analytics", "Conversation seconds: " +  seconds);

        mFirebaseAnalytics.logEvent(EVENT_CONVERSATION_FINISHED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_CONVERSATION_FINISHED, CONTENT_TYPE_CHATBOT_FLOWS)
                .setParamChatbotFlowId(flowId)
                .setParamSecondsViewed(seconds);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records free-text user feedback. It is filed under the chatbot flows category and sends the
     * text unchanged to Firebase and the local log.
     */
    public static void registerEventFeedback(String feedback) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_USER_FEEDBACK);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_USER_FEEDBACK);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_CHATBOT_FLOWS);

        setUserProperties(mFirebaseAnalytics);
        // The text goes in under PARAM_USER_FEEDBACK; Firebase treats it like any other string
        // parameter.
        bundle.putString(PARAM_USER_FEEDBACK, feedback);

        mFirebaseAnalytics.logEvent(EVENT_USER_FEEDBACK, bundle);

        // The local log has no dedicated feedback field here, so the text goes into the generic
        // string parameter, the same slot registerEventSettingsChanged uses for its value.
        AnalyticsLog log = new AnalyticsLog(EVENT_USER_FEEDBACK, CONTENT_TYPE_CHATBOT_FLOWS)
                .setStringParam(feedback);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that the skin index was shown to the user, with no parameters, under the skin index
     * category.
     */
    public static void registerEventSkinImpactIndexDisplayed() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SII_DISPLAYED_TO_USER);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SII_DISPLAYED_TO_USER);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_INDEX);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SII_DISPLAYED_TO_USER, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SII_DISPLAYED_TO_USER, CONTENT_TYPE_SKIN_INDEX);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records how long the skin index dashboard was shown. The seconds are written under
     * PARAM_SECONDS_VIEWED and to setParamSecondsViewed as the caller passes them.
     */
    public static void registerEventSkinImpactIndexDashboardDisplayed(int seconds) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SII_DASHBOARD_DISPLAYED_TO_USER);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SII_DASHBOARD_DISPLAYED_TO_USER);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_INDEX);
        // The dashboard time is added as an int before the user properties are set; it is the only
        // parameter of this event.
        bundle.putInt(PARAM_SECONDS_VIEWED, seconds);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SII_DASHBOARD_DISPLAYED_TO_USER, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SII_DASHBOARD_DISPLAYED_TO_USER, CONTENT_TYPE_SKIN_INDEX)
                .setParamSecondsViewed(seconds);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a recommended product on a routine card was shown, keyed only by product id.
     * The id is a string in Firebase and an int in the local log.
     */
    public static void registerTaskProductDisplayed(int idProduct) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_DISPLAYED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        // String.valueOf of a primitive int never yields null, so this key is always present in
        // the Bundle.
        bundle.putString(PARAM_PRODUCT_ID, String.valueOf(idProduct));

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_DISPLAYED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_DISPLAYED, CONTENT_TYPE_TASK_CARDS)
                .setParamProductId(idProduct);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a click on a recommended product, with the same id handling as the displayed event.
     */
    public static void registerTaskProductClicked(int idProduct) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_CLICKED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putString(PARAM_PRODUCT_ID, String.valueOf(idProduct));

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_CLICKED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_CLICKED, CONTENT_TYPE_TASK_CARDS)
                .setParamProductId(idProduct);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records the learn-more action on a recommended product, keyed by product id.
     */
    public static void registerTaskProductLearnMore(int idProduct) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_LEARN_MORE);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_LEARN_MORE);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putString(PARAM_PRODUCT_ID, String.valueOf(idProduct));

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_LEARN_MORE, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_RECOMMENDED_PRODUCTS_LEARN_MORE, CONTENT_TYPE_TASK_CARDS)
                .setParamProductId(idProduct);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a buy-now action on a product within a routine card. It carries both the product id
     * (as a string) and the task card id (as an int) in the Bundle, and both through typed setters
     * in the local log.
     */
    public static void registerTaskProductBuyNow(Integer idTaskCard, int idProduct) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_PRODUCT_BUY_NOW);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_PRODUCT_BUY_NOW);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putString(PARAM_PRODUCT_ID, String.valueOf(idProduct));
        // The Integer task card id is unboxed here, so a null id throws NullPointerException
        // before logging.
        bundle.putInt(PARAM_TASK_CARD_ID, idTaskCard);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_PRODUCT_BUY_NOW, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_PRODUCT_BUY_NOW, CONTENT_TYPE_TASK_CARDS)
                .setParamProductId(idProduct)
                .setParamTaskCardId(idTaskCard);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that product reviews were viewed, with the same two ids and conversions as the
     * buy-now event.
     */
    public static void registerTaskProductViewReview(Integer idTaskCard, int idProduct) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_PRODUCT_VIEW_REVIEW);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_PRODUCT_VIEW_REVIEW);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putString(PARAM_PRODUCT_ID, String.valueOf(idProduct));
        bundle.putInt(PARAM_TASK_CARD_ID, idTaskCard);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_PRODUCT_VIEW_REVIEW, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_PRODUCT_VIEW_REVIEW, CONTENT_TYPE_TASK_CARDS)
                .setParamProductId(idProduct)
                .setParamTaskCardId(idTaskCard);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a new product review was started or written, again carrying both the product id
     * and the task card id.
     */
    public static void registerTaskProductNewReview(Integer idTaskCard, int idProduct) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_TASK_CARD_PRODUCT_NEW_REVIEW);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_TASK_CARD_PRODUCT_NEW_REVIEW);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_TASK_CARDS);
        bundle.putString(PARAM_PRODUCT_ID, String.valueOf(idProduct));
        bundle.putInt(PARAM_TASK_CARD_ID, idTaskCard);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_TASK_CARD_PRODUCT_NEW_REVIEW, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_TASK_CARD_PRODUCT_NEW_REVIEW, CONTENT_TYPE_TASK_CARDS)
                .setParamProductId(idProduct)
                .setParamTaskCardId(idTaskCard);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a sign-out under the general-use category. setUserProperties still runs first, so
     * the event is attributed to the current UUID and culture.
     */
    public static void registerSignOut() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SIGN_OUT);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SIGN_OUT);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_GENERAL_USE);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SIGN_OUT, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_SIGN_OUT, CONTENT_TYPE_GENERAL_USE);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records navigation to a screen or section. The type string is written unchanged under
     * PARAM_TYPE and to the log's paramType.
     */
    public static void registerNavigation(String type) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_NAVIGATION);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_NAVIGATION);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_GENERAL_USE);
        // No check is made that the type is one of the NAVIGATION_TYPE strings; any value passed
        // is recorded.
        bundle.putString(PARAM_TYPE, type);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_NAVIGATION, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_NAVIGATION, CONTENT_TYPE_GENERAL_USE)
                .setParamType(type);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that a notification was shown. Like the clicked event, it turns the integer id into
     * a name through SyncNotifManager and records that name in both sinks.
     */
    public static void registerEventNotificationShowed(int idNotification) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_NOTIFICATION_SHOWED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_NOTIFICATION_SHOWED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_GENERAL_USE);
        // The lookup result is used as-is, so whatever getNotificationName returns for an unknown
        // id is what both sinks store.
        String nameNotification = SyncNotifManager.getNotificationName(idNotification);
        bundle.putString(PARAM_NOTIFICATION, nameNotification);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_NOTIFICATION_SHOWED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_NOTIFICATION_SHOWED, CONTENT_TYPE_GENERAL_USE)
                .setParamNotification(nameNotification);
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records a change to a boolean setting. The setting is identified by the type string and its
     * new value is sent as text.
     */
    public static void registerEventSettingsChanged(String type, boolean value) {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_SETTINGS_EDITED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_SETTINGS_EDITED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_GENERAL_USE);
        bundle.putString(PARAM_TYPE, type);
        // The boolean becomes "true" or "false", and the same text goes to the local log's generic
        // string parameter below.
        bundle.putString(PARAM_SETTING_VALUE, String.valueOf(value));

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_SETTINGS_EDITED, bundle);

        // Type and value are chained onto the one log object, so Firebase and the local record
        // carry the same pair.
        AnalyticsLog log = new AnalyticsLog(EVENT_SETTINGS_EDITED, CONTENT_TYPE_GENERAL_USE)
                .setParamType(type)
                .setStringParam(String.valueOf(value));
        DataManager.saveAnalyticsLog(log);
    }

    /**
     * Records that the profile was deleted, under the profile category and with no parameters.
     * User properties are still refreshed before logEvent, as in every other method.
     */
    public static void registerProfileDeleted() {
        MSAApplication app = MSAApplication.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, EVENT_PROFILE_DELETED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, EVENT_PROFILE_DELETED);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SKIN_PROFILE);

        setUserProperties(mFirebaseAnalytics);
        mFirebaseAnalytics.logEvent(EVENT_PROFILE_DELETED, bundle);

        AnalyticsLog log = new AnalyticsLog(EVENT_PROFILE_DELETED, CONTENT_TYPE_SKIN_PROFILE);
        DataManager.saveAnalyticsLog(log);
    }

}
