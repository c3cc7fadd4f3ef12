package com.raldeto.ponds.skinadvisorlive.gui.activity.cards;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncAdapter;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/** The state the screens before the cards leave, made through the app's own code: culture and init data, a registered user on a program, and a manual sync that brings the cards. */
public class SyncedUser {

    public static void signUpAndSync() throws Exception {
        // the framework's clock (DateUtils.isToday) on the same day as the app's Dates
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        DataManager dm = DataManager.getInstance(MSAApplication.getInstance());
        Prefs.saveCulture(AppState.chooseCulture("en_IN"));
        User saved = AppState.register("ana@example.com");
        dm.getUserInfo().setProgramLevel(1);
        dm.changeSkinProgram(dm.getSkinProgram("acne"));
        // on the program for five days
        dm.getUserInfo().setProgramStartTime(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        dm.saveUserInfo();
        sync(saved.getEmail());
    }

    /** A manual sync of the signed-in user's data, run to its end. */
    public static void sync(String email) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        Thread sync = new Thread(() -> new SyncAdapter(MSAApplication.getInstance(), true)
                .onPerformSync(new Account(email, "com.raldeto.ponds.skinadvisorlive"), extras, "com.raldeto.ponds.skinadvisorlive.provider", null, new SyncResult()));
        sync.start();
        for (int i = 0; i < 300 && sync.isAlive(); i++) {
            idle();
            sync.join(50);
        }
        if (sync.isAlive()) throw new AssertionError("sync did not end");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static void idleFor(int millis) {
        for (int i = 0; i < millis / 10; i++) {
            idle();
        }
    }

    /** The shown views with that id, in layout order. */
    static List<View> find(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    static List<View> find(View root, int id) {
        List<View> found = new ArrayList<>();
        find(root, id, found);
        return found;
    }

    private static void find(View view, int id, List<View> found) {
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** Starts the screen that the given one started last, as Android would, and checks its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) throw new AssertionError("started " + intent);
        T a = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return a;
    }

    public interface Call<T> {
        void run(JSONService.DataListener<T> listener);
    }

    /** Runs a request and waits for its answer, idling the main looper that delivers it. */
    public static <T> T await(Call<T> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new JSONService.DataListener<T>() {
            @Override
            public void onResponse(T data) {
                result.set(data);
            }

            @Override
            public void onError(int status, String error) {
                result.set(new AssertionError(status + " " + error));
            }
        });
        for (int i = 0; i < 500 && result.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        if (result.get() instanceof AssertionError) throw (AssertionError) result.get();
        if (result.get() == null) throw new AssertionError("no answer");
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }
}
