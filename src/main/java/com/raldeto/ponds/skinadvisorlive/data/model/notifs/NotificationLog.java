/*
 * ORMLite row recording that a notification id was logged. The time is stored as text through
 * DBAdapter.dbDateTimeFormat when the row is built and parsed back on read.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.notifs;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class NotificationLog {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int notifId;
    @DatabaseField
    private String timestamp;

    /**
     * No-argument constructor used by ORMLite when it builds rows from the database.
     */
    public NotificationLog() {}

    public NotificationLog(int notifId) {
        this.notifId = notifId;
        timestamp = DBAdapter.dbDateTimeFormat.format(new Date());
    }

    public Date getTimestamp() {
        Date date;

        try {
            date = DBAdapter.dbDateTimeFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }
}
