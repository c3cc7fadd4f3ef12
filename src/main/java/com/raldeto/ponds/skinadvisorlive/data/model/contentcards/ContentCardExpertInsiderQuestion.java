package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class ContentCardExpertInsiderQuestion implements Serializable, Comparable<ContentCardExpertInsiderQuestion> {
    private String question;
    private String answer;
    private int order;

    public ContentCardExpertInsiderQuestion() {
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    @Override
    public int compareTo(@NonNull ContentCardExpertInsiderQuestion o) {
        return Integer.valueOf(order).compareTo(o.order);
    }
}
