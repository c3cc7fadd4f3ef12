/*
 * Holds one chat bubble, and each constructor builds one kind: a bot message from a flow step, a
 * user reply from an answer, a user photo, or an empty placeholder. ORMLite stores only the
 * annotated fields. placeHolder, writing, notifyWhenReady and the view reference live only in
 * memory, so a message read back from the table gets their default values.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import android.view.View;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class ChatMessage {

    @DatabaseField
    private int color = 0;
    @DatabaseField
    private boolean specialType = false;
    private boolean placeHolder = false;
    @DatabaseField
    private int stepId;
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String text;
    @DatabaseField
    private boolean user;
    @DatabaseField
    private String image;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private int extraData;

    /**
     * Starts true on every construction, including rows that ORMLite reloads, so a message counts
     * as being written until setWriting(false) is called.
     */
    private boolean writing = true;

    private boolean notifyWhenReady = false;


    /**
     * Kept out of the table and out of Java serialization; it links the message to a View on
     * screen.
     */
    private transient View optionView = null;

    public ChatMessage() {

    }

    public ChatMessage(int stepId, String text, boolean user) {
        this.stepId = stepId;
        this.timestamp = new Date().getTime();
        this.text = text;
        this.user = user;
    }

    /**
     * Bot message: user is false, and the step's messageId becomes this message's id only when it
     * is non-zero; otherwise id keeps its default of 0.
     */
    public ChatMessage(ChatbotFlowStep step) {
        user = false;
        if(step.getMessageId()!=0){
            this.id = step.getMessageId();
        }
        this.stepId = step.getId();
        this.text = step.getText();
        this.image = step.getImage();
        this.timestamp = new Date().getTime();
    }

    /**
     * User reply: copies the answer's stepId, text and color.
     */
    public ChatMessage(ChatbotFlowStepPossibleAnswer answer) {
        user = true;
        this.stepId = answer.getStepId();
        this.text = answer.getText();
        this.color = answer.getColor();
        this.timestamp = new Date().getTime();
    }

    /**
     * User photo: no text is set, and the int passed as isFrontFacing is stored in extraData.
     */
    public ChatMessage(int stepId, String imagePath, int isFrontFacing) {
        this.stepId = stepId;
        this.user = true;
        this.image = imagePath;
        this.extraData = isFrontFacing;
        this.timestamp = new Date().getTime();
    }

    /**
     * Placeholder: text is set to an empty string instead of null, while timestamp and stepId stay
     * 0.
     */
    public ChatMessage(boolean b) {
        this.placeHolder = b;
        this.text="";
    }

    public int getColor() {
        return color;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    public boolean isUser() {
        return user;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public int getStepId() {
        return stepId;
    }

    public boolean isWriting() {
        return writing;
    }

    public void setWriting(boolean writing) {
        this.writing = writing;
    }

    public View getOptionView() {
        return optionView;
    }

    public void setOptionView(View optionView) {
        this.optionView = optionView;
    }

    public int getExtraData() {
        return extraData;
    }

    public void setExtraData(int extraData) {
        this.extraData = extraData;
    }

    public boolean isPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(boolean placeHolder) {
        this.placeHolder = placeHolder;
    }

    public void setSpecialType(boolean value){
        this.specialType = value;
    }

    public boolean isSpecialType(){
        return this.specialType;
    }

    public void setText(String text){
        this.text = text;
    }

    public boolean isNotifyWhenReady() {
        return notifyWhenReady;
    }

    public void setNotifyWhenReady(boolean notifyWhenReady) {
        this.notifyWhenReady = notifyWhenReady;
    }
}
