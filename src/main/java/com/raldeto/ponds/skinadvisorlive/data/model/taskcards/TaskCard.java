/*
 * Persisted model of a task card, stored as an ORMLite table. Its product and step lists are
 * serialized into single columns, while article and date are plain in-memory fields the ORM does
 * not map. Up to four cover and content images rotate with the program day, and an empty slot
 * falls back to the first image.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.taskcards;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

@DatabaseTable
public class TaskCard {

    /**
     * One-letter codes for the type column; nothing here checks that a stored type is one of them.
     */
    public static final String T_MORNING = "M";
    public static final String T_EVENING = "E";
    public static final String T_TIP = "T";
    public static final String T_ENVIRONMENT = "N";
    public static final String T_UV = "U";
    public static final String T_POLLUTION = "P";
    public static final String T_HUMIDITY = "H";
    public static final String T_SLEEP = "S";
    public static final String T_LIFESTYLE = "L";

    /**
     * Assigned id, not generated, so callers must set it; equals and hashCode compare only this
     * value.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String type;
    @DatabaseField
    private String coverImage;
    @DatabaseField
    private String contentImage;

    @DatabaseField
    private String coverImage2;
    @DatabaseField
    private String contentImage2;

    @DatabaseField
    private String coverImage3;
    @DatabaseField
    private String contentImage3;

    @DatabaseField
    private String coverImage4;
    @DatabaseField
    private String contentImage4;

    /**
     * Stored as one serialized blob, so every SkinProduct in it must be Serializable for a write
     * to succeed.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<SkinProduct> products;
    @DatabaseField
    private boolean active;

    @DatabaseField
    private String lastUpdate;

    /**
     * Both centre values start at 0.5f on a new instance, and a row read from the table replaces
     * them with the stored values.
     */
    @DatabaseField
    private float coverCenterX = 0.5f;

    @DatabaseField
    private float coverCenterY = 0.5f;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<TaskCardStep> steps;

    private TaskCardArticle article;
    private Date date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Picks the slot by programDay % 4 + 1, so days 0, 4 and 8 use coverImage, and day 5 gives 5 %
     * 4 + 1 = 2, which is coverImage2. A negative day such as -1 gives 0, matches no case and ends
     * on the fallback.
     */
    public String getCoverImage(int programDay) {
        String ret = null;
        switch (programDay % 4 + 1) {
            case 1:
                ret = coverImage;
                break;
            case 2:
                ret = coverImage2;
                break;
            case 3:
                ret = coverImage3;
                break;
            case 4:
                ret = coverImage4;
                break;
        }
        // An empty slot falls back to the first image, so a card with only coverImage shows it
        // every day.
        if (ret == null)
            ret = coverImage;
        return ret;
    }

    public String getContentImage(int programDay) {
        String ret = null;
        switch (programDay % 4 + 1) {
            case 1:
                ret = contentImage;
                break;
            case 2:
                ret = contentImage2;
                break;
            case 3:
                ret = contentImage3;
                break;
            case 4:
                ret = contentImage4;
                break;
        }
        if (ret == null)
            ret = contentImage;
        return ret;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this card; it is null if never
     * set or stored.
     */
    public List<SkinProduct> getProducts() {
        return products;
    }

    /**
     * Copies into a fresh ArrayList, so later changes to the argument don't reach the card; a null
     * argument fails in addAll.
     */
    public void setProducts(List<SkinProduct> products) {
        this.products = new ArrayList<>();
        this.products.addAll(products);
    }

    public List<TaskCardStep> getSteps() {
        return steps;
    }

    public void setSteps(List<TaskCardStep> steps) {
        this.steps = new ArrayList<>();
        this.steps.addAll(steps);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskCard taskCard = (TaskCard) o;

        return id == taskCard.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Picks one step text at random, each of three steps with chance one in three, so repeated
     * calls can differ; with steps null or empty it returns the plain subtitle.
     */
    public String getRandomStepSubtitle() {
        if (steps != null) {
            if (steps.size() > 0) {
                int idx = new Random().nextInt(steps.size());
                if (idx < steps.size())
                    return steps.get(idx).getText();
            }
        }

        return subtitle;
    }

    public float getCoverCenterX() {
        return coverCenterX;
    }

    public float getCoverCenterY() {
        return coverCenterY;
    }

    public TaskCardArticle getArticle() {
        return article;
    }
}
