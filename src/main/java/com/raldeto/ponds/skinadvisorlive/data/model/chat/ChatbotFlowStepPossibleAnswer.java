/*
 * Defines one selectable answer of a flow step: its text, its color and the step it leads to,
 * stored through ORMLite under a supplied id. ChatMessage builds a user reply from its stepId,
 * text and color, and ChatStepLog can collect the ids of several answers.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import android.view.View;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ChatbotFlowStepPossibleAnswer {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int stepId;
    @DatabaseField
    private String text;
    @DatabaseField
    private int nextStep;

    @DatabaseField
    private int color;

    /**
     * Not stored in the table; it links the answer to its View on screen.
     */
    private transient View view=null;

    public ChatbotFlowStepPossibleAnswer() {

    }

    /**
     * An answer built from text alone keeps id, stepId and nextStep at 0.
     */
    public ChatbotFlowStepPossibleAnswer(String text) {
        this.text = text;
    }

    public ChatbotFlowStepPossibleAnswer(String text, int color) {
        super();
        this.text = text;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getStepId() {
        return stepId;
    }

    public String getText() {
        return text;
    }

    public int getNextStep() {
        return nextStep;
    }

    public int getColor() {
        return color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setNextStep(int nextStep) {
        this.nextStep = nextStep;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
