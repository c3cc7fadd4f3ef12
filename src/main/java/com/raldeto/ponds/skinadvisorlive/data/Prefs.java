/*
 * Keeps the app's persistent state in SharedPreferences. Most keys live in the "Preferences" file,
 * the chat flow queue has its own "ChatFlowQueue" file, and the picture path goes in the BTBP
 * file. Objects such as the user, settings, auth headers, user info and culture are stored as Gson
 * JSON strings and read back by type. Flags, counters, versions and dates are stored as plain
 * values. clearUser ties the three files together by wiping the session-related keys from each of
 * them.
 */
package com.raldeto.ponds.skinadvisorlive.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.Settings;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.UserInfo;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static and gets its Context from MSAApplication.getInstance(), so every call
 * depends on that instance being available.
 */
public class Prefs {

    /**
     * Name of the main preferences file. getCulture(Context) opens it by this name directly rather
     * than going through getPreferences.
     */
    private static String PREFERENCES_FILE = "Preferences";
    private static final String PREFS_CHAT_QUEUE = "ChatFlowQueue";

    private static SharedPreferences getPreferences() {
        return getPreferences(PREFERENCES_FILE);
    }

    private static SharedPreferences getPreferences(String name) {

        Context context = MSAApplication.getInstance();
        // MODE_PRIVATE limits the file to this app. Android returns the same cached
        // SharedPreferences object for the same name, so every helper here shares one instance per
        // file.
        return context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    public static void saveAuthHeaders(Map<String, String> authHeaders) {
        SharedPreferences pref = getPreferences();
        Gson gson = new Gson();

        // commit writes synchronously, so the headers are on disk before this returns. Most
        // setters here use commit, while the counter, version and refresh flags further down use
        // apply.
        pref.edit().putString("authHeaders", gson.toJson(authHeaders)).commit();

    }

    public static Map<String, String> getAuthHeaders() {
        SharedPreferences pref = getPreferences();

        String headers = pref.getString("authHeaders", null);

        Map<String, String> authHeaders = null;
        try {
            // Gson returns null for a missing (null) string and throws JsonSyntaxException for
            // malformed JSON. Both cases end in the empty map below, so callers never get null.
            authHeaders = new Gson().fromJson(headers, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (authHeaders == null)
            authHeaders = new HashMap<>();
        return authHeaders;
    }

    public static void saveUser(User authTO) {
        SharedPreferences pref = getPreferences();
        Gson gson = new Gson();

        // The whole User object is stored as one JSON string under "Auth". getAuth reads it back
        // and returns null when nothing was saved.
        pref.edit().putString("Auth", gson.toJson(authTO)).commit();
    }

    public static void clearUser() {
        // Removes the signed-in session: auth, settings, headers, the chat-clear flag, any pending
        // registration and the culture. Keys not listed, such as userInfo, googleEmail,
        // syncVersion and lastSkinAnalysisDate, are kept.
        getPreferences().edit()
                .remove("Auth")
                .remove("settings")
                .remove("authHeaders")
                .remove("clearChatMessages")
                .remove("pendingUserRegistration")
                .remove("culture")
                .commit();



        // Onboarding flags are dropped too, so the fixed onboarding steps report as not shown
        // afterwards.
        clearOnboarding();

        // The chat queue lives in its separate file, so it needs its own editor.
        getPreferences(PREFS_CHAT_QUEUE).edit().remove("queue").commit();

        // Remove BTBP data
        MSAApplication.getInstance().getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Removes the five fixed onboarding keys with apply, so the disk write finishes in the
     * background, while reads through the shared instance already see the keys gone.
     */
    public static void clearOnboarding() {
        // clear onboarding step.
        getPreferences().edit()
                .remove("OnboardingTaskCards")
                .remove("OnboardingContentCards")
                .remove("OnboardingSII")
                .remove("OnboardingInsightCards")
                .remove("OnboardingSkinAnalysisResult")
                .apply();
    }

    public static void setBTBPMainPicturePath(String path) {
        // Writes to the BTBP file, not the main one, so clearUser's full clear of that file also
        // forgets this path.
        MSAApplication.getInstance().getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putString("imagePath", path)
                .commit();
    }

    public static User getAuth() {
        SharedPreferences pref = getPreferences();
        Gson gson = new Gson();

        return gson.fromJson(pref.getString("Auth", null), User.class);
    }


    public static void saveSettings(Settings settings) {
        SharedPreferences pref = getPreferences();
        Gson gson = new Gson();

        pref.edit().putString("settings", gson.toJson(settings)).commit();
    }

    public static Settings getSettings() {
        SharedPreferences pref = getPreferences();
        String result = pref.getString("settings", null);
        Settings settings = null;
        if (result != null) {
            try {
                settings = new Gson().fromJson(result, Settings.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Unlike getAuth, an absent or unparsable value yields a fresh Settings, so the result is
        // never null.
        if (settings == null)
            settings = new Settings();


        return settings;
    }


    public static void saveChatFlowQueue(List<Integer> chatQueue) {
        Log.w("ChatQueue", "Chat Flow Queue saved. New size: " + chatQueue.size());
        Gson gson = new Gson();
        getPreferences(PREFS_CHAT_QUEUE).edit().putString("queue", gson.toJson(chatQueue)).commit();
    }

    public static List<Integer> getChatFlowQueue() {
        List<Integer> chatQueue = null;
        try {
            String value = getPreferences(PREFS_CHAT_QUEUE).getString("queue", null);
            // A null stored value makes Gson return null, and any parse error is caught, so both
            // fall through to an empty list.
            chatQueue = new Gson().fromJson(value,
                    new TypeToken<List<Integer>>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chatQueue == null)
            chatQueue = new ArrayList<>();

        return chatQueue;
    }


    public static void saveUserInfo(UserInfo userInfo) {
        SharedPreferences pref = getPreferences();
        Gson gson = new Gson();

        pref.edit().putString("userInfo", gson.toJson(userInfo)).commit();
    }

    public static UserInfo getUserInfo() {
        SharedPreferences pref = getPreferences();
        String result = pref.getString("userInfo", null);
        UserInfo userInfo = null;
        if (result != null) {
            try {
                userInfo = new Gson().fromJson(result, UserInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // Same fallback as getSettings: absent or malformed JSON returns a new empty UserInfo.
        if (userInfo == null)
            userInfo = new UserInfo();

        return userInfo;
    }

    public static void setPictureTaken(boolean pictureTaken) {
        getPreferences().edit().putBoolean("BTBPPictureTaken", pictureTaken).commit();
    }

    public static boolean getPictureTaken() {
        return getPreferences().getBoolean("BTBPPictureTaken", false);
    }

    /**
     * preferenceName is used as the key itself. clearOnboarding removes only its five fixed keys,
     * so flags saved under other names persist.
     */
    public static void setOnboardingVar(String preferenceName, boolean var) {
        getPreferences().edit().putBoolean(preferenceName, var).commit();
    }

    public static boolean hasOnboardingStepBeenShown(String preferenceName) {
        return getPreferences().getBoolean(preferenceName, false);
    }


    public static void setLastSkinAnalysisDate(Date lastDate) {
        // Stored as text in DBAdapter.dbDateTimeFormat. getLastSkinAnalysisDate returns that raw
        // string, so callers must parse it with the same format.
        getPreferences().edit().putString("lastSkinAnalysisDate", DBAdapter.dbDateTimeFormat.format(lastDate)).commit();
    }

    public static String getLastSkinAnalysisDate() {
        return getPreferences().getString("lastSkinAnalysisDate", null);
    }


    public static void setClearChatMessages(boolean clearMessages) {
        Log.d("Prefs", "Set clear chat messages: " + clearMessages);
        getPreferences().edit().putBoolean("clearChatMessages", clearMessages).commit();
    }

    public static boolean clearChatMessages() {
        return getPreferences().getBoolean("clearChatMessages", false);
    }

    public static void setEmailCodePending(boolean codePending, String email) {
        // The flag and the email are written in one commit, so they are stored together.
        getPreferences().edit()
                .putBoolean("emailCodePending", codePending)
                .putString("recoveryEmail", email)
                .commit();
    }

    public static boolean isEmailCodePending() {
        return getPreferences().getBoolean("emailCodePending", false);
    }

    public static String getRecoveryEmail() {
        return getPreferences().getString("recoveryEmail", null);
    }

    public static boolean isPendingLogout() {
        return getPreferences().getBoolean("pendingLogOut", false);
    }

    public static void setPendingLogOut(boolean pendingLogOut) {
        getPreferences().edit().putBoolean("pendingLogOut", pendingLogOut).commit();
    }

    public static void setAppOpened() {
        // Stores the current time as text in DBAdapter.dbDateTimeFormat, which getDaysSinceOpened
        // parses back.
        getPreferences().edit().putString("appOpened", DBAdapter.dbDateTimeFormat.format(new Date())).commit();
    }

    public static int getDaysSinceOpened() {
        String appOpened = getPreferences().getString("appOpened", null);
        int days = 0;
        try {
            Date appOpenedDate = DBAdapter.dbDateTimeFormat.parse(appOpened);
            Date today = new Date();

            long diff = today.getTime() - appOpenedDate.getTime();
            // toDays truncates, so an open 36 hours ago gives 1 day and one 20 hours ago gives 0.
            // A ParseException leaves days at 0.
            days = (int) TimeUnit.MILLISECONDS.toDays(diff);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return days;
    }

    public static void saveGoogleEmail(String googleEmail) {
        getPreferences().edit().putString("googleEmail", googleEmail).commit();
    }

    public static String getGoogleEmail() {
        return getPreferences().getString("googleEmail", null);
    }

    public static void savePendingUserRegistration(UserAccount user) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (user != null) {
            // Blanks the password and drops the encryption key on the caller's own object before
            // serializing, so neither is written and the caller's object is changed as well.
            user.setPassword("");
            user.setEncryptKey(null);
            editor.putString("pendingUserRegistration", new Gson().toJson(user)).commit();
        } else {
            // Passing null deletes any stored registration.
            editor.remove("pendingUserRegistration").commit();
        }

    }

    public static UserAccount getPendingUserRegistration() {
        UserAccount user = null;
        SharedPreferences pref = getPreferences();
        // Returns null when the key is absent or the JSON fails to parse.
        if (pref.contains("pendingUserRegistration")) {
            Gson gson = new Gson();
            try {
                user = gson.fromJson(pref.getString("pendingUserRegistration", null), UserAccount.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    public static int addEventConversationSeconds(int seconds) {
        SharedPreferences pref = getPreferences();
        int conversationSeconds = pref.getInt("eventConversationSeconds", 0);
        // Read, add, write: a stored 30 plus seconds 15 stores and returns 45. apply updates the
        // in-memory map at once, so the next get sees the new total before the disk write
        // finishes.
        conversationSeconds += seconds;
        pref.edit().putInt("eventConversationSeconds", conversationSeconds).apply();
        return conversationSeconds;
    }

    public static int getEventConversationSeconds() {
        return getPreferences().getInt("eventConversationSeconds", 0);
    }

    public static void resetEventConversationSeconds() {
        getPreferences().edit().putInt("eventConversationSeconds", 0).apply();
    }

    public static int getLastSyncVersion() {
        // Defaults to 0 when no version has been stored.
        return getPreferences().getInt("syncVersion", 0);
    }

    public static void setLastSyncVersion(int version) {
        getPreferences().edit().putInt("syncVersion", version).apply();
    }

    public static boolean initDataNeedsRefresh() {
        return getPreferences().getBoolean("refreshInit", false);
    }
    public static void setInitDataNeedsRefresh(boolean refresh) {
        getPreferences().edit().putBoolean("refreshInit", refresh).apply();
    }

    public static boolean saveProfileRequired() {
        return getPreferences().getBoolean("saveProfileRequired", false);
    }
    public static void setSaveProfileRequired(boolean saveProfile) {
        getPreferences().edit().putBoolean("saveProfileRequired", saveProfile).apply();
    }

    public static void saveCulture(Culture culture) {
        // Gson turns a null culture into the text "null", which getCulture reads back as null.
        getPreferences().edit().putString("culture", new Gson().toJson(culture)).apply();
        // Resources switch language only for a real culture, while Facebook is reconfigured in
        // both cases.
        if (culture != null) {
            Utils.updateResources(MSAApplication.getInstance(), culture.getLanguageCode());
        }
        Utils.configureFacebook();
    }

    @Nullable
    public static Culture getCulture() {
        return getCulture(MSAApplication.getInstance());
    }

    @Nullable
    public static Culture getCulture(Context ctx) {
        Culture currentCulture = null;
        // Reads the main file through the given Context instead of the application instance.
        String maybeJson = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).getString("culture", null);

        if (maybeJson != null) {
            currentCulture = new Gson().fromJson(maybeJson, Culture.class);
        }

        return currentCulture;
    }

}
