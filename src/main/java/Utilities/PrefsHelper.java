package Utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("btbplibrary_shared_file", 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("btbplibrary_shared_file", 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean containsPref(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("btbplibrary_shared_file", 0);
        return prefs.contains(key);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        String value = defaultValue;
        SharedPreferences prefs = context.getSharedPreferences("btbplibrary_shared_file", 0);
        if (prefs.contains(key)) {
            value = prefs.getString(key, defaultValue);
        }

        return value;
    }
}
