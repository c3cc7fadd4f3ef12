package com.raldeto.ponds.skinadvisorlive.syncadapter;

import android.Manifest;
import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.SyncedUser;
import com.raldeto.ponds.skinadvisorlive.services.LocationJob;
import com.raldeto.ponds.skinadvisorlive.services.NotificationActionsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Account account = new Account(SyncUtils.ACCOUNT, SyncUtils.ACCOUNT_TYPE);
    private final List<String> synced = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.add(intent.getStringExtra("type"));
            }
        }, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        ApiServer.tokenLifetimeMillis = 60 * 60 * 1000L;
        AnalysisServer.stop();
        HistoryApi.deleteActivitySegments();
        FusedLocationProviderApi.setLastLocation(null);
    }

    /** The state culture choice and registration leave: init data, a signed-in account, a skin program. */
    private void signInWithProgram() throws Exception {
        AppState.chooseCulture("en_IN");
        AppState.register("sync@example.com");
        DataManager dataManager = DataManager.getInstance(ctx);
        dataManager.getUserInfo().setProgramLevel(1);
        dataManager.changeSkinProgram(dataManager.getSkinProgram("acne"));
    }

    @Test
    public void manualSyncUploadsLogsAndStoresCards() throws Exception {
        signInWithProgram();
        AnalyticsManager.registerEventTaskCardCompleted(7);
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        HistoryApi.insertActivitySegment(7, yesterday, yesterday + 3600 * 1000L);
        Location here = new Location("fused");
        here.setLatitude(19.07);
        here.setLongitude(72.87);
        FusedLocationProviderApi.setLastLocation(here);
        Robolectric.buildActivity(ChatActivity.class).create(); // the chat screen listens for the program choice
        DataManager.getInstance(ctx).changeSkinProgram(DataManager.getInstance(ctx).getSkinProgram("acne")); // picked in the chat
        runLocationJob();

        SyncResult result = runRequestedSync();

        assertFalse(result.hasError());
        assertTrue(DataManager.getInstance(ctx).getLastSyncLog(false).isSuccess());
        assertTrue(DBAdapter.getInstance().getDao(TaskCard.class).countOf() > 0);
        assertTrue(DBAdapter.getInstance().getDao(ContentCard.class).countOf() > 0);
        assertTrue(DBAdapter.getInstance().getDao(ChatbotFlow.class).countOf() > 0);
        assertEquals(1, DBAdapter.getInstance().getDao(AnalyticsLog.class).queryBuilder().where()
                .eq("event", AnalyticsManager.EVENT_TASK_CARD_COMPLETED).and().eq("uploaded", true).countOf());
        GeoLocation geo = DBAdapter.getInstance().getDao(GeoLocation.class).queryForEq("uploaded", true).get(0);
        assertNotNull(geo.getTemperature());
        LifestyleHistory activity = DBAdapter.getInstance().getDao(LifestyleHistory.class).queryForAll().get(0);
        assertEquals(3600, activity.getActivitySeconds());
        assertTrue(synced.contains("SYNC_FINISHED"));
    }

    @Test
    public void syncWithTheServerDownRecordsAFailureAndEnds() throws Exception {
        signInWithProgram();
        ApiServer.stop();
        SyncUtils.getInstance(ctx).startManualSync();

        SyncResult result = runRequestedSync();

        assertTrue(result.hasError());
        assertFalse(DataManager.getInstance(ctx).getLastSyncLog(false).isSuccess());
        assertTrue(synced.contains("SYNC_FINISHED"));
    }

    @Test
    public void syncWhoseRefreshedTokenIsRefusedRecordsAFailureAndEnds() throws Exception {
        ApiServer.tokenLifetimeMillis = -1; // every token the server issues, a refreshed one too, is already expired
        signInWithProgram();
        SyncUtils.getInstance(ctx).startManualSync();

        runRequestedSync();

        assertFalse(DataManager.getInstance(ctx).getLastSyncLog(false).isSuccess());
        assertTrue(Prefs.getAuth().isRequestRelogin()); // the user is asked to log in again
    }

    @Test
    public void periodicSyncRunsOnlyWhenTheLastOneIsFourHoursOld() throws Exception {
        signInWithProgram();
        SyncUtils.getInstance(ctx).configurePeriodicSync();
        PeriodicSync periodic = ContentResolver.getPeriodicSyncs(account, SyncUtils.AUTHORITY).get(0);
        assertEquals(4 * 3600, periodic.period);

        assertFalse(runSync(periodic.extras).hasError());
        runSync(periodic.extras);

        assertEquals(1, DBAdapter.getInstance().getDao(UpdateLog.class).countOf());
        assertTrue(DataManager.getInstance(ctx).getLastSyncLog(true).isSuccess());
    }

    @Test
    public void syncAfterAnAppUpdateReloadsTheInitDataThenSyncs() throws Exception {
        signInWithProgram();
        Prefs.setInitDataNeedsRefresh(true); // as MSAApplication does when the app's sync version is newer
        SyncUtils.getInstance(ctx).startManualSync();

        SyncResult result = runRequestedSync();

        assertFalse(result.hasError());
        assertFalse(Prefs.initDataNeedsRefresh());
        assertTrue(DataManager.getInstance(ctx).getLastSyncLog(false).isSuccess());
    }

    @Test
    public void doneActionOfTheRoutineNotificationMarksTheTaskDone() throws Exception {
        signInWithProgram();
        DataManager dataManager = DataManager.getInstance(ctx);
        dataManager.setName("Ana");
        dataManager.getUserInfo().setProgramStartTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        dataManager.saveUserInfo();
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);

        assertTrue(new SyncNotifManager(ctx).showNotifTaskCompletion());
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(6);
        ViewGroup actions = notification.bigContentView.apply(ctx, new FrameLayout(ctx)).findViewById(R.id.notif_layItems);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        actions.getChildAt(1).performClick(); // "morning"
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        NotificationActionsService service = Robolectric.buildService(NotificationActionsService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(6) != null; i++) {
            Thread.sleep(50);
        }

        assertTrue(dataManager.getTaskDay(yesterday).isDoneMorning());
        assertFalse(dataManager.getTaskDay(yesterday).isDoneEvening());
        assertNull(shadowOf(manager).getNotification(6));
    }

    /** Runs the location job that SyncUtils scheduled, as the job scheduler does. */
    private void runLocationJob() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        LocationJob service = Robolectric.buildService(LocationJob.class).create().get();
        assertTrue(service.onStartJob(params));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the sync request SyncUtils made to the sync service's adapter, as the system's sync manager does. */
    private SyncResult runRequestedSync() throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncUtils.AUTHORITY);
        assertEquals(1, status.syncRequests);
        return runSync(status.syncExtras);
    }

    private SyncResult runSync(Bundle extras) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, SyncUtils.AUTHORITY, account, extras);
        for (int i = 0; i < 300 && finished.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the sync thread ended", finished.get());
        return finished.get();
    }
}
