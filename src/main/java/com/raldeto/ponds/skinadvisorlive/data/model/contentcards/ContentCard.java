/*
 * Maps a content card to an ORMLite table. Plain values are columns, while pillar, contributor and
 * each kind-specific body (article, listicle, GIF, video, infographic, expert) are stored as
 * serialized blobs. A card's identity is its id alone. Date strings are written and parsed with
 * DBAdapter.dbDateTimeFormat.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class ContentCard {
    /**
     * Kind names are compared by exact text. Note that T_INSIDER holds 'Expert', which matches the
     * expert field rather than its own name.
     */
    public static final String T_TASK_ARTICLE = "TaskArticle";
    public static final String T_ARTICLE = "Article";
    public static final String T_LISTICLE = "Listicle";
    public static final String T_GIF = "Gif";
    public static final String T_VIDEO = "Video";
    public static final String T_INFOGRAPHIC = "Infographic";
    public static final String T_INSIDER = "Expert";

    /**
     * ORMLite primary key set by the caller, not generated, so each card needs its id before it is
     * stored. equals and hashCode rely on it as well.
     */
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String headerline;
    @DatabaseField
    private String mainImage;
    @DatabaseField
    private String evenImage;
    @DatabaseField
    private String oddImage;
    @DatabaseField
    private String url;
    @DatabaseField
    private String lastUpdate;
    private String lastViewDate;
    @DatabaseField
    private String firstDeliveryDate;
    @DatabaseField
    private Integer duration;
    @DatabaseField
    private boolean active;
    /**
     * readOnly means ORMLite loads this column from query results but leaves it out of inserts and
     * updates, so setFavourite changes only the object in memory.
     */
    @DatabaseField(readOnly = true)
    private boolean favourite;

    @DatabaseField
    private String template;
    /**
     * ORMLite's SERIALIZABLE type writes the object with Java serialization. The value's class and
     * everything it holds must implement Serializable, and changing those classes can make rows
     * stored earlier fail to load.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardPillar pillar;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardContributor contributor;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardArticle article;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardListicle listicle;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardGIF gif;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardVideo video;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardInfography infographic;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ContentCardExpertInsider expert;


    /**
     * Not a column. It starts null and is never assigned in this class, so callers of
     * getTranslations must handle null.
     */
    private List<ContentCardTranslation> translations = null;


    public ContentCard() {

    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public ContentCardPillar getPillar() {
        return pillar;
    }

    public void setPillar(ContentCardPillar pillar) {
        this.pillar = pillar;
    }

    public ContentCardContributor getContributor() {
        return contributor;
    }

    public void setContributor(ContentCardContributor contributor) {
        this.contributor = contributor;
    }

    public String getHeaderline() {
        return headerline;
    }

    public void setHeaderline(String headerline) {
        this.headerline = headerline;
    }

    public String getMainImage() {
        return mainImage;
    }

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public String getEvenImage() {
        return evenImage;
    }

    public void setEvenImage(String evenImage) {
        this.evenImage = evenImage;
    }

    public String getOddImage() {
        return oddImage;
    }

    public void setOddImage(String oddImage) {
        this.oddImage = oddImage;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Parses lastUpdate with the shared database format. A string that fails to parse gives new
     * Date(), so a malformed value reads as updated at the moment of the call instead of failing.
     */
    public Date getLastUpdateDate() {
        Date res;
        try {
            res = DBAdapter.dbDateTimeFormat.parse(lastUpdate);
        } catch (ParseException e) {
            res = new Date();
        }

        return res;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ContentCardArticle getArticle() {
        return article;
    }

    public ContentCardListicle getListicle() {
        return listicle;
    }

    public ContentCardGIF getGif() {
        return gif;
    }

    public ContentCardVideo getVideo() {
        return video;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ContentCardInfography getInfographic() {
        return infographic;
    }


    public ContentCardExpertInsider getExpert() {
        return expert;
    }


    /**
     * Stamps the current time in the same format used for lastUpdate, so both strings parse with
     * DBAdapter.dbDateTimeFormat.
     */
    public void generateFirstDeliveryDate() {
        this.firstDeliveryDate = DBAdapter.dbDateTimeFormat.format(new Date());
    }

    public void setFirstDeliveryDate(String date) {
        this.firstDeliveryDate = date;
    }

    public String getFirstDeliveryDate() {
        return firstDeliveryDate;
    }

    public void setArticle(ContentCardArticle article) {
        this.article = article;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLastViewDate() {
        return lastViewDate;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentCard that = (ContentCard) o;

        // Equality is by id alone. Two cards with id 7 are equal even if their titles differ, and
        // two cards with null ids are equal.
        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        // Uses the id's hash, or 0 for a null id, which keeps equal cards at equal hashes.
        return id != null ? id.hashCode() : 0;
    }

    public List<ContentCardTranslation> getTranslations() {
        return translations;
    }

    /**
     * Returns true if all required values are not null.
     */
    public boolean isValid() {
        // url, firstDeliveryDate, duration, contributor and every body object are not checked, so
        // a valid card can have no article or video. Empty strings also pass.
        return title != null &&
                subtitle != null &&
                headerline != null &&
                mainImage != null &&
                evenImage != null &&
                oddImage != null &&
                lastUpdate != null &&
                pillar != null &&
                template != null;
    }
}
