/*
 * Records, as an ORMLite row with a generated id, a step id with the current time as a string in
 * JSONService.apiDateTimeFormat; ORMLite reads rows through the no-arg constructor.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;

import java.util.Date;

@DatabaseTable
public class ChatbotFlowStepLog {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public int stepId;
    @DatabaseField
    public String timestamp;

    public ChatbotFlowStepLog() {

    }

    public ChatbotFlowStepLog(int stepId) {
        this.stepId = stepId;
        this.timestamp = JSONService.apiDateTimeFormat.format(new Date());
    }

}
