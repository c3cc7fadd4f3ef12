/*
 * Holds one skin concern from the analysis results. For each concern object,
 * getAnalysisResultsFromJson sets, in order, ConcernName, ConcernSeverity,
 * ConcernAbsoluteSeverity, ConcernTreatedSeverity, ConcernTreatedAbsoluteSeverity and Img (as
 * concernImage). If one key is missing or has the wrong type, the fields after it keep their
 * defaults of null, 0 or 0.0, and the concern is still kept. Being Serializable, instances can be
 * put into Intent extras or Bundles.
 */
package org.elrilin.btbplibrary;

import java.io.Serializable;

public class SkinConcern implements Serializable {

    private String concernName;

    private int concernSeverity;

    private double concernAbsoluteSeverity;

    private String concernImage;

    private int treatedConcernSeverity;

    /**
     * This field and the two image fields below it are not set by BTBP's parser, so they keep
     * their defaults unless their setters are called.
     */
    private int untreatedConcernSeverity;

    private double treatedConcernAbsoluteSeverity;

    private String treatedImage;

    private String UnTreatedImage;

    public double getConcernAbsoluteSeverity() {
        return concernAbsoluteSeverity;
    }

    public String getConcernImage() {
        return concernImage;
    }

    public String getConcernName() {
        return concernName;
    }

    public int getConcernSeverity() {
        return concernSeverity;
    }

    public double getTreatedConcernAbsoluteSeverity() {
        return treatedConcernAbsoluteSeverity;
    }

    public int getTreatedConcernSeverity() {
        return treatedConcernSeverity;
    }

    public String getTreatedImage() {
        return treatedImage;
    }

    public String getUnTreatedImage() {
        return UnTreatedImage;
    }

    public int getUntreatedConcernSeverity() {
        return untreatedConcernSeverity;
    }

    public void setConcernAbsoluteSeverity(double concernAbsoluteSeverity) {
        this.concernAbsoluteSeverity = concernAbsoluteSeverity;
    }

    public void setConcernImage(String concernImage) {
        this.concernImage = concernImage;
    }

    public void setConcernName(String concernName) {
        this.concernName = concernName;
    }

    public void setConcernSeverity(int concernSeverity) {
        this.concernSeverity = concernSeverity;
    }

    public void setTreatedConcernAbsoluteSeverity(double treatedConcernAbsoluteSeverity) {
        this.treatedConcernAbsoluteSeverity = treatedConcernAbsoluteSeverity;
    }

    public void setTreatedConcernSeverity(int treatedConcernSeverity) {
        this.treatedConcernSeverity = treatedConcernSeverity;
    }

    public void setTreatedImage(String treatedImage) {
        this.treatedImage = treatedImage;
    }

    public void setUnTreatedImage(String unTreatedImage) {
        UnTreatedImage = unTreatedImage;
    }

    public void setUntreatedConcernSeverity(int untreatedConcernSeverity) {
        this.untreatedConcernSeverity = untreatedConcernSeverity;
    }
}
