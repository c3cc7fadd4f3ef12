package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ChatbotFlowStepPossibleOutcome {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int stepId;
    @DatabaseField
    private String expression;
    @DatabaseField
    private int nextStep;

    public ChatbotFlowStepPossibleOutcome() {

    }

    public int getId() {
        return id;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public int getNextStep() {
        return nextStep;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }
}
