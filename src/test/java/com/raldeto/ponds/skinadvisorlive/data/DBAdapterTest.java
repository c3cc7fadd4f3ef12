package com.raldeto.ponds.skinadvisorlive.data;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertTrue;

/** The app's database opens with a table for every class DBAdapter.onCreate registers. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    @Test
    public void databaseOpensWithEveryTable() {
        Set<String> tables = new HashSet<>();
        try (Cursor cursor = DBAdapter.getInstance().getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }
        List<String> registered = List.of("chatbotflow", "chatbotflowstep", "chatbotflowsteppossibleanswer",
                "chatbotflowsteppossibleoutcome", "chatmessage", "geolocation", "lifestylehistory", "manuallifestylehistory",
                "chatbotflowsteplog", "chatflowlog", "contentcard", "taskcard", "taskday", "skingoal", "skinregime", "skintype",
                "updatelog", "siivariableconfig", "siivalue", "contentcardtracking", "skinanalysisresult", "insightcard",
                "environmentinsightcard", "lifestyleinsightcard", "siiinsightcard", "notificationlog", "analyticslog",
                "skinlevel", "chatsteplog", "taskpopuplog", "updatelocationlog", "contentcardfavourite", "taskcardarticle",
                "textdata");
        assertTrue("missing: " + registered.stream().filter(t -> !tables.contains(t)).toList(), tables.containsAll(registered));
    }
}
