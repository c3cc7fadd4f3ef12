/*
 * Carries a finished analysis as built by getAnalysisResultsFromJson: additionalConcerns comes
 * from AdditionalConcerns.Concerns and mainConcerns from MainConcernByUser.Concerns, each in
 * response order, plus the OriginalImage and TreatedImagePath strings. That parser never sets
 * imageId, so it stays null unless setImageId is called.
 */
package org.elrilin.btbplibrary;

import java.util.List;

public class AnalysisResult {

    private String imageId;
    private String originalImage;
    private String treatedImage;
    private List<SkinConcern> additionalConcerns;
    private List<SkinConcern> mainConcerns;

    public List<SkinConcern> getAdditionalConcerns() {
        return additionalConcerns;
    }

    public String getImageId() {
        return imageId;
    }

    public List<SkinConcern> getMainConcerns() {
        return mainConcerns;
    }

    public String getOriginalImage() {
        return originalImage;
    }

    public String getTreatedImage() {
        return treatedImage;
    }

    public void setAdditionalConcerns(List<SkinConcern> additionalConcerns) {
        this.additionalConcerns = additionalConcerns;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setMainConcerns(List<SkinConcern> mainConcerns) {
        this.mainConcerns = mainConcerns;
    }

    public void setOriginalImage(String originalImage) {
        this.originalImage = originalImage;
    }

    public void setTreatedImage(String treatedImage) {
        this.treatedImage = treatedImage;
    }
}
