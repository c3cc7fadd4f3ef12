/*
 * Event pairing an image File with a type string; both are set by the constructor, may be null,
 * and are read through getters.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

import java.io.File;

public class FileUploadedEvent {

    private File image;
    private String type;

    public FileUploadedEvent(File image, String type) {
        this.image = image;
        this.type = type;
    }

    public File getImage() {
        return image;
    }

    public String getType() {
        return type;
    }
}
