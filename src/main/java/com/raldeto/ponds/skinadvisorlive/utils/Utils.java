package com.raldeto.ponds.skinadvisorlive.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Utils {

    private static final String DEVICE_PREFS = "Device";

    // ---------- Screen and theme ----------

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float convertDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Color of a theme attribute such as colorAccent.
     */
    public static int getColorTheme(Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }

    /**
     * Resource id a theme attribute points at, for example a drawable.
     */
    public static int getAttributeValue(Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int end = source.length();
        while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        return source.subSequence(0, end);
    }

    /**
     * Time in milliseconds the bot "writes" a text at the given speed.
     */
    public static int calculateWritingDuration(String text, int lettersBySecond) {
        if (text == null) {
            return 0;
        }
        return text.length() * 1000 / lettersBySecond;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the app's resources to the language and returns a context that uses it.
     */
    public static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    // ---------- Validation ----------

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * A password must not be empty and must equal its confirmation; otherwise the error is shown
     * in a message.
     */
    public static boolean validatePassword(Context context, String password, String confirmation) {
        boolean valid = password != null && password.length() > 0 && password.equals(confirmation);
        if (!valid && context instanceof Activity) {
            AlertFactory.showMessage((Activity) context, R.string.oops, R.string.password_incorrect);
        }
        return valid;
    }

    /**
     * Marks the password field when it is empty and the confirmation field when it differs, with
     * their error texts and asterisks.
     */
    public static boolean validatePassword(EditText edPass, EditText edPass2, TextView txErrorPass, TextView txErrorPass2,
                                           TextView txPassAx, TextView txPass2Ax, boolean asterixOnError) {
        String pass = edPass.getText().toString();
        String pass2 = edPass2.getText().toString();
        boolean passError = pass.length() == 0;
        boolean pass2Error = !passError && !pass.equals(pass2);

        UiUtils.showFieldError(passError, edPass, txErrorPass, txPassAx, asterixOnError);
        UiUtils.showFieldError(pass2Error, edPass2, txErrorPass2, txPass2Ax, asterixOnError);
        return !passError && !pass2Error;
    }

    // ---------- Dates ----------

    public static Date getDateMidnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static Date getYesterdayDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * Whole calendar days from the date to today: 1 for yesterday, 0 for today, -1 for tomorrow.
     */
    public static long getDaysFromToday(long time) {
        long diff = getDateMidnight(new Date()).getTime() - getDateMidnight(new Date(time)).getTime();
        return Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Short day and month, for example "12 Mar", in the order of the current locale.
     */
    public static String getSimpleDateToShow(long time) {
        Locale locale = Locale.getDefault();
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "dMMM");
        return new java.text.SimpleDateFormat(pattern, locale).format(new Date(time));
    }

    /**
     * Hours and minutes, for example 27000 seconds give "7h 30m".
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        return String.format(Locale.getDefault(), "%dh %dm", hours, minutes);
    }

    /**
     * Morning before noon, evening after it.
     */
    public static String getTimeOfDay() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return StringsManager.getAsString(hour < 12 ? R.string.morning : R.string.evening);
    }

    // ---------- Files ----------

    public static String loadJSONFromAsset(String fileName) {
        try {
            return readStream(MSAApplication.getInstance().getAssets().open(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Text of a file in the app's files folder; null when it does not exist.
     */
    public static String getFileText(String fileName) {
        File file = new File(MSAApplication.getInstance().getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveFileText(String fileName, String text) {
        File file = new File(MSAApplication.getInstance().getFilesDir(), fileName);
        try {
            OutputStream out = new FileOutputStream(file, false);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Free space in megabytes on the volume of the folder.
     */
    public static long megabytesAvailable(File folder) {
        return folder.getUsableSpace() / (1024 * 1024);
    }

    // ---------- Device and user ----------

    /**
     * Id of this installation, created on first use and kept afterwards.
     */
    public static String getUUID() {
        SharedPreferences prefs = MSAApplication.getInstance().getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Email of the Google account the user signed in with.
     */
    public static String getEmailUser() {
        return Prefs.getGoogleEmail();
    }

    public static boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) MSAApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Crash reports carry the user's id once logged in, else the installation id.
     */
    public static void configureCrashlyticsId() {
        User auth = Prefs.getAuth();
        Crashlytics.setUserIdentifier(auth != null ? String.valueOf(auth.getId()) : getUUID());
    }

    /**
     * Facebook uses the app id of the chosen culture (the default one before a culture is chosen).
     */
    public static void configureFacebook() {
        MSAApplication ctx = MSAApplication.getInstance();
        Culture culture = Prefs.getCulture();
        String appId = culture != null ? culture.getFacebookAppId() : null;
        if (appId == null) {
            appId = ctx.getString(R.string.facebook_app_id);
        }
        FacebookSdk.setApplicationId(appId);
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ctx);
        }
    }

    public static void shareQuoteFacebook(Activity activity, String quote) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setQuote(quote)
                .setContentUrl(Uri.parse(activity.getString(R.string.url_fb_app_invites)))
                .build();
        ShareDialog.show(activity, content);
    }

    // ---------- Google Fit ----------

    /**
     * Google Fit activity types counted as physical activity: biking (1, 14-16), on foot (2),
     * walking (7, 93-95) and running (8, 56-58).
     */
    public static List<Integer> getGoogleFitActivityTypes() {
        return new ArrayList<>(Arrays.asList(1, 14, 15, 16, 2, 7, 93, 94, 95, 8, 56, 57, 58));
    }

    /**
     * Google Fit activity types counted as sleep: sleeping (72), light (109), deep (110), REM (111).
     */
    public static List<Integer> getGoogleFitSleepingTypes() {
        return new ArrayList<>(Arrays.asList(72, 109, 110, 111));
    }

    // ---------- Collections ----------

    /**
     * Copy of the map ordered by value, highest first.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
