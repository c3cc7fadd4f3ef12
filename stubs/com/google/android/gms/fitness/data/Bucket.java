// Stand-in for Google Fit's Bucket: the aggregated data sets of one time interval.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Bucket {

    private final long startTimeMillis;
    private final List<DataSet> dataSets;

    public Bucket(long startTimeMillis, List<DataSet> dataSets) {
        this.startTimeMillis = startTimeMillis;
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
