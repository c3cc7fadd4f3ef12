/*
 * Holds the title and text read from a failed analysis's RejectionDetails block; both are empty
 * strings when that block cannot be parsed.
 */
package org.elrilin.btbplibrary;

public class AnalysisFailure {
    private String responseTitle;
    private String responseContent;

    public AnalysisFailure(String responseTitle, String responseContent) {
        this.responseTitle = responseTitle;
        this.responseContent = responseContent;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public String getResponseTitle() {
        return responseTitle;
    }
}
