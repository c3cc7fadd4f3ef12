// Stand-in for Google Fit's history API: aggregates the activity segments a run inserted into the requested time buckets.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HistoryApi {

    /** Activity segments recorded on this device: {activity, start millis, end millis}. */
    private static final List<long[]> segments = new ArrayList<>();

    HistoryApi() {
    }

    /** Records that the user did the given activity (a Google Fit activity type) between the two instants. */
    public static void insertActivitySegment(int activity, long startMillis, long endMillis) {
        synchronized (segments) {
            segments.add(new long[]{activity, startMillis, endMillis});
        }
    }

    /** Forgets every recorded segment. */
    public static void deleteActivitySegments() {
        synchronized (segments) {
            segments.clear();
        }
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        List<long[]> recorded;
        synchronized (segments) {
            recorded = new ArrayList<>(segments);
        }
        boolean activity = request.getAggregatedInputType() == DataType.TYPE_ACTIVITY_SEGMENT;
        List<Bucket> buckets = new ArrayList<>();
        long step = Math.max(1, request.getBucketDurationMillis());
        for (long start = request.getStartTimeMillis(); start < request.getEndTimeMillis(); start += step) {
            long end = Math.min(start + step, request.getEndTimeMillis());
            // milliseconds spent in each activity within this bucket
            Map<Integer, Long> durations = new TreeMap<>();
            if (activity) {
                for (long[] segment : recorded) {
                    long overlap = Math.min(segment[2], end) - Math.max(segment[1], start);
                    if (overlap > 0) {
                        Long sum = durations.get((int) segment[0]);
                        durations.put((int) segment[0], (sum == null ? 0 : sum) + overlap);
                    }
                }
            }
            List<DataPoint> points = new ArrayList<>();
            for (Map.Entry<Integer, Long> entry : durations.entrySet()) {
                DataPoint point = new DataPoint();
                point.setValue(Field.FIELD_ACTIVITY, entry.getKey());
                point.setValue(Field.FIELD_DURATION, entry.getValue().intValue());
                points.add(point);
            }
            List<DataSet> dataSets = new ArrayList<>();
            dataSets.add(new DataSet(points));
            buckets.add(new Bucket(start, dataSets));
        }
        return new PendingResult<>(client, new DataReadResult(buckets));
    }
}
