// Stand-in for Google Fit's DataPoint: values by field.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

public final class DataPoint {

    private final Map<Field, Value> values = new HashMap<>();

    public void setValue(Field field, int value) {
        values.put(field, new Value(value));
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            throw new IllegalStateException("Field not set: " + field);
        }
        return value;
    }
}
