/*
 * Is an ImageView that draws polylines over its content, linking the horizontal centers of
 * separate item views at heights scaled from each item's value. SIIValue data has priority and is
 * drawn with gaps skipped; when it is null, Graph.Item data is drawn with a least-squares trend
 * line and vertical separators at the right edge of each item. Each setter stores the list and
 * calls invalidate, so onDraw works from whichever list is present. The item views are positioned
 * by other code, and their left and width values are used as x coordinates.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.graph.Graph;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class LineChart extends ImageView {
    private List<SIIValue> siiValues;
    /**
     * Value drawn at the top edge; 0 is drawn at the bottom. setMaxValue does not redraw, so a
     * change appears on the next draw.
     */
    private int maxValue = 100;
    private Paint paint;
    private Paint paintRegression;
    private Paint paintSeparator;
    private int colorAccent;
    private List<Graph.Item> graphItems;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Stroke widths are given in dp and converted to pixels. The trend line uses the same accent
     * color as the data line, only thinner.
     */
    private void init() {
        colorAccent = Utils.getColorTheme(getContext(), R.attr.colorAccent);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorAccent);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.convertDpToPixel(2F, getContext()));

        paintSeparator = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSeparator.setColor(getResources().getColor(R.color.munsell));
        paintSeparator.setStyle(Paint.Style.STROKE);
        paintSeparator.setStrokeWidth(Utils.convertDpToPixel(.8F, getContext()));

        paintRegression = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRegression.setColor(Utils.getColorTheme(getContext(), R.attr.colorAccent));
        paintSeparator.setStyle(Paint.Style.STROKE);
        paintRegression.setStrokeWidth(Utils.convertDpToPixel(.7F, getContext()));

        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setShowRegresion(boolean showRegresion) {

    }

    public void setSIIValues(List<SIIValue> siiValues) {
        this.siiValues = siiValues ;
        invalidate();
    }

    public void setGraphItems(List<Graph.Item> graphItems) {
        this.graphItems = graphItems;
        invalidate();
    }

    public void clear() {
        this.siiValues = null;
        this.graphItems = null;
        invalidate();
    }

    /**
     * The y coordinate is height × (1 − value / maxValue); for height 200 and maxValue 100, a
     * value of 25 is drawn at y = 150. Values above maxValue fall above the top edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (siiValues != null) {
            for (int i = 0; i < siiValues.size(); i++) {
                SIIValue value = siiValues.get(i);
                View viewChart1 = value.getItemChart();
                if (viewChart1 != null) {
                    if (i + 1 < siiValues.size()) {
                        // Connects this item to the next item with a non-null value, so null gaps
                        // are bridged. For values 10, null, 30, one line joins items 0 and 2. An
                        // item whose own value is null draws no line. If the next valid item has
                        // no chart view, this item draws no line either.
                        SIIValue value2 = getNextValidValue(i);
                        if (value2 != null && value2.getItemChart() != null && value.getValue() != null) {
                            Integer val1 = value.getValue();
                            Integer val2 = value2.getValue();
                            drawLine(canvas, viewChart1, value2.getItemChart(), val1, val2);
                        }
                    }
                }
            }
        } else if (graphItems != null) {

            // The trend line and the separator at x = 0 are drawn first, so the data lines appear
            // on top of them.
            showRegresion(canvas, graphItems);
            drawSeparator(canvas, 0);
            for (int i = 0; i < graphItems.size(); i++) {
                Graph.Item value = graphItems.get(i);
                View viewChart1 = value.getView();
                if (viewChart1 != null) {
                    drawSeparator(canvas, viewChart1.getRight());
                    if (i + 1 < graphItems.size()) {
                        Graph.Item value2 = graphItems.get(i + 1);
                        View viewChart2 = value2.getView();
                        float val1 = value.getValue();
                        float val2 = value2.getValue();
                        if (viewChart2 != null) {
                            drawLine(canvas, viewChart1, viewChart2, val1, val2);
                        }
                    }
                }
            }
        }
        // The image content is drawn after the lines, so it covers them wherever it is opaque.
        super.onDraw(canvas);
    }

    /**
     * Looks only at values, not at chart views; returns null when no later entry has a value.
     */
    private SIIValue getNextValidValue(int i) {
        SIIValue value;
        for (int j = i + 1; j < siiValues.size(); j++) {
            value = siiValues.get(j);
            if (value.getValue() != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Fits a least-squares line over (index, value) pairs and draws it from the center of item 0
     * to the center of the last item that has a view. firstPos stays 0 when item 0 has no view.
     */
    private void showRegresion(Canvas canvas, List<Graph.Item> graphItems) {
        if(graphItems.size() > 0) {
            SimpleRegression regression = new SimpleRegression();
            int firstPos = 0;
            int lastPos = 0;
            for (int i = 0; i < graphItems.size(); i++) {
                View view = graphItems.get(i).getView();
                if (view != null) {
                    if(i == 0)
                        firstPos = view.getLeft()+view.getWidth()/2;
                    lastPos = view.getLeft()+view.getWidth()/2;
                }
                regression.addData(i, graphItems.get(i).getValue());
            }
            // With a single item the regression has no slope, so predict returns NaN; the int cast
            // turns it into 0, and a zero-length line is drawn at the top.
            int sy = (int) (getHeight() * (1 - (regression.predict(0) / maxValue)));
            int fy = (int) (getHeight() * (1 - (regression.predict(graphItems.size()-1) / maxValue)));

            canvas.drawLine(firstPos, sy, lastPos, fy, paintRegression);
        }
    }

    /**
     * Both values arrive as float, so Integer values from SIIValue are widened and value /
     * maxValue is a float division, not an integer one.
     */
    private void drawLine(Canvas canvas, View viewChart1, View viewChart2, float val1, float val2) {
        int sx = viewChart1.getLeft() + viewChart1.getWidth() / 2;
        int sy = (int) (getHeight() * (1 - (val1 / maxValue)));

        int fx = viewChart2.getLeft() + viewChart2.getWidth() / 2;
        int fy = (int) (getHeight() * (1 - (val2 / maxValue)));

        canvas.drawLine(sx, sy, fx, fy, paint);
    }

    private void drawSeparator(Canvas canvas, int x) {
        canvas.drawLine(x, 0, x, getHeight(), paintSeparator);
    }
}
