/*
 * Holds the data for one chart: a title and description, a y-axis scale, the plotted items and any
 * highlighted value bands, plus an optional link to a content card id. Highlights start as an
 * empty list and grow through addHighlights, while items stay null until setItems replaces the
 * whole list. Each Item can also keep a View set on it later, so code holding the item can reach
 * that view.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.graph;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Graph {

    private String title;
    private String description;
    private YAxis yAxis;
    /**
     * Null means no content card is linked; the boxed Integer keeps that case apart from an id of
     * 0.
     */
    private Integer contentCardLink = null;
    private boolean gradientHighlight = false;

    private List<Item> items;
    private List<Highlight> highlights;

    /**
     * Only highlights get a list here, so addHighlights works on a fresh graph while getItems
     * returns null until setItems is called.
     */
    public Graph() {
        highlights = new ArrayList<>();
    }

    public Integer getContentCardLink() {
        return contentCardLink;
    }

    public void setContentCardLink(Integer contentCardLink) {
        this.contentCardLink = contentCardLink;
    }

    public YAxis getyAxis() {
        return yAxis;
    }

    public void setyAxis(YAxis yAxis) {
        this.yAxis = yAxis;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    /**
     * Appends without checking, so adding the same Highlight twice lists it twice.
     */
    public void addHighlights(Highlight highlight) {
        this.highlights.add(highlight);
    }

    public boolean isGradientHighlight() {
        return gradientHighlight;
    }

    public void setGradientHighlight(boolean gradientHighlight) {
        this.gradientHighlight = gradientHighlight;
    }

    /**
     * Vertical axis scale: the unit text, the two bounds, and evenly spaced tick values computed
     * once in the constructor.
     */
    public static class YAxis {

        public String unit;
        public int maxValue;
        public int minValue;
        public int[] values;

        /**
         * Builds numberOfPoints + 1 tick values starting at min and rising in equal steps of |max
         * - min| / numberOfPoints, so both ends of the range are included.
         */
        public YAxis(String unit, int max, int min, int numberOfPoints) {
            this.unit = unit;
            this.maxValue = max;
            this.minValue = min;
            values = new int[numberOfPoints + 1];
            // Float division keeps fractional steps; for example max 10, min 0 and 4 points give a
            // step of 2.5.
            float step = (float) Math.abs(max - min) / (float) numberOfPoints;
            for (int i = 0; i <= numberOfPoints; i++) {
                // The int cast truncates toward zero, so that example yields 0, 2, 5, 7, 10 rather
                // than rounded values.
                values[i] = (int) ((float) min + ((float) i * step));
            }
        }
    }

    public static class Item {

        private float value;
        private String label;
        /**
         * Not set by the constructor; stays null until setView is called.
         */
        private View view;

        public Item(float value, String label) {
            this.value = value;
            this.label = label;
        }

        public float getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    public static class Highlight {

        public String title;
        public int maxValue;
        public int minValue;
        /**
         * Null unless the four-argument constructor supplies colorRes.
         */
        public Integer colorRes = null;

        public Highlight(String title, int maxValue, int minValue) {
            this.title = title;
            this.maxValue = maxValue;
            this.minValue = minValue;
        }

        public Highlight(String title, int maxValue, int minValue, int colorRes) {
            this.title = title;
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.colorRes = colorRes;
        }
    }
}
