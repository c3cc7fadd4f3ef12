/*
 * Serves localized text stored in the database as TextData rows, keyed by a string id with an
 * optional plural quantity. Callers pass an Android string resource whose text serves as that id.
 * getTextData finds the row, and formatTextData applies String.format arguments and, for rows
 * marked as HTML, converts the text with Html.fromHtml. A missing row yields an empty string
 * rather than null. seed and saveTextData fill the table from the bundled JSON asset or a given
 * list, updating rows that already exist.
 */
package com.raldeto.ponds.skinadvisorlive.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.TextData;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.sql.SQLException;
import java.util.List;

public class StringsManager {
    /**
     * Created lazily on the first getInstance call. The static getters use it to reach
     * getTextData.
     */
    private static StringsManager instance;

    public static StringsManager getInstance() {
        if (instance == null) {
            instance = new StringsManager();
        }

        return instance;
    }

    @NonNull
    public static CharSequence getString(String stringId, Object... parmas) {
        TextData textData = StringsManager.getInstance().getTextData(stringId, true);
        CharSequence value = "";
        // A missing row and a row with a null value both give an empty string, never null.
        if (textData != null && textData.getValue() != null) {
            value = formatTextData(textData, false, parmas);
        }
        return value;
    }

    private static CharSequence formatTextData(TextData textData, boolean ignoreHtml, Object... params) {
        CharSequence value = null;
        String text;
        // Without arguments the text is used as is, so a literal % is left alone. With arguments,
        // a format mismatch is reported to Crashlytics with the string id, and the unformatted
        // text is returned instead.
        if (params.length > 0) {
            try {
                text = String.format(textData.getValue(), params);
                value = text;
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(new RuntimeException("Wrong format in string: " + textData.getStringId(), e));
                text = textData.getValue();
                value = text;
            }

        } else {
            text = textData.getValue();
            value = text;
        }
        // HTML parsing runs on the formatted text, so arguments are inserted before tags are
        // interpreted. ignoreHtml keeps the plain string with its tags intact.
        if (textData.hasHtml() && !ignoreHtml) {
            value = Html.fromHtml(text);
        }

        return value;
    }

    @NonNull
    public static CharSequence getStringUppercased(@StringRes int stringId, Object... params) {

        // toString drops any HTML spans before upper-casing.
        String stringValue = getString(stringId, params).toString();
        return stringValue.toUpperCase();
    }


    @NonNull
    public static CharSequence getString(@StringRes int stringId, Object... params) {
        // The resource's text, not its numeric id, is the database key.
        String sId = MSAApplication.getInstance().getString(stringId);

        return getString(sId, params);
    }

    /**
     * Use to retrieve declared strings that should be assumed to be in the DB but a given default if they are not in yet.
     * @param stringId The StringRes to be translated
     * @param defaultString The StringRes to be translated if the given stringId string is not in the DB
     * @param params optional parameters to perform string.format() on the string
     */
    @NonNull
    public static String getAsStringDefault(@StringRes int stringId, @StringRes int defaultString, Object... params) {
        CharSequence s;
        String sId = MSAApplication.getInstance().getString(stringId);

        // An empty result covers both a missing row and a stored empty value. The fallback formats
        // the default resource's own text directly, without a database lookup.
        if ( (s = getString(sId, params)).length() == 0) {
            String defSId = MSAApplication.getInstance().getString(defaultString);
            return String.format(defSId, params);
        } else
            return s.toString();

    }

    /**
     * Use to retrieve declared strings that should be assumed to be in the DB but a given default if they are not in yet.
     * @param stringId The StringRes to be translated
     * @param defaultString The StringRes to be translated if the given stringId string is not in the DB
     * @param params optional parameters to perform string.format() on the string
     */
    @NonNull
    public static CharSequence getStringDefault(@StringRes int stringId, @StringRes int defaultString, Object... params) {
        CharSequence s;
        String sId = MSAApplication.getInstance().getString(stringId);

        // Same rule as getAsStringDefault, but a found value keeps its HTML spans.
        if ( (s = getString(sId, params)).length() == 0) {
            String defSId = MSAApplication.getInstance().getString(defaultString);
            return String.format(defSId, params);
        } else
            return s;

    }

    @NonNull
    public static String getAsString(@StringRes int stringId, Object... params) {
        return getString(stringId, params).toString();

    }
    @Nullable
    private TextData getTextData(String stringId, boolean getDefault) {
        return getTextData(stringId, null, getDefault);

    }
    @Nullable
    public TextData getTextData(String stringId, @Nullable String pluralName, boolean getDefault) {
        TextData textData = null;
        try {
            Dao<TextData, Integer> dao = DBAdapter.getInstance().getDao(TextData.class);
            QueryBuilder<TextData, Integer> qb = dao.queryBuilder();
            // Matches stringId, and also pluralQuantity when pluralName is given. queryForFirst
            // returns the first match or null.
            Where<TextData, Integer> where = qb.where();
            where.eq("stringId", stringId);

            if (pluralName != null) {
                where.and().eq("pluralQuantity", pluralName);
            }

            textData = qb.queryForFirst();

            // Fallback: resets the builder and accepts any row with this id, so a lookup for
            // "many" with only a "one" row stored returns that row.
            if (textData == null && getDefault) {
                qb.reset();
                qb.where().eq("stringId", stringId);
                textData = qb.queryForFirst();
            }

            // A toast names an id that is still missing, but only once a culture has been saved.
            if (textData == null && Prefs.getCulture() != null) {
                AlertFactory.showToast(stringId + " missing");
            }

        } catch (SQLException e) {
            // SQL errors are only printed, so the method returns null as if the row were absent.
            e.printStackTrace();
        }

        return textData;
    }


    /**
     * Use to get String out of a StringRes without the need of having to token substitute or clear out the HTML parts
     * of a given string.
     */
    @NonNull
    public String getStringIgnoreHtml(@StringRes int stringId, Object... params) {
        String sId = MSAApplication.getInstance().getString(stringId);
        TextData textData = getTextData(sId, true);

        CharSequence formattedString;
        // Passes ignoreHtml, so tags stay in the returned text, and a missing row gives an empty
        // string.
        if (textData != null && ((formattedString = formatTextData(textData, true, params)) != null))
            return formattedString.toString();
        else {
            return "";
        }
    }

    @NonNull
    public String getPlural(@StringRes int stringId, int count, Object... params) {
        String sId = MSAApplication.getInstance().getString(stringId);
        return getPlural(sId, count, params).toString();
    }

    @NonNull
    public CharSequence getPlural(String stringId, int count, Object... params) {
        // Maps the count to a quantity name: 1 is "one", above 1 is "many", and 0 or negative is
        // "zero". For example, count 5 looks up the "many" row and falls back to any row with this
        // id.
        String countName = "zero";
        if (count == 1)
            countName = "one";
        else if (count > 1)
            countName = "many";


        TextData textData = getTextData(stringId, countName, true);
        CharSequence value = "";
        if (textData != null) {
            value = formatTextData(textData, false, params);
        }
        return value;
    }

    public boolean existsInDb(TextData textData) {
        // Exact match on id and plural quantity with no fallback. A null plural quantity matches
        // any row with the id.
        return (getTextData(textData.getStringId(), textData.getPluralQuantity(), false)) != null;
    }

    public void saveTextData(List<TextData> textDataList, Culture culture) {
        DBAdapter dbAdapter = DBAdapter.getInstance();
        try {
            // Writes all rows in one transaction. endTransaction in finally commits only if
            // setTransactionSuccessful was reached, so an SQLException rolls back the whole batch.
            dbAdapter.getWritableDatabase().beginTransaction();
            Dao<TextData, Integer> dao = dbAdapter.getDao(TextData.class);

            TextData dbEntry;

            for (TextData textData : textDataList) {
                // Stamps each incoming row with the culture's code, changing the caller's objects.
                textData.setCultureCode(culture.getCultureCode());

                if (textData.getValue() != null) {
                    // Turns the two-character escape backslash-n into a real newline.
                    if (textData.getValue().contains("\\n"))
                        textData.setValue(textData.getValue().replace("\\n", "\n"));
                }

                // Upsert: an existing row with the same id and plural quantity gives its localId,
                // so update overwrites that row instead of adding a duplicate.
                if ( (dbEntry = getTextData(textData.getStringId(), textData.getPluralQuantity(), false)) != null) {
                    textData.setLocalId(dbEntry.getLocalId());
                    dao.update(textData);
                } else {
                    dao.create(textData);
                }
            }

            dbAdapter.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dbAdapter.getWritableDatabase().endTransaction();
        }
    }

    public void seed(Culture culture) {

        Gson gson = new Gson();
        // Loads the bundled text_data.json asset and stores every entry under the given culture
        // through saveTextData.
        List<TextData> textStrings = gson.fromJson(Utils.loadJSONFromAsset("text_data.json"), new TypeToken<List<TextData>>() {
        }.getType());

        saveTextData(textStrings, culture);
    }


}
