package com.raldeto.ponds.skinadvisorlive.data.model.taskcards;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TaskPopupLog {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int cardId;
    @DatabaseField
    private String cardType;
    @DatabaseField
    private String timestamp;

    public TaskPopupLog() {
    }

    public int getCardId() {
        return cardId;
    }
}
