package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentCardExpertInsider implements Serializable {
    private String photo;
    private String name;
    private String position;
    private String countryName;
    private String bio;
    private ArrayList<ContentCardExpertInsiderQuestion> questions;

    public ContentCardExpertInsider() {
    }

    public String getPhoto() {
        return photo;
    }

    public String getName() {
        return name;
    }

    public String getPosition() {
        return position;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getBio() {
        return bio;
    }

    public ArrayList<ContentCardExpertInsiderQuestion> getQuestions() {
        return questions;
    }
}
