/*
 * Article paragraph whose three-argument constructor fills the inherited text, image and order
 * fields in one step.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

public class ContentCardArticleParagraph extends ContentCardBaseParagraph {
    public ContentCardArticleParagraph() {
    }

    public ContentCardArticleParagraph(String text, String image, int order) {
        this.text = text;
        this.image = image;
        this.order = order;
    }

}
