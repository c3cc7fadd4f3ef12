/*
 * Maps one product review from JSON through Gson, with capitalized keys bound to the fields by
 * annotation. The vote counters and the reported and feedback flags change only the in-memory
 * object.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SkinProductReview {

    /**
     * Gson reads these keys exactly as written, so the Java field names can change without
     * breaking parsing.
     */
    @SerializedName("Id")
    private int id;
    @SerializedName("RatedOn")
    private String ratedOn;
    @SerializedName("ContributorName")
    private String contributorName;
    @SerializedName("ReviewTitle")
    private String title;
    @SerializedName("ReviewComment")
    private String comment;
    @SerializedName("Rating")
    private int rating;
    @SerializedName("TotalHelpfulVotes")
    private int totalHelpfulVotes;
    @SerializedName("TotalUnHelpfulVotes")
    private int totalUnHelpfulVotes;
    /**
     * These two flags have no annotation, so Gson would fill them from JSON keys named after the
     * fields if such keys appear. The class has no explicit constructor, so Gson uses the implicit
     * one and these initial false values hold when the keys are absent.
     */
    private boolean isReported = false;
    private boolean feedbackSent = false;

    public int getId() {
        return id;
    }

    public String getRatedOn() {
        return ratedOn;
    }

    public String getContributorName() {
        return contributorName;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public int getRating() {
        return rating;
    }

    public int getTotalHelpfulVotes() {
        return totalHelpfulVotes;
    }

    /**
     * Raises only the local count by one; the vote is not recorded anywhere else.
     */
    public void addHelpfulVote(){
        this.totalHelpfulVotes++;
    }

    public void addUnhelpfulVote(){
        this.totalUnHelpfulVotes++;
    }

    public int getTotalUnHelpfulVotes() {
        return totalUnHelpfulVotes;
    }

    public boolean isReported() {
        return isReported;
    }

    public void setReported(boolean reported) {
        isReported = reported;
    }

    public boolean isFeedbackSent() {
        return feedbackSent;
    }

    public void setFeedbackSent(boolean feedbackSent) {
        this.feedbackSent = feedbackSent;
    }

}
