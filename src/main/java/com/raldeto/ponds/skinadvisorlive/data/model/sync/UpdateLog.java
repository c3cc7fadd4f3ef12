package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class UpdateLog {
    @DatabaseField(generatedId = true)
    protected int id;
    @DatabaseField
    protected boolean success;
    @DatabaseField
    protected String timestamp;
    @DatabaseField
    protected String errorDetail;

    public UpdateLog() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTimestamp(Date date) {
        this.timestamp = DBAdapter.dbDateTimeFormat.format(date);
    }

    public Date getTimestampDate() {
        Date date;

        try {
            date = DBAdapter.dbDateTimeFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
