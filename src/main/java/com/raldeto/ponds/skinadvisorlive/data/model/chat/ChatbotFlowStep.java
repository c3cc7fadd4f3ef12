/*
 * Models one step of a chatbot flow: its text and image, where it goes next (nextStep, nextFlow)
 * and its start and end flags, stored through ORMLite under a supplied id. The possible answers
 * and outcomes and messageId live in memory only and are attached after loading. ChatMessage reads
 * text, image, id and messageId from a step to build a bot message.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

@DatabaseTable
public class ChatbotFlowStep {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private boolean isStartStep = false;
    @DatabaseField
    private boolean isEndStep = false;
    @DatabaseField
    private String type;
    @DatabaseField
    private String text;
    @DatabaseField
    private int nextStep;
    @DatabaseField
    private int nextFlow;
    @DatabaseField
    private int flowId;
    @DatabaseField
    private String image;
    @DatabaseField
    private boolean shareable;

    /**
     * Zero means no message id; ChatMessage then keeps its own id at 0.
     */
    private int messageId = 0;

    /**
     * Both lists start empty, but the setters accept null, so getter callers cannot assume a
     * non-null list.
     */
    private List<ChatbotFlowStepPossibleAnswer> answers =new ArrayList<>();
    private List<ChatbotFlowStepPossibleOutcome> outcomes = new ArrayList<>();

    public ChatbotFlowStep() {

    }

    public void setFlowId(int flowId) {
        this.flowId =flowId;
    }

    public int getId() {
        return id;
    }

    public boolean isStartStep() {
        return isStartStep;
    }

    public boolean isEndStep() {
        return isEndStep;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getNextStep() {
        return nextStep;
    }

    public List<ChatbotFlowStepPossibleAnswer> getPossibleAnswers() {
        return answers;
    }

    public void addPossibleAnswer(ChatbotFlowStepPossibleAnswer answer) {
        // Creates the list again if setPossibleAnswers left it null.
        if (answers == null)
            answers = new ArrayList<>();
        answers.add(answer);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartStep(boolean startStep) {
        isStartStep = startStep;
    }

    public void setEndStep(boolean endStep) {
        isEndStep = endStep;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setNextStep(int nextStep) {
        this.nextStep = nextStep;
    }

    public void setPossibleAnswers(List<ChatbotFlowStepPossibleAnswer> possibleAnswers) {
        this.answers = possibleAnswers;
    }

    public int getNextFlow() {
        return nextFlow;
    }

    public int getFlowId() {
        return flowId;
    }

    /**
     * Each '#' followed by the parameter name and a word boundary is replaced by the value. A null
     * value counts as empty, and the value is quoted so dollar signs and backslashes appear as
     * written. For a parameter named name with value Ana, "Hi #name!" becomes "Hi Ana!", but
     * "#names" stays unchanged because no boundary follows "name". Null text is skipped.
     */
    public void replaceKey(ChatParam chatParam) {
        if(text!=null){
            String value = chatParam.getValue();
            if(value==null)
                value="";
            text = text.replaceAll("#"+chatParam.getName()+"\\b", Matcher.quoteReplacement(value));
        }
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<ChatbotFlowStepPossibleOutcome> getPossibleOutcomes() {
        return outcomes;
    }

    public void setPossibleOutcomes(List<ChatbotFlowStepPossibleOutcome> possibleOutcomes) {
        this.outcomes = possibleOutcomes;
    }

    public boolean isShareable() {
        return shareable;
    }
}
