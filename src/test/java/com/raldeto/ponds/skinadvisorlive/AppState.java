package com.raldeto.ponds.skinadvisorlive;

import android.os.Looper;

import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: leaves the state the start screens leave, through the app's own calls against the
 * server stand-ins: a chosen culture with its init data, and a registered, signed-in user. As a rule,
 * it runs the stand-ins around each test and leaves en_IN chosen and EMAIL signed in.
 */
public final class AppState extends ExternalResource {

    public static final String EMAIL = "ana@example.com";

    @Override
    protected void before() {
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
        chooseCulture("en_IN");
        register(EMAIL);
    }

    @Override
    protected void after() {
        ApiServer.stop();
        AnalysisServer.stop();
    }

    /** Culture selection: the culture's init data saved as CultureSelectionActivity does. */
    public static Culture chooseCulture(final String code) {
        final AtomicReference<List<Culture>> cultures = new AtomicReference<>();
        JSONService.getDefaultInstance().getCultures(listener(cultures));
        Culture culture = null;
        for (Culture c : await(cultures)) {
            if (c.getCultureCode().equals(code)) culture = c;
        }
        final AtomicReference<InitializeResponse> init = new AtomicReference<>();
        JSONService.getDefaultInstance().initialize(culture, listener(init));
        StringsManager.getInstance().saveTextData(await(init).staticStrings, culture);
        DataManager.getInstance(MSAApplication.getInstance()).saveInitData(init.get(), culture);
        return culture;
    }

    /** Registration: the account made on the server and the user saved as EditProfileActivity does. */
    public static User register(String email) {
        UserAccount account = new UserAccount();
        account.setEmail(email);
        account.setPassword("secret1");
        account.setName("Ana");
        final AtomicReference<UserAccount> saved = new AtomicReference<>();
        JSONService.getDefaultInstance().saveUser(account, listener(saved));
        User user = new User(await(saved).getId(), email);
        Prefs.saveUser(user);
        return user;
    }

    /** Idles the main looper (where Volley answers) until the value is set; at most 10 s. */
    public static <T> T await(final AtomicReference<T> ref) {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ref.get() != null;
            }
        });
        return ref.get();
    }

    /** Idles the main looper while background threads work, until the condition holds; at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("the app did not get there in 10 s");
    }

    public static <T> JSONService.DataListener<T> listener(final AtomicReference<T> ref) {
        return new JSONService.DataListener<T>() {
            @Override
            public void onResponse(T data) {
                ref.set(data);
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError("server error " + code + ": " + message);
            }
        };
    }
}
