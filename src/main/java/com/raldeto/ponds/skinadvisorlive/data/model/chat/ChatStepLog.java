/*
 * Records a step id together with the answer id, outcome id, free-text response or several answer
 * ids tied to it, as an ORMLite row that carries an uploaded flag. Most setters return this, so a
 * log can be built in one chained expression, e.g. new
 * ChatStepLog(stepId).setAnswerId(a).setUserResponse(r).
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable
public class ChatStepLog {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private int stepId;
    @DatabaseField
    private int outcomeId;
    @DatabaseField
    private int answerId;
    @DatabaseField
    private String userResponse;

    @DatabaseField
    private boolean uploaded = false;
    /**
     * Stored as a Java-serialized byte blob.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] multipleAnswersId;
    @DatabaseField
    private boolean softDeleted = false;

    /**
     * Stamps the creation time in milliseconds. When ORMLite loads a row through this constructor,
     * the stored value then replaces it.
     */
    public ChatStepLog() {
        timestamp = System.currentTimeMillis();
    }

    public ChatStepLog(int stepId) {
        this();
        this.stepId = stepId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ChatStepLog setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public int getStepId() {
        return stepId;
    }

    public ChatStepLog setStepId(int stepId) {
        this.stepId = stepId;
        return this;
    }

    public int getOutcomeId() {
        return outcomeId;
    }

    public ChatStepLog setOutcomeId(int outcomeId) {
        this.outcomeId = outcomeId;
        return this;
    }

    public int getAnswerId() {
        return answerId;
    }

    public ChatStepLog setAnswerId(int answerId) {
        this.answerId = answerId;
        return this;
    }

    public String getUserResponse() {
        return userResponse;
    }

    public ChatStepLog setUserResponse(String userResponse) {
        this.userResponse = userResponse;
        return this;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public int getId() {
        return id;
    }

    /**
     * Unlike the list overload, this returns nothing and keeps the given array itself.
     */
    public void setMultipleAnswersId(int[] multipleAnswersId) {
        this.multipleAnswersId = multipleAnswersId;
    }

    /**
     * Copies each answer's id in list order, e.g. answers with ids 4 and 9 give [4, 9]; an empty
     * list stores an empty array.
     */
    public ChatStepLog setMultipleAnswersId(List<ChatbotFlowStepPossibleAnswer> answers) {
        int[] answerIds = new int[answers.size()];
        for (int i = 0; i < answers.size(); i++) {
            answerIds[i] = answers.get(i).getId();
        }
        this.multipleAnswersId = answerIds;
        return this;
    }
}
