// Stand-in for Google Fit's Field: names a value of a data point.
package com.google.android.gms.fitness.data;

public final class Field {

    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_DURATION = new Field("duration");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
