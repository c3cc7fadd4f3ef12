/*
 * Models a product with optional level entries and orders products by the order value of their
 * third level, skinLevel2. A product without that level counts as order 0.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class SkinProduct implements Serializable, Comparable<SkinProduct> {

    /**
     * A fixed serialVersionUID keeps previously serialized products readable as long as the field
     * changes stay compatible.
     */
    static final long serialVersionUID = -9126054498350327177L;

    private int  id;
    private String name;
    private String sku;
    private String link;
    private String description;
    private String imageSmall;
    private String imageLarge;
    private boolean active;
    /**
     * Of the three levels, only skinLevel2 has a getter and is used for sorting.
     */
    private Level skinLevel0;
    private Level skinLevel1;
    private Level skinLevel2;
    private String ecommerceIdentifier;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSKU() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public boolean isActive() {
        return active;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Level getSkinLevel2() {
        return skinLevel2;
    }

    public String getEcommerceIdentifier() {
        return this.ecommerceIdentifier;
    }

    /**
     * Sorts ascending by skinLevel2.order. For example, a product with order 3 compared with one
     * that has no skinLevel2 (taken as 0) returns 1, so the product without a level sorts first
     * and ties with a product whose order is 0.
     */
    @Override
    public int compareTo(@NonNull SkinProduct o) {

        int myScore = 0;
        int otherScore = 0;
        if (skinLevel2 != null){
            myScore = skinLevel2.order;
        }

        if (o.skinLevel2 != null){
            otherScore = o.skinLevel2.order;
        }

        return Integer.valueOf(myScore).compareTo(otherScore);
    }

    /**
     * Level is an inner class, not a static one, so each Level refers to an enclosing SkinProduct,
     * and serializing a Level also serializes that product.
     */
    @SuppressWarnings("unused")
    public final class Level implements Serializable{

        static final long serialVersionUID = -183125598215331431L;
        int id;
        String name;
        int order = 0;

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }
    }
}
