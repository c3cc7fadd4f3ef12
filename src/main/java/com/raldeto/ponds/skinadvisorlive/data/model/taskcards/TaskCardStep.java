package com.raldeto.ponds.skinadvisorlive.data.model.taskcards;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class TaskCardStep implements Serializable, Comparable<TaskCardStep> {
    private String text;
    private int order;

    public TaskCardStep() {
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(@NonNull TaskCardStep o) {
        return Integer.valueOf(order).compareTo(o.order);
    }
}
