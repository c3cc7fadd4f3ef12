/*
 * Describes one chatbot flow, with its name, a last-update string and the id of its starting step,
 * stored through ORMLite under an id that is supplied, not generated. The steps list is not a
 * table column, so it stays null after loading until setSteps is called.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable
public class ChatbotFlow {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String lastUpdate;
    @DatabaseField
    private int startStep;

    private List<ChatbotFlowStep> steps;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public int getStartStep() {
        return startStep;
    }

    public List<ChatbotFlowStep> getSteps() {
        return steps;
    }

    public void setSteps(List<ChatbotFlowStep> steps) {
        this.steps = steps;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartStep(int startStep) {
        this.startStep = startStep;
    }

    /**
     * Returns the name, which may be null.
     */
    public String toString() {
        return name;
    }

}
