package com.raldeto.ponds.skinadvisorlive.data.model.chat;

/**
 * A named value that replaces its key in a step text or an outcome expression.
 */
public class ChatParam {
    private String name;
    private String value;

    public ChatParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ChatParam(String name, int value) {
        this(name, String.valueOf(value));
    }

    public ChatParam(String name, boolean value) {
        this(name, String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
