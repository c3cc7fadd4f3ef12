package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class ContentCardBaseParagraph implements Serializable, Comparable<ContentCardBaseParagraph> {
    protected String text;
    protected String image;
    protected int order;

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(@NonNull ContentCardBaseParagraph o) {
        return Integer.valueOf(order).compareTo(o.order);
    }
}
