/*
 * Event holding one product id as a public, mutable int field.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

public class ProductReviewEvent {

    public int productId;

    public ProductReviewEvent(int productId){
        this.productId = productId;
    }
}
