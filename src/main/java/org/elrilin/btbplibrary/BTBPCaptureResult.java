/*
 * Holds one captured image in the form analyzeImage uses: the path is the uploaded file, the name
 * is sent as both Imagename and fileName, and orientation, camera facing and the IQC flag go into
 * the JSON body. Only the IQC flag can change after construction.
 */
package org.elrilin.btbplibrary;

public class BTBPCaptureResult {

    private String imagePath;
    private String imageName;
    private int orientation;
    private int cameraFacing;
    private boolean isIQCRequired;

    public BTBPCaptureResult(String imagePath, String imageName, int orientation, int cameraFacing, boolean isIQCRequired) {
        this.imageName = imageName;
        this.imagePath = imagePath;
        this.orientation = orientation;
        this.cameraFacing = cameraFacing;
        this.isIQCRequired = isIQCRequired;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isIQCRequired() {
        return isIQCRequired;
    }

    public void setIsIQCRequired(boolean iqcRequired) {
        this.isIQCRequired = iqcRequired;
    }
}
