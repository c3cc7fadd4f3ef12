/*
 * Runs the background sync for the signed-in user. When the framework calls onPerformSync and the
 * run is allowed, it builds a GoogleApiClient on a freshly prepared Looper and reads the last
 * seven days of Google Fit activity segments into daily lifestyle records. It then calls sync,
 * which fetches the user account, uploads new skin-analysis pictures, recomputes daily SII values
 * and sends every unuploaded local record in one SyncRequest. On the response it marks those
 * records uploaded and stores the server's geolocation readings, chat flows, SII config and task,
 * insight and content cards. The sync thread stays in Looper.loop until
 * closeLooperAndGoogleConnection quits it, so every path must end there; outcomes are kept as
 * UpdateLog rows and failures as I/O errors in the SyncResult.
 */
package com.raldeto.ponds.skinadvisorlive.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.api.FileUtils;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardBaseParagraph;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardTracking;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.EnvironmentInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.InsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.LifestyleInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.SIIInsightCard;
import com.raldeto.ponds.skinadvisorlive.data.model.notifs.NotificationLog;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIVariableConfig;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.ApiErrorList;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.AppVersion;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.SyncRequest;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.SyncResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCardArticle;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.utils.EventsUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.SkinConcern;

/**
 * Acts as its own Google API connection listener and Fit history result callback, so the connect,
 * subscribe and read steps all return into this instance. Fields set in onPerformSync are read by
 * those callbacks later, on the same thread.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener , ResultCallback<DataReadResult> {

    ContentResolver mContentResolver;
    /**
     * SyncResult of the current onPerformSync call. onSyncError increments its I/O exception
     * count, which tells the framework the run failed. It is assigned only when a sync actually
     * proceeds.
     */
    private SyncResult syncResult;
    /**
     * Reused only while still non-null. closeLooperAndGoogleConnection always sets it back to
     * null, so each run normally builds a new client bound to the current thread's handler.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private Context context = null;
    /**
     * Created on the sync thread after Looper.prepare, so Google API callbacks are delivered to
     * this thread's loop instead of the main thread.
     */
    private Handler handler = null;
    /**
     * Taken from the "logout" extra. When true, the sync request carries an empty push id and
     * phone type "L" instead of the Firebase token.
     */
    private boolean isLogout = false;
    /**
     * Static so getCurrentState can report progress without a reference to the running adapter;
     * null means no step is being reported.
     */
    private static String currentState = null;

    /**
     * A new instance is created for each run that passes the checks in onPerformSync.
     */
    private SyncNotifManager syncNotifsManager;

    /**
     * Keeps the context for the DataManager lookups, broadcasts and notifications used throughout
     * the sync.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
        this.context = context;
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
        this.context = context;
    }

    /**
     * Null messages are dropped rather than passed to Log.d.
     */
    private void log(String msg){
        if(msg!=null){
            Log.d("Sync", msg);
        }
    }

    /**
     * Runs on the framework's sync thread. A manual request skips the login and four-hour checks
     * in shouldPerformSync. Looper.prepare gives the thread a message queue so Google API and
     * JSONService callbacks can be delivered to it. Looper.loop then blocks until
     * closeLooperAndGoogleConnection quits the loop, which keeps onPerformSync from returning
     * before the asynchronous chain is finished.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        boolean isManual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
        this.isLogout = extras.getBoolean("logout");
        if (isManual || shouldPerformSync()){
            this.syncNotifsManager = new SyncNotifManager(this.context);
            this.syncResult = syncResult;
            // The Handler created below, and the JSONUtils built in sync with Looper.myLooper(),
            // both bind to the looper prepared here.
            Looper.prepare();
            if (mGoogleApiClient == null) {
                this.handler = new Handler();
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .setHandler(this.handler)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .addApi(Fitness.RECORDING_API)
                        .addApi(Fitness.HISTORY_API)
                        .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                        .build();
            }

            // A client that is already connected gets no new onConnected call, so the lifestyle
            // read is started directly. Otherwise onConnected starts it once connect succeeds, and
            // onConnectionFailed ends the run.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            } else {
                processLifestyle();
            }

            // Blocks here until the loop is quit. All remaining work runs in callbacks dispatched
            // on this thread.
            Looper.loop();
        }
    }

    /**
     * Returns true if the user is logged in and the last sync was at least 4 hours ago.
     */
    private boolean shouldPerformSync(){
        boolean result = true;

        MSAApplication ctx = MSAApplication.getInstance();
        User auth = Prefs.getAuth();
        // A missing auth, or one flagged for relogin, always blocks an automatic sync.
        if(auth==null || auth.isRequestRelogin()){
            result = false;
        }else {
            // Four-hour window: at 12:00, cal becomes 08:00. A last log stamped 09:30 blocks the
            // sync, while one stamped 07:59 allows it. When there is no log at all, the sync is
            // allowed.
            UpdateLog updateLog = (DataManager.getInstance(ctx).getLastSyncLog(true));
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -4);
            if (updateLog != null && updateLog.getTimestampDate().getTime() >= cal.getTimeInMillis()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns every GeoLocation row whose uploaded column is false. Unlike most loaders in this
     * class, a DAO failure is rethrown as a RuntimeException instead of becoming an empty list.
     */
    private List<GeoLocation> getUnuploadedGeolocations(){
        try {
            Dao<GeoLocation, Integer> dao  = DBAdapter.getInstance().getDao(GeoLocation.class);
            return dao.queryForEq("uploaded", false);
        } catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }


    /**
     * Precondition: a logged-in user with a nonzero id and a chosen skin program with a nonzero
     * level. Otherwise the loop is closed at once so onPerformSync can return. It is reached from
     * onResult after the Fit read, and again from refreshInit after init data is reloaded. Every
     * branch should end in closeLooperAndGoogleConnection, directly or through errorSync, or the
     * sync thread stays in Looper.loop.
     */
    private void sync(){

        final User auth = Prefs.getAuth();
        final DataManager dataManager = DataManager.getInstance(getContext());

        if(auth!=null && auth.getId()!=0 && dataManager.getSkinProgram()!=null && dataManager.getSkinProgramLevel()!=0){
            log("Sync Started");
            updateState("Refreshing user account");
            // One timestamp serves the whole run. Every UpdateLog written for this run, success or
            // failure, uses it, and later runs use the newest successful one as lastUpdate.
            final Date dateSync = new Date();

            // JSONUtils is bound to this thread's Looper, so the listener callbacks below run on
            // the sync thread.
            final JSONService jsonService = new JSONService(new JSONUtils(Looper.myLooper()));
            jsonService.getUserAccount(new JSONService.DataListener<UserAccount>() {
                @Override
                public void onResponse(UserAccount userAccount) {
                    // Checked first, so an app version the server rejects uploads nothing.
                    if(validateAppVersion(userAccount.getAppVersions(), dateSync)){
                        // lastUpdate is the timestamp of the newest successful sync, or a fixed
                        // fallback when there is none. It decides which favourites, task days and
                        // skin analyses count as new.
                        final String lastUpdate = getLastUpdate();
                        final UserInfo userInfo = dataManager.getUserInfo();
                        final Date progStartDate = new Date(userInfo.getProgramStartTime());

                        updateState("Uploading Skin Analysis");
                        // Pictures are uploaded synchronously before the request is built, because
                        // getSkinAnalysisResultsToUpload only picks rows that uploadSkinAnalysis
                        // marked readyToUpload. A false result ends the run through errorSync,
                        // which also quits the loop.
                        if(!uploadSkinAnalysis(lastUpdate, userAccount.getEncryptKey())){
                            errorSync(0, "Error uploading Skin Analysis pictures", dateSync);
                        }else {

                            // SII is recomputed before the request is assembled, so
                            // getUnuploadedSII below sees the newly created or changed daily
                            // values.
                            calculateSII();

                            // With less than 250 megabytes free in the files directory, the user
                            // is notified and the run ends without calling the sync endpoint.
                            if(Utils.megabytesAvailable(context.getFilesDir())<250){
                                syncNotifsManager.notifyLowStorageSpace();
                                closeLooperAndGoogleConnection();
                            }else if(Prefs.initDataNeedsRefresh()) {
                                // refreshInit calls initialize and, from its success callback,
                                // runs sync again from the start.
                                refreshInit(jsonService, dateSync);
                            }else {
                                final SyncRequest request = new SyncRequest();

                                updateState("Preparing userAccount to sync");
                                // During logout the push id is blanked and the phone type is set
                                // to "L". Otherwise the current Firebase token is sent.
                                if (isLogout) {
                                    request.setPushId("");
                                    request.setPhoneType("L");
                                } else {
                                    request.setPushId(FirebaseInstanceId.getInstance().getToken());
                                }

                                request.setDeviceId(Utils.getUUID());

                                request.setEmail(auth.getEmail());

                                // Includes only skin analyses flagged readyToUpload and not yet
                                // marked uploaded.
                                request.setSkinAnalysis(getSkinAnalysisResultsToUpload());

                                // Favourites and completed task days are selected by lastUpdate.
                                // Chat step logs, manual lifestyle inputs and the lists further
                                // down are selected by their uploaded flag.
                                request.setFavoritesContentCards(dataManager.getFavContentCardsToUpload(lastUpdate));

                                request.setManualLifestyleInputs(dataManager.getUnuploadedManualLifestyleHistories());
                                request.setCompletedTaskCards(dataManager.getTaskDaysToUpload(lastUpdate));
                                request.setChatStepLogs(dataManager.getUnuploadedChatStepLogs());

                                // The response handlers match server geolocations and SII values
                                // to these local lists by position. The lists stored in the
                                // request must therefore stay exactly as they were sent.
                                request.setGeolocations(getUnuploadedGeolocations());
                                request.setLifestyle(dataManager.getUnuploadedLifestyleHistories());
                                request.setSkinImpactIndexHistory(getUnuploadedSII());
                                // Program start time uses the same API date-time format as
                                // lastUpdate.
                                request.setStartDate(JSONService.apiDateTimeFormat.format(progStartDate));

                                // Sends the ids of current content cards plus the latest viewing
                                // record of each card from getViewedContentCards.
                                request.setCurrentContentCardsIds(dataManager.getContentCardsIds(false));
                                request.setAnalyticsLogs(getAnalyticsLogsToUpload());
                                request.setCurrentContentCards(getViewedContentCards());

                                SkinGoal skinProgram = dataManager.getSkinProgram();
                                // Skin goal ids are sent only when a program exists. The entry
                                // check in sync already requires one, so this guard matches that
                                // condition.
                                if (skinProgram != null) {

                                    request.setIdSkinGoal(skinProgram.getId());
                                    request.setPrimaryIdSkinGoal(userInfo.getIdPrimarySkinGoal());
                                    request.setSecondaryIdSkinGoal(userInfo.getIdSecondarySkinGoal());
                                }
                                request.setLevel(dataManager.getSkinProgramLevel());
                                request.setLastUpdate(lastUpdate);

                                // A pending profile save is issued on the same service. No
                                // listener is passed, so the sync does not wait for its result.
                                if (Prefs.saveProfileRequired()) {
                                    jsonService.saveUser();
                                }

                                updateState("Requesting sync");
                                // Response handling runs in order. It first marks the sent rows as
                                // uploaded, then stores the server data, with each later store
                                // running only if the earlier ones succeeded.
                                jsonService.sync(request, new JSONService.DataListener<SyncResponse>() {
                                    @Override
                                    public void onResponse(SyncResponse data) {

                                        try {
                                            log("onResponse");
                                            // A null body, or a logout during the request, ends
                                            // handling here; the finally block still quits the
                                            // loop.
                                            if (data == null || Prefs.getAuth() == null) {
                                                return;
                                            }

                                            // Checked again because the sync response carries its
                                            // own version list.
                                            if (!validateAppVersion(data.appVersions, dateSync)) {
                                                return;
                                            }

                                            // Marks are applied to the exact objects that were
                                            // sent, so rows created while the request was in
                                            // flight stay unuploaded for the next run. Skin
                                            // analyses also have their pictures downloaded and
                                            // decrypted at this point.
                                            markAnalysisUploaded(request.getSkinAnalysis(), userAccount.getEncryptKey());
                                            markAnalyticsLogsUploaded(request.getAnalyticsLogs());
                                            markManualLifestyleUploaded(request.getManualLifestyleInputs());

                                            dataManager.setChatStepLogsUploaded(request.getChatStepLogs());

                                            // Only logged here; the flows are stored by
                                            // saveChatFlows below.
                                            if (data.chatbotFlows != null) {
                                                log("save flows");
                                            }

                                            // res starts from the geolocation result. On the next
                                            // line saveChatFlows is placed before the && so it
                                            // still runs when geolocation storage failed.
                                            boolean res = saveGeolocationData(request.getGeolocations(), data.geolocations);

                                            res = saveChatFlows(data.chatbotFlows) && res;

                                            // Skin types are saved whenever present, regardless of
                                            // res.
                                            if (data.skinTypes != null && data.skinTypes.size() > 0) {
                                                dataManager.saveSkinTypes(data.skinTypes);
                                            }

                                            // From here each store runs only while res is still
                                            // true, so the first failure skips every later store.
                                            if (res) {
                                                res = saveSIIConfig(data.siiVariableConfigs);
                                            }

                                            if (res) {
                                                res = saveSIIUploadedData(request.getSkinImpactIndexHistory(), data.skinImpactIndexHistory);
                                            }

                                            // TASK_CARDS is broadcast after saveTaskCards whatever
                                            // that call returned.
                                            if (res) {
                                                res = saveTaskCards(data.taskCards);
                                                broadcastSyncDone("TASK_CARDS");
                                            }

                                            // Insight cards are optional in the response. When
                                            // they are absent, res carries over unchanged.
                                            if (res && data.insightCards != null) {
                                                res = saveInsightCards(data.insightCards);
                                                broadcastSyncDone("INSIGHT_CARDS");
                                            }

                                            if (res) {
                                                res = saveContentCards(data.contentCards);
                                            }

                                            // A failure writes an unsuccessful UpdateLog with the
                                            // run's timestamp and counts an I/O error. A failed
                                            // log does not advance lastUpdate for the next run.
                                            if (!res) {
                                                saveUpdateLog(dateSync, false, "1 - Error processing sync data.");
                                                onSyncError();
                                            }

                                            if (res) {

                                                updateState(null);

                                                // This successful log is what getLastUpdate returns
                                                // on the next run.
                                                saveUpdateLog(dateSync, true);

                                                // Notifications are raised only after every store
                                                // has succeeded.
                                                syncNotifsManager.notifyTaskCompletion();
                                                syncNotifsManager.notifySII();
                                                syncNotifsManager.notifyActivity();
                                                syncNotifsManager.notifySkinAnalysis();
                                                syncNotifsManager.notifyLife(false);

                                            }

                                            log("Sync finished. Result: " + res);

                                        }finally {
                                            closeLooperAndGoogleConnection();
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        // Errors from the sync call go through errorSync, which
                                        // quits the loop and writes a failed log.
                                        errorSync(code, message, dateSync);
                                    }
                                });
                            }
                        }
                    } else {
                        closeLooperAndGoogleConnection();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    errorSync(code, message, dateSync);
                }
            });

        }else {
            closeLooperAndGoogleConnection();
        }
    }

    /**
     * Reloads init data for the user's culture, then reruns the whole of sync from the callback.
     * Errors go through errorSync with the original run's timestamp.
     */
    private void refreshInit(JSONService jsonService, final Date dateSync) {
        jsonService.initialize(Prefs.getCulture(), new JSONService.DataListener<InitializeResponse>() {
            @Override
            public void onResponse(InitializeResponse data) {
                DataManager.getInstance(context).saveInitData(data, Prefs.getCulture());
                sync();
            }

            @Override
            public void onError(int code, String message) {
                errorSync(code, message, dateSync);
            }
        });
    }

    /**
     * Returns one tracking row per content card. For each card, the correlated subquery picks the
     * row id with the newest openedAt, and the outer query keeps only that row. Example: rows (1,
     * card 5, opened 10:00) and (2, card 5, opened 11:00) yield only row 2. Any failure returns an
     * empty list.
     */
    private List<ContentCardTracking> getViewedContentCards(){
        List<ContentCardTracking> results;
        try {
            Dao<ContentCardTracking, Integer> dao  = DBAdapter.getInstance().getDao(ContentCardTracking.class);
            GenericRawResults<ContentCardTracking> results1 = dao.queryRaw("SELECT c.id,c.contentCardId, c.viewingTime, c.openedAt FROM contentcardtracking c WHERE c.id IN (SELECT id FROM contentcardtracking c2 WHERE c.contentCardId = c2.contentCardId ORDER BY openedAt DESC LIMIT 1)"
                    , new RawRowMapper<ContentCardTracking>() {
                @Override
                public ContentCardTracking mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    // Columns are mapped by position: id, contentCardId and viewingTime as
                    // integers, openedAt as text. A null or non-numeric value throws, falls into
                    // the catch and empties the whole result.
                    return new ContentCardTracking(Integer.valueOf(resultColumns[0]), Integer.valueOf(resultColumns[1]), Integer.valueOf(resultColumns[2]), resultColumns[3]);
                }
            });
            results = results1.getResults();
            // Closing releases the underlying cursor after getResults has read every row.
            results1.close();
        } catch (Exception e) {
            e.printStackTrace();
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * For a disabled version it writes a failed UpdateLog, shows the update notification, counts
     * an I/O error and returns false. The caller decides how the run ends.
     */
    private boolean validateAppVersion(List<AppVersion> appVersions, Date dateSync){
        if(!AppVersion.isCurrentVersionEnabled(appVersions)){
            saveUpdateLog(dateSync, false, "App version incompatible, update required");
            SyncNotifManager.notifyUpdate(this.context);
            onSyncError();
            return false;
        }
        return true;
    }

    /**
     * The SYNC_STATE_UPDATED event tells listeners to read the new value through getCurrentState.
     */
    private static void updateState(String state){
        currentState = state;
        EventsUtils.post(new SimpleEvent(SimpleEventType.SYNC_STATE_UPDATED));
    }

    /**
     * Ends a failed run: it quits the loop first, then writes a failed UpdateLog with the code and
     * message, or a generic connection error when the message is null. Codes 401 and 403 only
     * prompt a reconnect notification and skip onSyncError. Any other code is checked for error
     * code 160002 among the parsed API errors. Example: code 500 with 160002 in the list logs out,
     * broadcasts the logout and counts an I/O error.
     */
    public void errorSync(int code, String message, Date dateSync){
        log("Error connecting");
        closeLooperAndGoogleConnection();
        if(message!=null){
            log(message);
            saveUpdateLog(dateSync, false, "Error API (" + code + "): " + message);
        }else {
            saveUpdateLog(dateSync, false, "0: Connection error");
        }

        if (code == 403 || code == 401){
            SyncNotifManager.notifyReconnect(this.context);
        }else {
            ApiErrorList apiErrorList = JSONService.parseErrors(message);
            boolean deviceIdError = false;
            for (ApiErrorList.Error e: apiErrorList.errors) {
                if (e.code == 160002) {
                    deviceIdError = true;
                    break;
                }
            }
            if (deviceIdError) {
                log("Broadcasting logout");
                broadcastLogout();
            }

            onSyncError();
        }
    }

    /**
     * Quits this thread's Looper so Looper.loop in onPerformSync returns. It disconnects the
     * Google client and always leaves mGoogleApiClient null, so the next run builds a fresh
     * client. SYNC_FINISHED is broadcast on every call.
     */
    private void closeLooperAndGoogleConnection(){

        // Looper.quit stops the loop only after the current message is handled, so the rest of the
        // calling callback still runs to its end.
        Looper looper = Looper.myLooper();
        if(looper!=null){
            looper.quit();
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        // Covers a client that was never connected or that has already disconnected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient = null;
        }

        broadcastSyncDone("SYNC_FINISHED");

    }

    /**
     * For each analysis that was sent, downloads and decrypts its pictures with the account key,
     * then stores the row as uploaded with whatever local URLs downloadSkinAnalysisPictures
     * replaced. A database error stops at the failing row; rows before it stay updated.
     */
    private void markAnalysisUploaded(List<SkinAnalysisResult> skinAnalysis, String decryptKey){
        try {
            Dao<SkinAnalysisResult, Integer> dao = DBAdapter.getInstance().getDao(SkinAnalysisResult.class);
            for (SkinAnalysisResult result: skinAnalysis){
                downloadSkinAnalysisPictures(result, decryptKey);
                result.setUploaded(true);
                dao.update(result);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Returned oldest first by timestamp. The same list instance goes into the request and is
     * later passed to markAnalyticsLogsUploaded.
     */
    private List<AnalyticsLog> getAnalyticsLogsToUpload(){
        List<AnalyticsLog> list = new ArrayList<>();
        try {
            QueryBuilder<AnalyticsLog, ?> qb = DBAdapter.getInstance().getDao(AnalyticsLog.class).queryBuilder();

            qb.where().eq("uploaded", false);
            qb.orderBy("timestamp", true);

            list.addAll(qb.query());
        }catch (SQLException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Flags only the logs that were actually sent, so logs added during the request stay for the
     * next run.
     */
    private void markAnalyticsLogsUploaded(List<AnalyticsLog> list){
        try {
            Dao<AnalyticsLog, Integer> dao = DBAdapter.getInstance().getDao(AnalyticsLog.class);
            for (AnalyticsLog analyticsLog: list){
                analyticsLog.setUploaded(true);
                dao.update(analyticsLog);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Null or empty lists are skipped, since the request may carry no manual inputs.
     */
    private void markManualLifestyleUploaded(List<ManualLifestyleHistory> list){
        try {
            if(list!=null && list.size()>0) {
                log("ManualLifestyleHistory uploaded. Count: " + list.size());
                Dao<ManualLifestyleHistory, Integer> dao = DBAdapter.getInstance().getDao(ManualLifestyleHistory.class);
                for (ManualLifestyleHistory lifestyle : list) {
                    lifestyle.setUploaded(true);
                    dao.update(lifestyle);
                }
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Uploads with no lastUpdate limit by passing a date in the year 1900, so any stored analysis
     * date counts as newer.
     */
    public static boolean uploadSkinAnalysis(String encryptKey){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1900);
        return uploadSkinAnalysis(DBAdapter.dbDateTimeFormat.format(cal.getTime()), encryptKey);
    }

    /**
     * Returns true when nothing needs uploading or every missing picture was uploaded. Returns
     * false when the stored analysis JSON cannot be read or an upload fails. Results go into the
     * SkinAnalysisResult row that matches the last analysis date, created if absent, and the row
     * is marked readyToUpload only after all pictures succeed. Each picture is skipped once its
     * URL is set, so after a failure a later run retries only the rest.
     */
    public static boolean uploadSkinAnalysis(String lastUpdate, String encryptKey){
        //Only a skin analysis newer than the last update is uploaded.
        boolean result;
        String lastSkinAnalysisDate = Prefs.getLastSkinAnalysisDate();
        try {
            // A null lastSkinAnalysisDate means no analysis was ever stored. Both that case and an
            // analysis dated at or before lastUpdate lead to the true result below, with no work
            // done.
            if(lastSkinAnalysisDate!=null && DBAdapter.dbDateTimeFormat.parse(lastSkinAnalysisDate).after(DBAdapter.dbDateTimeFormat.parse(lastUpdate))){
                String res = Utils.getFileText("skinAnalysisResult.json");
                AnalysisResult analysisResult = null;
                if(res!=null) {
                    try {
                        // Malformed JSON leaves analysisResult null, which gives a false result
                        // below.
                        analysisResult = new Gson().fromJson(res, AnalysisResult.class);
                    } catch (JsonSyntaxException e){
                        e.printStackTrace();
                    }
                }

                if(analysisResult!=null){
                    Dao<SkinAnalysisResult, Integer> dao = DBAdapter.getInstance().getDao(SkinAnalysisResult.class);
                    QueryBuilder<SkinAnalysisResult, Integer> qb = dao.queryBuilder();
                    qb.where().eq("analysisDate", lastSkinAnalysisDate);
                    SkinAnalysisResult skinAnalysisResult = qb.queryForFirst();
                    if(skinAnalysisResult==null){
                        skinAnalysisResult = new SkinAnalysisResult();
                        skinAnalysisResult.setAnalysisDate(lastSkinAnalysisDate);
                    }

                    FileUtils fileUtils = FileUtils.getInstance();
                    String url;
                    SkinConcern concern;
                    // mainUrl holds the uploaded concern picture with the highest absolute
                    // severity and is the fallback profile picture. Example: acne 0.4, wrinkles
                    // 0.7, spots 0.5 selects the wrinkles URL, because a later concern replaces it
                    // only when strictly greater. A zero severity never selects a picture. Dark
                    // circles never compete.
                    String mainUrl = null;
                    double mainUrlWeight = 0.0;

                    try {
                        //Each picture is only uploaded if it doesn't exist yet.

                        //Acne
                        if(skinAnalysisResult.getAcneSeverityPicture()==null){
                            concern = getSkinConcern(analysisResult, "Acne");
                            if(concern!=null){
                                skinAnalysisResult.setAcneSeverityScore(concern.getConcernAbsoluteSeverity());
                                skinAnalysisResult.setAcneIdealScore(concern.getTreatedConcernAbsoluteSeverity());
                                url = fileUtils.uploadImageSync(concern.getConcernImage(), "skinImageAnalysis", encryptKey);
                                // A null URL means the upload failed. Throwing jumps to the catch,
                                // which saves the partial row without setting readyToUpload and
                                // returns false.
                                if(url==null){
                                    throw new NullPointerException();
                                }else {
                                    skinAnalysisResult.setAcneSeverityPicture(url);
                                    if(concern.getConcernAbsoluteSeverity()>mainUrlWeight){
                                        mainUrlWeight = concern.getConcernAbsoluteSeverity();
                                        mainUrl = url;
                                    }
                                }
                            }
                        }

                        //wrinkles
                        if(skinAnalysisResult.getWrinklesSeverityPicture()==null){
                            concern = getSkinConcern(analysisResult, "Wrinkles");
                            if(concern!=null){
                                skinAnalysisResult.setWrinklesSeverityScore(concern.getConcernAbsoluteSeverity());
                                skinAnalysisResult.setWrinklesIdealScore(concern.getTreatedConcernAbsoluteSeverity());
                                url = fileUtils.uploadImageSync(concern.getConcernImage(), "skinImageAnalysis", encryptKey);
                                if(url==null){
                                    throw new NullPointerException();
                                }else {
                                    skinAnalysisResult.setWrinklesSeverityPicture(url);
                                    if(concern.getConcernAbsoluteSeverity()>mainUrlWeight){
                                        mainUrlWeight = concern.getConcernAbsoluteSeverity();
                                        mainUrl = url;
                                    }
                                }
                            }
                        }

                        //darkCircles
                        if(skinAnalysisResult.getDarkCirclesSeverityPicture()==null){
                            // Dark circles store only a severity score, with no ideal score, and
                            // take no part in choosing mainUrl.
                            concern = getSkinConcern(analysisResult, "Circles");
                            if(concern!=null){
                                skinAnalysisResult.setDarkCirclesSeverityScore(concern.getConcernAbsoluteSeverity());
                                url = fileUtils.uploadImageSync(concern.getConcernImage(), "skinImageAnalysis", encryptKey);
                                if(url==null){
                                    throw new NullPointerException();
                                }else {
                                    skinAnalysisResult.setDarkCirclesSeverityPicture(url);
                                }
                            }
                        }

                        //darkSpots
                        if(skinAnalysisResult.getDarkSpotsSeverityPicture()==null){
                            concern = getSkinConcern(analysisResult, "Spots");
                            if(concern!=null){
                                skinAnalysisResult.setDarkSpotsSeverityScore(concern.getConcernAbsoluteSeverity());
                                skinAnalysisResult.setSpotsIdealScore(concern.getTreatedConcernAbsoluteSeverity());
                                url = fileUtils.uploadImageSync(concern.getConcernImage(), "skinImageAnalysis", encryptKey);
                                if(url==null){
                                    throw new NullPointerException();
                                }else {
                                    skinAnalysisResult.setDarkSpotsSeverityPicture(url);
                                    if(concern.getConcernAbsoluteSeverity()>mainUrlWeight){
                                        mainUrlWeight = concern.getConcernAbsoluteSeverity();
                                        mainUrl = url;
                                    }
                                }
                            }
                        }

                        //unevenSkin
                        if(skinAnalysisResult.getUnevenSkinSeverityPicture()==null){
                            concern = getSkinConcern(analysisResult, "Uneven");
                            if(concern!=null){
                                skinAnalysisResult.setUnevenSkinSeverityScore(concern.getConcernAbsoluteSeverity());
                                skinAnalysisResult.setUnevenSkinIdealScore(concern.getTreatedConcernAbsoluteSeverity());
                                url = fileUtils.uploadImageSync(concern.getConcernImage(), "skinImageAnalysis", encryptKey);
                                if(url==null){
                                    throw new NullPointerException();
                                }else {
                                    skinAnalysisResult.setUnevenSkinSeverityPicture(url);
                                    if(concern.getConcernAbsoluteSeverity()>mainUrlWeight){
                                        mainUrl = url;
                                    }
                                }
                            }
                        }

                        //morph
                        if(skinAnalysisResult.getMorphPicture()==null && analysisResult.getTreatedImage()!=null){
                            url = fileUtils.uploadImageSync(analysisResult.getTreatedImage(), "skinImageAnalysis", encryptKey);
                            if(url==null){
                                throw new NullPointerException();
                            }else {
                                skinAnalysisResult.setMorphPicture(url);
                            }
                        }

                        //Profile Picture
                        if(skinAnalysisResult.getUserPicture()==null){
                            if(analysisResult.getOriginalImage()!=null){
                                url = fileUtils.uploadImageSync(analysisResult.getOriginalImage(), "avatar", encryptKey);
                            }else {
                                if(mainUrl!=null){
                                    url = mainUrl;
                                }else {
                                    //Just uploads the profile picture if there isn't any other picture to use.
                                    url = fileUtils.uploadImageSync(ImageUtils.getInstance().getProfilePictureFile(), "avatar", encryptKey);
                                }
                            }

                            if(url==null){
                                throw new NullPointerException();
                            }else {
                                skinAnalysisResult.setUserPicture(url);
                            }
                        }


                        // readyToUpload is set only once every needed picture has a URL;
                        // getSkinAnalysisResultsToUpload selects on this flag.
                        skinAnalysisResult.setReadyToUpload(true);
                        dao.createOrUpdate(skinAnalysisResult);
                        result = true;
                    }catch (Exception ex){
                        result = false;
                        ex.printStackTrace();
                        // The partial row is still saved so that picture URLs already uploaded are
                        // kept for the retry.
                        dao.createOrUpdate(skinAnalysisResult);
                    }
                }else {
                    //If analysis couldn't be retrieved, don't upload it.
                    result = false;
                }

            }else {
                //There is no newer analysis to upload.
                result = true;
            }
        }catch (ParseException ex){
            result = true;
            ex.printStackTrace();
        }catch (Exception ex){
            result = false;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Replaces each stored picture reference with the URL returned by the decrypting download, in
     * this order: user picture, acne, wrinkles, dark circles, dark spots, uneven skin, then morph
     * if present. It stops at the first failure, except that a dark-circles failure is passed
     * over. Fields already replaced keep their new values. Returns true only when it reaches the
     * end.
     */
    public static boolean downloadSkinAnalysisPictures(SkinAnalysisResult analysisResult, String decryptKey) {
        boolean result = false;
        String url;
        ImageUtils imageUtils = ImageUtils.getInstance();
        url = imageUtils.downloadEncriptedImageSync(analysisResult.getUserPicture(), decryptKey);
        if (url != null) {
            analysisResult.setUserPicture(url);
            // The local file path of the decrypted user picture is saved in Prefs as the main
            // picture path.
            Prefs.setBTBPMainPicturePath(imageUtils.getFilePath(url).getPath());

            url = imageUtils.downloadEncriptedImageSync(analysisResult.getAcneSeverityPicture(), decryptKey);
            if (url != null) {
                analysisResult.setAcneSeverityPicture(url);

                url = imageUtils.downloadEncriptedImageSync(analysisResult.getWrinklesSeverityPicture(), decryptKey);
                if (url != null) {
                    analysisResult.setWrinklesSeverityPicture(url);

                    url = imageUtils.downloadEncriptedImageSync(analysisResult.getDarkCirclesSeverityPicture(), decryptKey);
                    if (url != null) {
                        analysisResult.setDarkCirclesSeverityPicture(url);
                    }

                    url = imageUtils.downloadEncriptedImageSync(analysisResult.getDarkSpotsSeverityPicture(), decryptKey);
                    if (url != null) {
                        analysisResult.setDarkSpotsSeverityPicture(url);

                        url = imageUtils.downloadEncriptedImageSync(analysisResult.getUnevenSkinSeverityPicture(), decryptKey);
                        if (url != null) {
                            analysisResult.setUnevenSkinSeverityPicture(url);

                            if(analysisResult.getMorphPicture()!=null) {
                                url = imageUtils.downloadEncriptedImageSync(analysisResult.getMorphPicture(), decryptKey);
                                if (url == null) {
                                    return false;
                                }else{
                                    analysisResult.setMorphPicture(url);
                                }
                            }

                            return true;

                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends only rows that uploadSkinAnalysis completed and that no sync response has yet
     * confirmed. A database error gives an empty list.
     */
    private List<SkinAnalysisResult> getSkinAnalysisResultsToUpload(){
        List<SkinAnalysisResult> list = new ArrayList<>();
        try {
            Dao<SkinAnalysisResult, Integer> dao = DBAdapter.getInstance().getDao(SkinAnalysisResult.class);
            QueryBuilder<SkinAnalysisResult, Integer> qb = dao.queryBuilder();
            qb.where().eq("readyToUpload", true).and().eq("uploaded", false);
            list.addAll(qb.query());
        }catch (SQLException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first concern whose name contains the given fragment, searching main concerns
     * before additional ones, or null when neither list matches. Matching is a case-sensitive
     * substring test, so "Circles" matches any name containing that word.
     */
    public static SkinConcern getSkinConcern(AnalysisResult analysisResult, String concernName){
        SkinConcern concern = null;
        for (SkinConcern c: analysisResult.getMainConcerns()){
            if(c.getConcernName().contains(concernName)){
                concern = c;
                break;
            }
        }
        if(concern==null){
            for (SkinConcern c: analysisResult.getAdditionalConcerns()){
                if(c.getConcernName().contains(concernName)){
                    concern = c;
                    break;
                }
            }
        }
        return concern;
    }

    /**
     * For each card type present in the response, marks every stored card of that type inactive.
     * It then saves the new card as active in both the shared InsightCard table and its
     * type-specific table. Types absent from the response keep their current active card. A
     * database error returns false and skips the types after it.
     */
    private boolean saveInsightCards(SyncResponse.InsightCards insightCardsResponse){
        log("Started: Insight Cards");
        boolean returnValue = true;

        DBAdapter dbAdapter = DBAdapter.getInstance();
        try {
            Dao<InsightCard, Integer> daoInsight = dbAdapter.getDao(InsightCard.class);
            UpdateBuilder<InsightCard, Integer> upb = daoInsight.updateBuilder();

            if(insightCardsResponse.environment!=null){
                upb.updateColumnValue("active", false);
                upb.where().eq("type", "Environment");
                upb.update();
                // reset clears the update column and the where clause so the next type's update
                // starts empty.
                upb.reset();
                insightCardsResponse.environment.setActive(true);
                insightCardsResponse.environment.setType("Environment");

                // Each linked content card is stored by id in the matching link field.
                if(insightCardsResponse.environment.humidityContentCard!=null){
                    insightCardsResponse.environment.humidityContentCardLink = insightCardsResponse.environment.humidityContentCard.getId();
                }
                if(insightCardsResponse.environment.pollutionContentCard!=null){
                    insightCardsResponse.environment.pollutionContentCardLink = insightCardsResponse.environment.pollutionContentCard.getId();
                }
                if(insightCardsResponse.environment.temperatureContentCard!=null){
                    insightCardsResponse.environment.temperatureContentCardLink = insightCardsResponse.environment.temperatureContentCard.getId();
                }
                if(insightCardsResponse.environment.uvContentCard!=null){
                    insightCardsResponse.environment.uvContentCardLink = insightCardsResponse.environment.uvContentCard.getId();
                }

                daoInsight.createOrUpdate(insightCardsResponse.environment);
                dbAdapter.getDao(EnvironmentInsightCard.class).createOrUpdate(insightCardsResponse.environment);
            }
            if(insightCardsResponse.lifestyle!=null) {
                upb.updateColumnValue("active", false);
                upb.where().eq("type", "Lifestyle");
                upb.update();
                upb.reset();
                insightCardsResponse.lifestyle.setActive(true);
                insightCardsResponse.lifestyle.setType("Lifestyle");

                if(insightCardsResponse.lifestyle.contentCard!=null){
                    insightCardsResponse.lifestyle.setContentCardId(insightCardsResponse.lifestyle.contentCard.getId());
                }

                daoInsight.createOrUpdate(insightCardsResponse.lifestyle);
                dbAdapter.getDao(LifestyleInsightCard.class).createOrUpdate(insightCardsResponse.lifestyle);
            }
            if(insightCardsResponse.skinImpactIndex!=null) {
                upb.updateColumnValue("active", false);
                upb.where().eq("type", "SII");
                upb.update();
                insightCardsResponse.skinImpactIndex.setActive(true);
                insightCardsResponse.skinImpactIndex.setType("SII");
                daoInsight.createOrUpdate(insightCardsResponse.skinImpactIndex);
                dbAdapter.getDao(SIIInsightCard.class).createOrUpdate(insightCardsResponse.skinImpactIndex);
            }
            log("Finished: Insight Cards");
        }catch (SQLException e){
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Clears local session data through DataManager before broadcasting the forced-logout action.
     * A failed broadcast is only printed.
     */
    private void broadcastLogout(){
        DataManager dataManager = DataManager.getInstance(context);
        dataManager.logout();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.raldeto.ponds.BROADCAST_FORCE_LOGOUT");
        try {
            context.sendBroadcast(broadcastIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts DATA_SYNCED with a type extra naming what changed, such as TASK_CARDS,
     * CONTENT_CARDS, GEOLOCATION_DATA or SYNC_FINISHED.
     */
    private void broadcastSyncDone(String type){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.raldeto.ponds.DATA_SYNCED");
        broadcastIntent.putExtra("type", type);
        try {
            context.sendBroadcast(broadcastIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Always returns true. Flows are saved, and the state updated, only when the list is
     * non-empty.
     */
    private boolean saveChatFlows(List<ChatbotFlow> chatbotFlows){
        DataManager dataManager = DataManager.getInstance(MSAApplication.getInstance());
        if(chatbotFlows!=null && chatbotFlows.size()>0){
            updateState("Saving chat flows");
            dataManager.saveChatFlows(chatbotFlows);
        }
        return true;
    }

    /**
     * Creates or updates each config. Null or empty input counts as success. A database error
     * returns false and leaves the configs saved before it in place.
     */
    private boolean saveSIIConfig(List<SIIVariableConfig> siiVariableConfigs){
        boolean result = true;
        try {
            if(siiVariableConfigs!=null && siiVariableConfigs.size()>0) {
                Dao<SIIVariableConfig, ?> daoSIIConfig = DBAdapter.getInstance().getDao(SIIVariableConfig.class);
                for (SIIVariableConfig conf : siiVariableConfigs) {
                    daoSIIConfig.createOrUpdate(conf);
                }
            }
        } catch (SQLException e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills daily SII values inside one transaction, walking day by day up to the midnight
     * computed in curTime. With a stored value, the start is the earlier of today's midnight minus
     * seven days and the newest value's day, plus one day. With none, the start is today's
     * midnight minus the program's day count. Example: newest value three days ago gives a start
     * of T-7d+1d = T-6d. Newest value ten days ago gives its day plus one, T-9d.
     */
    public static void calculateSII(){

        Calendar cal;
        DBAdapter dbAdapter = DBAdapter.getInstance();
        dbAdapter.getWritableDatabase().beginTransaction();
        try {

            Dao<SIIValue, Integer> dao  = dbAdapter.getDao(SIIValue.class);
            QueryBuilder<SIIValue, Integer> qb = dao.queryBuilder();
            qb.orderBy("date", false);

            SIIValue siiValue = qb.queryForFirst();
            cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            if(siiValue!=null){
                cal.add(Calendar.DAY_OF_MONTH, -7);
                if(cal.after(siiValue.getDateIns())){
                    cal = siiValue.getDateIns();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }else{
                cal.add(Calendar.DAY_OF_MONTH, -DataManager.getInstance(MSAApplication.getInstance()).getUserInfo().getDaysOfProgram());
            }

            Calendar curTimeCal = Calendar.getInstance();
            curTimeCal.set(Calendar.HOUR_OF_DAY, 0);
            curTimeCal.set(Calendar.MINUTE, 0);
            curTimeCal.set(Calendar.SECOND, 0);
            long curTime = curTimeCal.getTimeInMillis();
            while (cal.getTimeInMillis() < curTime){

                // A null index means no value can be computed for that day, and nothing is
                // written.
                Integer sii = SkinImpactIndexCalculator.calculateSkinImpactIndex(cal.getTime());
                if(sii!=null){
                    // An existing row for the same day keeps its id, so createOrUpdate overwrites
                    // it. It stays uploaded only when the recomputed value equals the stored one,
                    // so unchanged days are not sent again.
                    List<SIIValue> sameTimestamp = dao.queryForEq("date", DBAdapter.dbDateFormat.format(cal.getTime()));
                    SIIValue siiValue1 = new SIIValue(sii, cal.getTime());
                    if(sameTimestamp.size()>0){
                        SIIValue siiValue11 = sameTimestamp.get(0);
                        siiValue1.setId(siiValue11.getId());
                        siiValue1.setUploaded(siiValue1.getValue().equals(siiValue11.getValue()));
                    }else {
                        siiValue1.setUploaded(false);
                    }
                    dao.createOrUpdate(siiValue1);
                }

                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Marked successful only when the loop finished without an SQLException;
            // endTransaction in finally then commits, or rolls back otherwise.
            dbAdapter.getWritableDatabase().setTransactionSuccessful();
        }catch (SQLException e){
            e.printStackTrace();
        } finally {
            dbAdapter.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Pairs local and server geolocations by position, up to the shorter list. A server entry is
     * applied only when all four readings are present and temperature, humidity or UV is nonzero;
     * the local row then takes those readings and is marked uploaded. Pollution above 800 is
     * stored as 0.0, so 950 becomes 0.0 and 120 stays 120. Rows that fail the check stay
     * unuploaded and are sent again next run.
     */
    private boolean saveGeolocationData(List<GeoLocation> geoLocal, List<GeoLocation> geoServer){
        boolean result = true;
        try {
            GeoLocation server;
            GeoLocation local;

            Dao<GeoLocation, Integer> dao = DBAdapter.getInstance().getDao(GeoLocation.class);
            for (int i=0; i<geoLocal.size() && i<geoServer.size(); i++){
                server = geoServer.get(i);
                if(server.getTemperature()!=null && server.getHumidity()!=null && server.getPollution()!=null && server.getUv()!=null && (server.getTemperature()!=0 || server.getHumidity()!=0 || server.getUv()!=0)) {
                    local = geoLocal.get(i);
                    local.setHumidity(server.getHumidity());
                    local.setPollution(server.getPollution() > 800 ? 0.0 : server.getPollution());
                    local.setTemperature(server.getTemperature());
                    local.setUv(server.getUv());
                    local.setUploaded(true);
                    dao.update(local);
                }
            }

            broadcastSyncDone("GEOLOCATION_DATA");

        }catch (SQLException e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the server's uploaded flag onto the local SII value at the same position, up to the
     * shorter list. Values the server reports as not uploaded therefore remain for the next run.
     */
    private boolean saveSIIUploadedData(List<SIIValue> siiLocal, List<SIIValue> siiServer){
        boolean result = true;
        try {
            SIIValue server;
            SIIValue local;

            Dao<SIIValue, Integer> dao = DBAdapter.getInstance().getDao(SIIValue.class);
            for (int i=0; i<siiLocal.size() && i<siiServer.size(); i++){
                local = siiLocal.get(i);
                server = siiServer.get(i);
                local.setUploaded(server.isUploaded());
                dao.update(local);
            }

        }catch (SQLException e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Incrementing numIoExceptions marks this run as failed for the sync framework.
     */
    private void onSyncError(){
        syncResult.stats.numIoExceptions++;
    }

    /**
     * Stores each card and, when the card has a last view date, adds a tracking row for that card
     * and view time unless one already exists. A card that was newly created, not updated, is
     * reported to analytics as served. It then reads notification log ids at or above 1000, minus
     * 1000, and builds a query for cards first delivered today that are not among them. Old cards
     * are pruned even when saving failed.
     */
    private boolean saveContentCards(List<ContentCard> contentCards){
        log("Started: Content Cards (cant: "+contentCards.size()+")");
        boolean returnValue = true;
        try {
            Dao.CreateOrUpdateStatus status;
            Dao<ContentCard, Integer> dao = DBAdapter.getInstance().getDao(ContentCard.class);
            Dao<ContentCardTracking, Integer> daoTracking = DBAdapter.getInstance().getDao(ContentCardTracking.class);
            QueryBuilder<ContentCardTracking, Integer> qbTracking = daoTracking.queryBuilder();

            for (ContentCard contentCard: contentCards){

                // The lookup matches on both card id and openedAt, so each distinct view time gets
                // exactly one tracking row.
                if(contentCard.getLastViewDate()!=null){
                    qbTracking.where().eq("contentCardId", contentCard.getId()).and().eq("openedAt", contentCard.getLastViewDate());
                    ContentCardTracking tracking = qbTracking.queryForFirst();
                    if(tracking==null){
                        tracking = new ContentCardTracking(contentCard.getId(), contentCard.getLastViewDate());
                        daoTracking.create(tracking);
                    }
                    // reset clears the where clause so the next card's lookup does not add to
                    // these conditions.
                    qbTracking.reset();
                }

                status = dao.createOrUpdate(contentCard);
                if(status.isCreated()){
                    AnalyticsManager.registerEventContentCardServed(contentCard.getId());
                }

                // A broadcast and an event are sent for every card, not once per batch.
                broadcastSyncDone("CONTENT_CARDS");
                EventsUtils.postSimple(SimpleEventType.CONTENT_CARD_ADDED);
            }

            Dao<NotificationLog, ?> daoLogs = DBAdapter.getInstance().getDao(NotificationLog.class);
            QueryBuilder<NotificationLog, ?> qbLogs = daoLogs.queryBuilder();
            qbLogs.where().ge("notifId", 1000);
            qbLogs.selectRaw("notifId - 1000");
            RawRowMapper<Integer> mapper = new RawRowMapper<Integer>() {
                @Override
                public Integer mapRow(String[] columnNames,
                                               String[] resultColumns) {
                    return Integer.parseInt(resultColumns[0]);
                }
            };
            List<Integer> logs = daoLogs.queryRaw(qbLogs.prepareStatementString(), mapper).getResults();

            QueryBuilder<ContentCard, Integer> qb = dao.queryBuilder();
            // LIKE with the date prefix matches any firstDeliveryDate stored on today's date.
            qb.where().like("firstDeliveryDate", DBAdapter.dbDateFormat.format(new Date()) + "%").and().notIn("id", logs);

        } catch (Exception e) {
            returnValue = false;
            e.printStackTrace();
        }
        log("Finished: Content Cards (cant: "+contentCards.size()+")");

        //Delete old Content Cards
        this.deleteOldContentCards();

        return returnValue;
    }

    /**
     * Keeps the 30 newest active non-favourite cards by firstDeliveryDate and deactivates every
     * other active non-favourite card after removing its image files. Favourites are never
     * touched. Example: 45 active cards, 5 of them favourites: the newest 30 of the other 40 stay,
     * 10 are deactivated. Rows are updated, not deleted, so they remain with active false.
     */
    private void deleteOldContentCards(){
        //Delete old Content Cards
        try {
            DBAdapter dbAdapter = DBAdapter.getInstance();
            Dao<ContentCard, Integer> dao = dbAdapter.getDao(ContentCard.class);
            QueryBuilder<ContentCard, Integer> qbCardsToMantain = dao.queryBuilder();
            qbCardsToMantain.where().eq("active", true).and().notIn("id", DataManager.getInstance(context).getContentCardFavouriteQueryBuilder(dbAdapter));
            qbCardsToMantain.orderBy("firstDeliveryDate", false);
            qbCardsToMantain.limit((long)30);
            qbCardsToMantain.selectColumns("id");

            QueryBuilder<ContentCard, Integer> qbCardsToDelete = dao.queryBuilder();
            // The keep query serves as a NOT IN subquery, so the database evaluates both
            // selections together.
            qbCardsToDelete.where().eq("active", true).and().notIn("id", qbCardsToMantain).and().notIn("id", DataManager.getInstance(context).getContentCardFavouriteQueryBuilder(dbAdapter));

            List<ContentCard> cardsToDelete = qbCardsToDelete.query();
            ImageUtils imageUtils = ImageUtils.getInstance();
            int i=1;
            int count = cardsToDelete.size();
            for (ContentCard contentCard: cardsToDelete){
                log("Deleting Content Cards ("+i+"/"+count+")");
                // Progress is published as i/count through updateState while files are removed.
                updateState("Deleting Content Cards ("+i+"/"+count+")");
                i++;
                imageUtils.removeFile(contentCard.getMainImage());
                imageUtils.removeFile(contentCard.getEvenImage());
                imageUtils.removeFile(contentCard.getOddImage());

                if(contentCard.getGif()!=null) {
                    imageUtils.removeFile(contentCard.getGif().getImage());
                }

                if(contentCard.getExpert()!=null) {
                    imageUtils.removeFile(contentCard.getExpert().getPhoto());
                }

                if(contentCard.getInfographic()!=null) {
                    imageUtils.removeFile(contentCard.getInfographic().getGraphic());
                }

                if(contentCard.getArticle()!=null) {
                    for (ContentCardBaseParagraph paragraph: contentCard.getArticle().getParagraphs()){
                        if(paragraph.getImage()!=null){
                            imageUtils.removeFile(paragraph.getImage());
                        }
                    }
                }

                if(contentCard.getListicle()!=null) {
                    for (ContentCardBaseParagraph paragraph: contentCard.getListicle().getParagraphs()){
                        if(paragraph.getImage()!=null){
                            imageUtils.removeFile(paragraph.getImage());
                        }
                    }
                }

                contentCard.setActive(false);
                dao.update(contentCard);
            }

        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Stores each task card with its article, then makes sure today's TaskDay row has a morning
     * and an evening card chosen. For an article, any other article with the same task card, skin
     * goal and day is deleted, so only the new one remains. A zero card on the day is filled from
     * DataManager.getTaskCard with "M" or "E". Any exception returns false.
     */
    private boolean saveTaskCards(List<TaskCard> taskCards){
        boolean returnValue = true;
        try {
            log("Started: Task Cards (cant: "+taskCards.size()+")");
            DBAdapter dbAdapter = DBAdapter.getInstance();
            Dao<TaskCard, Integer> dao  = dbAdapter.getDao(TaskCard.class);
            Dao<TaskDay, Integer> daoDay = dbAdapter.getDao(TaskDay.class);

            ImageUtils.getInstance();
            Dao<TaskCardArticle, Integer> daoArticle = dbAdapter.getDao(TaskCardArticle.class);

            int i = DataManager.getInstance(context).getUserInfo().getDaysOfProgram() % 28;

            TaskCardArticle auxArticle;
            for (TaskCard task: taskCards){
                auxArticle = task.getArticle();
                if(auxArticle!=null) {
                    daoArticle.createOrUpdate(auxArticle);
                    DeleteBuilder<TaskCardArticle, Integer> deleteBuilder = daoArticle.deleteBuilder();
                    deleteBuilder.where().eq("idTaskCard", auxArticle.getIdTaskCard()).and().eq("idSkinGoal", auxArticle.getIdSkinGoal()).and().eq("day", auxArticle.getDay()).and().not().eq("id", auxArticle.getId());
                    deleteBuilder.delete();
                }
                dao.createOrUpdate(task);
            }

            // Today's key uses the database date format, the same value queried on the "day"
            // column.
            Date dateIns = new Date();
            String date = DBAdapter.dbDateFormat.format(dateIns);
            List<TaskDay> days = daoDay.queryForEq("day", date);
            TaskDay day;
            if(days.size() > 0){
                day = days.get(0);
            }else {
                // A new TaskDay starts with zero for both cards, so both are filled just below.
                day = new TaskDay(date,0, 0, 0,  null);
            }
            DataManager dataManager = DataManager.getInstance(context);
            if(day.getMorningTaskCard()==0){
                day.setMorningTaskCard(dataManager.getTaskCard("M"));
            }
            if(day.getEveningTaskCard()==0){
                day.setEveningTaskCard(dataManager.getTaskCard("E"));
            }

            daoDay.createOrUpdate(day);


        } catch (Exception e) {
            returnValue = false;
            e.printStackTrace();
        }
        log("Finished: Task Cards (cant: "+taskCards.size()+")");
        return returnValue;
    }

    /**
     * Called on the sync thread's handler once the Google client connects.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        processLifestyle();
    }

    /**
     * The Fit read result arrives in onResult, which stores the lifestyle data and then starts the
     * server sync.
     */
    private void processLifestyle(){
        // Subscribe to activity segments and, once subscribed, read the last 7 days of history.
        Fitness.RecordingApi.subscribe(mGoogleApiClient, DataType.TYPE_ACTIVITY_SEGMENT)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            if (status.getStatusCode()
                                    == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                                Log.i("FIT", "Existing subscription for activity detected.");
                            } else {
                                Log.i("FIT", "Successfully subscribed!");
                            }


                            // Range runs from midnight seven days ago to today's midnight. A run
                            // at any hour on day D covers days D-7 through D-1 and leaves today
                            // out.
                            Calendar cal = Calendar.getInstance();
                            Date now = new Date();
                            cal.add(Calendar.DAY_OF_MONTH, -7);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            Date fromDate = cal.getTime();
                            cal.setTime(now);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            Date toDate = cal.getTime();

                            readGoogleFIT(fromDate, toDate);

                        } else {
                            Log.i("FIT", "There was a problem subscribing.");
                            sync();
                        }
                    }
                });
    }

    /**
     * Requests activity-segment data aggregated into one bucket per day, with the result delivered
     * to this class's onResult. A failure to build or send the request is only printed.
     */
    private void readGoogleFIT(Date fromDate, Date toDate) {
        try {
            long endTime = toDate.getTime();
            long startTime = fromDate.getTime();

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();

            Fitness.HistoryApi.readData(mGoogleApiClient, readRequest).setResultCallback(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * A suspended connection ends the run by quitting the loop, without recording an error.
     */
    @Override
    public void onConnectionSuspended(int i) {
        closeLooperAndGoogleConnection();
    }

    /**
     * A failed connection counts an I/O error and quits the loop, so the server sync is skipped
     * for this run.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if(connectionResult.getErrorMessage()!=null){
            log(connectionResult.getErrorMessage());
        }
        onSyncError();
        closeLooperAndGoogleConnection();
    }

    /**
     * Turns each daily bucket into a LifestyleHistory. The day's record from
     * generateLifestyleHistory gains activity seconds for segments whose type is in the activity
     * list, and sleeping seconds for those in the sleeping list; other types are ignored. Days
     * whose totals changed have their SII recomputed. Finally the records are saved and sync is
     * started.
     */
    @Override
    public void onResult(@NonNull DataReadResult dataReadResult) {
        LifestyleHistory hist;
        List<LifestyleHistory> list = new ArrayList<>();
        List<Integer> activityTypes = Utils.getGoogleFitActivityTypes();
        List<Integer> sleepingTypes = Utils.getGoogleFitSleepingTypes();
        int seconds;
        int oldSleeping;
        int oldActivity;
        List<Bucket> buckets = dataReadResult.getBuckets();
        List<Date> datesToRecalculateSII = new ArrayList<>();
        DataManager dataManager = DataManager.getInstance(this.getContext());
        for (Bucket bucket: buckets){
            hist = null;
            oldSleeping = 0;
            oldActivity = 0;
            for (DataSet dataSet: bucket.getDataSets()){
                for(DataPoint data: dataSet.getDataPoints()){
                    // The day's record is created on the first data point, so buckets without
                    // points add nothing. The totals before adding are kept to detect a change.
                    if(hist==null){
                        hist = dataManager.generateLifestyleHistory(new Date(bucket.getStartTime(TimeUnit.MILLISECONDS)));
                        oldSleeping = hist.getSleepingSeconds();
                        oldActivity = hist.getActivitySeconds();
                    }
                    // Durations are in milliseconds: a 5400000 ms segment adds 5400 seconds, and
                    // integer division drops leftover milliseconds.
                    seconds = data.getValue(Field.FIELD_DURATION).asInt() / 1000;
                    if(activityTypes.contains(data.getValue(Field.FIELD_ACTIVITY).asInt())){
                        hist.setActivitySeconds(hist.getActivitySeconds()+seconds);
                        Log.d("Fit", "Activity seconds: " + hist.getActivitySeconds());
                    }else if(sleepingTypes.contains(data.getValue(Field.FIELD_ACTIVITY).asInt())){
                        hist.setSleepingSeconds(hist.getSleepingSeconds()+seconds);
                        Log.d("Fit", "Sleeping seconds: " + hist.getSleepingSeconds());
                    }
                }
            }
            if(hist!=null) {
                list.add(hist);
                // Only days whose sleeping or activity seconds changed are queued for SII
                // recalculation.
                if(oldSleeping!=hist.getSleepingSeconds() || oldActivity!=hist.getActivitySeconds()) {
                    datesToRecalculateSII.add(hist.getActivityDate());
                }
            }
        }

        saveLifestyleHistory(list);
        for (Date date: datesToRecalculateSII){
            recalculateSII(date, false);
        }

        // sync runs last, so the calculateSII call and the request it builds come after these rows
        // are stored and recalculated.
        sync();
    }

    /**
     * Updates an existing SII value for the day and marks it unuploaded. A value is created only
     * when createIfNotExists is true. A null index leaves the day unchanged. onResult passes
     * false, so days with no stored value are left to calculateSII.
     */
    private void recalculateSII(Date activityDate, boolean createIfNotExists){
        try {
            Dao<SIIValue, Integer> dao = DBAdapter.getInstance().getDao(SIIValue.class);
            List<SIIValue> values = dao.queryForEq("date", DBAdapter.dbDateFormat.format(activityDate));
            if(values.size()>0){
                SIIValue siiValue = values.get(0);
                Integer sii= SkinImpactIndexCalculator.calculateSkinImpactIndex(activityDate);
                if(sii!=null) {
                    siiValue.setUploaded(false);
                    siiValue.setValue(sii);
                    dao.update(siiValue);
                }
            }else if (createIfNotExists){
                Integer sii = SkinImpactIndexCalculator.calculateSkinImpactIndex(activityDate);
                if(sii!=null) {
                    SIIValue siiValue = new SIIValue(sii, activityDate);
                    dao.create(siiValue);
                }
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Returned oldest first, and a database error gives an empty list. The order matters because
     * saveSIIUploadedData matches server entries to this list by position.
     */
    private List<SIIValue> getUnuploadedSII(){
        List<SIIValue> list = null;
        try {
            QueryBuilder<SIIValue, ?> qb = DBAdapter.getInstance().getDao(SIIValue.class).queryBuilder();

            qb.where().eq("uploaded", false);
            qb.orderBy("date", true);

            list = qb.query();
        }catch (SQLException e){
            e.printStackTrace();
        }
        if(list==null){
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Returns the newest LifestyleHistory by activityDate, or null when there is none or on error.
     */
    private LifestyleHistory getLastSavedLifestyle(){
        LifestyleHistory lifestyleHistory = null;
        try {
            Dao<LifestyleHistory, Integer> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            lifestyleHistory = (LifestyleHistory)dao.queryBuilder().orderBy("activityDate", false).queryForFirst();
        } catch (Exception e){
            e.printStackTrace();
        }

        return lifestyleHistory;
    }

    /**
     * Errors are rethrown unchecked, which stops onResult before SII recalculation and sync.
     */
    private void saveLifestyleHistory(List<LifestyleHistory> list){
        try {
            Dao<LifestyleHistory, Integer> dao = DBAdapter.getInstance().getDao(LifestyleHistory.class);
            for (LifestyleHistory aList : list) {
                dao.createOrUpdate(aList);
            }
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the timestamp of the newest successful UpdateLog in the API date-time format. When
     * there is none, or on a database error, it returns a fixed early fallback, so everything
     * counts as new.
     */
    private String getLastUpdate(){
        try {
            QueryBuilder<UpdateLog, ?> qb = DBAdapter.getInstance().getDao(UpdateLog.class).queryBuilder();
            qb.where().eq("success", true);
            qb.orderBy("timestamp", false);
            UpdateLog updateLog = qb.queryForFirst();
            if(updateLog!=null){
                return JSONService.apiDateTimeFormat.format(updateLog.getTimestampDate());
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return "2000-01-01 00:00:00 +0000";
    }

    private void saveUpdateLog(Date dateSync, boolean success){
        saveUpdateLog(dateSync, success, null);
    }

    /**
     * Each call adds a new row, and existing logs are never changed. errorDetail is null for a
     * success.
     */
    private void saveUpdateLog(Date dateSync, boolean success, String errorDetail){
        try {
            Dao<UpdateLog, ?> dao = DBAdapter.getInstance().getDao(UpdateLog.class);
            UpdateLog updateLog = new UpdateLog();
            updateLog.setTimestamp(dateSync);
            updateLog.setErrorDetail(errorDetail);
            updateLog.setSuccess(success);
            dao.create(updateLog);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the last step published by updateState, or null when idle or after a successful run.
     */
    public static String getCurrentState() {
        return currentState;
    }
}
