package com.raldeto.ponds.skinadvisorlive.data.model.sii;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class GeoLocation {
    @DatabaseField(generatedId = true)
    private transient int id;
    @DatabaseField
    private Double latitude;
    @DatabaseField
    private Double longitude;
    @DatabaseField
    private String timestamp;
    @DatabaseField
    public Double temperature;
    @DatabaseField
    public Double humidity;
    @DatabaseField
    public Double pollution;
    @DatabaseField
    public Double uv;
    @DatabaseField
    private boolean uploaded = false;

    public GeoLocation() {
    }

    /**
     * A position sample taken now; the server fills in its environment readings on sync.
     */
    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = DBAdapter.dbDateTimeFormat.format(new Date());
    }

    public GeoLocation(Double temperature, Double humidity, Double pollution, Double uv, Date date) {
        this(temperature, humidity, pollution, uv, DBAdapter.dbDateTimeFormat.format(date));
    }

    public GeoLocation(Double temperature, Double humidity, Double pollution, Double uv, String timestamp) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.pollution = pollution;
        this.uv = uv;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public Date getDate() {
        Date date;

        try {
            date = DBAdapter.dbDateTimeFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Double getHumidity() {
        return humidity;
    }

    public void setHumidity(Double humidity) {
        this.humidity = humidity;
    }

    public Double getPollution() {
        return pollution;
    }

    public void setPollution(Double pollution) {
        this.pollution = pollution;
    }

    public Double getUv() {
        return uv;
    }

    public void setUv(Double uv) {
        this.uv = uv;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
