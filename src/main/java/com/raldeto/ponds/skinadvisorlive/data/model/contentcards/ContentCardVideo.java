/*
 * Video card body with text and three video strings, stored serialized inside ContentCard.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;

public class ContentCardVideo implements Serializable {
    private String text;
    private String video;
    private String videoHd;
    private String videoSd;

    public ContentCardVideo() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVideo() {
        // Falls back to videoSd when video is null, never to videoHd. With video null and videoSd
        // 'a' it returns 'a'; with both null it returns null.
        return (video == null) ? videoSd : video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getVideoHd() {
        return videoHd;
    }

    public void setVideoHd(String videoHd) {
        this.videoHd = videoHd;
    }

    public String getVideoSd() {
        return videoSd;
    }

    public void setVideoSd(String videoSd) {
        this.videoSd = videoSd;
    }
}
