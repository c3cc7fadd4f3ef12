/*
 * Builds a titled chart view from a Graph model: bars by default, or points plus a LineChart when
 * setIsBarChart(false) is called before getGraphView. getGraphView fills the title, the
 * description and an optional content-card button at once. It defers all sizing to posted
 * runnables, because every vertical position comes from getPositionY, which reads the laid-out
 * height of the x-axis container layX. getPositionY maps a value linearly from the y-axis range
 * onto that height minus the x-label strip, so bars, points, y labels, the average marker and the
 * highlight bands share one scale. root and layX hold the view most recently built.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.graph.Graph;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.BaseContentDetailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.LineChart;

import java.util.List;
import java.util.Locale;

public class GraphManager {

    private final Graph.YAxis yAxis;
    /**
     * Read when the deferred layout runs; true draws bars, false draws points and the LineChart
     * and leaves the average marker hidden.
     */
    private boolean barChart = true;

    /**
     * Returns this so it can be chained between the constructor and getGraphView.
     */
    public GraphManager setIsBarChart(boolean barChart) {
        this.barChart = barChart;
        return this;
    }

    private Activity ctx;
    private ViewGroup root;
    private Graph graph;
    /**
     * Height in pixels of the x-label strip, subtracted from layX's height to give the plotting
     * height.
     */
    private float xLabelHeight;
    private LayoutInflater inflater;
    /**
     * Set by getGraphView and read by getPositionY, so no position can be computed before
     * getGraphView has run and layX has been laid out.
     */
    private ViewGroup layX;


    public GraphManager(Activity ctx, Graph graph) {
        this.ctx = ctx;
        this.graph = graph;
        xLabelHeight = ctx.getResources().getDimension(R.dimen.graph_x_label_height);
        this.inflater = ctx.getLayoutInflater();
        this.yAxis = graph.getyAxis();

    }

    /**
     * Returns the root at once, before its contents are sized; bars, points, y labels, the average
     * and highlights appear only when the posted runnables run.
     */
    public ViewGroup getGraphView() {
        // Inflated with a throwaway LinearLayout as parent so layout params are generated, without
        // attaching the view to it.
        root = (ViewGroup) inflater.inflate(R.layout.week_graph, new LinearLayout(ctx), false);

        ((TextView) root.findViewById(R.id.graph_txTitle)).setText(Html.fromHtml(graph.getTitle().toUpperCase()));

        TextView txDescrip = (TextView) root.findViewById(R.id.graph_txDescription);
        // A missing description hides the TextView with GONE so it takes no space.
        if (graph.getDescription() != null)
            txDescrip.setText(Html.fromHtml(graph.getDescription()));
        else
            txDescrip.setVisibility(View.GONE);

        layX = (ViewGroup) root.findViewById(R.id.graph_layXaxis);
        // Posted so layX has a height when getPositionY runs for each bar or point.
        layX.post(new Runnable() {
            @Override
            public void run() {

                for (Graph.Item item : graph.getItems())
                    addXValue(layX, item);

                if (!barChart)
                    loadLineGraph();

            }
        });

        final ViewGroup layY = (ViewGroup) root.findViewById(R.id.graph_layYaxis);
        layY.post(new Runnable() {
            @Override
            public void run() {
                for (int value : graph.getyAxis().values)
                    addYValue(layY, value);
            }
        });

        // The average and highlights are also posted, since both size themselves from layX's
        // height through getPositionY.
        root.post(new Runnable() {
            @Override
            public void run() {

                displayAverage();

                displayHighlight();
            }
        });

        // The link button is shown only when the graph names a card and DataManager finds it;
        // otherwise it is left untouched.
        if (graph.getContentCardLink() != null) {
            final ContentCard contentCard = DataManager.getInstance(ctx).getContentCard(graph.getContentCardLink());
            if (contentCard != null) {
                View btLinkCard = root.findViewById(R.id.graph_btContentCard);
                btLinkCard.setVisibility(View.VISIBLE);
                btLinkCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseContentDetailActivity.open(ctx, contentCard, false);
                    }
                });
            }
        }


        return root;
    }


    /**
     * Hands the item list to the LineChart and shows it; only called for non-bar charts, after the
     * x values were added in the same runnable.
     */
    private void loadLineGraph() {
        LineChart lineChart = (LineChart) root.findViewById(R.id.graph_lineChart);
        lineChart.setGraphItems(graph.getItems());
        lineChart.setVisibility(View.VISIBLE);
    }

    /**
     * Draws one background band per highlight, or a vertical gradient plus right-side labels in
     * gradient mode. It then picks how titles show: exactly one titled highlight fills the
     * single-highlight text, several show the flex legend, and none hides the single-highlight
     * row.
     */
    private void displayHighlight() {

        List<Graph.Highlight> highlights = graph.getHighlights();
        RelativeLayout layBg = (RelativeLayout) root.findViewById(R.id.graph_layBackground);
        int legendCount = 0;
        FlexboxLayout layLegend = null;
        Graph.Highlight titledHighlight = null;
        if (!graph.isGradientHighlight()) {

            float parentHeight = layX.getHeight() - xLabelHeight;


            layLegend = (FlexboxLayout) root.findViewById(R.id.graph_layLegend);

            for (Graph.Highlight highlight : highlights) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageView imHighlight = new ImageView(ctx);

                // Example: plotting height 260, y range 0 to 100, band 20 to 60: top margin 260 -
                // 156 = 104 and bottom margin 52, so the band covers the space between the two
                // values.
                float top = parentHeight;
                top -= getPositionY(highlight.maxValue);

                float botom = getPositionY(highlight.minValue);

                Log.d("Graph", "Top:" + top + "  Bottom:" + botom);

                params.setMargins(0, (int) top, 0, (int) Math.floor(botom));
                imHighlight.setLayoutParams(params);
                // Highlights without a colour fall back to the isabelline colour.
                imHighlight.setImageResource(highlight.colorRes != null ? highlight.colorRes : R.color.isabelline);
                layBg.addView(imHighlight);

                // Only titled highlights get a legend entry; titledHighlight keeps the last one,
                // which is used when it is the only one.
                if (highlight.title != null) {
                    legendCount++;
                    titledHighlight = highlight;

                    View itemLegend = inflater.inflate(R.layout.item_graph_legend, layLegend, false);

                    ((TextView) itemLegend.findViewById(R.id.itleg_txLegend)).setText(highlight.title);

                    if (highlight.colorRes != null)
                        ((ImageView) itemLegend.findViewById(R.id.itleg_imColor)).setImageResource(highlight.colorRes);

                    layLegend.addView(itemLegend);
                }
            }
        } else {
            layBg.setBackgroundResource(R.drawable.gradient_vertical);
            root.findViewById(R.id.graph_layRightLabels).setVisibility(View.VISIBLE);

        }
        // In gradient mode legendCount stays 0, so layLegend, still null there, is not touched.
        if (legendCount == 1) {
            ((TextView) root.findViewById(R.id.graph_txHighlight)).setText(titledHighlight.title);
        } else {
            root.findViewById(R.id.graph_laySingleHiglight).setVisibility(View.GONE);
            if (legendCount > 1) {
                layLegend.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Places a marker at the mean item value for bar charts; for line charts count stays 0 and the
     * marker is hidden.
     */
    private void displayAverage() {

        View imAverage = root.findViewById(R.id.graph_imAverage);
        float sum = 0;
        int count = 0;
        if (barChart)
            for (Graph.Item item : graph.getItems()) {
                sum += item.getValue();
                count++;
            }
        // Example: values 40 and 60 average 50; with plotting height 260 and range 0 to 100, the
        // marker sits 130 px above the bottom.
        if (count > 0) {
            float avg = sum / count;
            RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) imAverage.getLayoutParams();
            prms.setMargins(0, 0, 0, Math.round(getPositionY(avg)));
            prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imAverage.setLayoutParams(prms);
        } else
            imAverage.setVisibility(View.GONE);
    }


    /**
     * Adds one y label reading value and unit, aligned to the bottom and lifted by the value's
     * position so it lines up with the bars and points.
     */
    private void addYValue(ViewGroup layY, int value) {
        View view = inflater.inflate(R.layout.week_graph_y_axis, layY, false);
        ((TextView) view.findViewById(R.id.graphy_txValue)).setText(String.format(Locale.getDefault(), "%d %s", value, graph.getyAxis().unit));
        // Gradient graphs hide the line view of each label.
        if (graph.isGradientHighlight())
            view.findViewById(R.id.graphy_imLine).setVisibility(View.GONE);

        RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        prms.setMargins(0, 0, 0, (int) Math.floor(getPositionY(value)));
        view.setLayoutParams(prms);
        layY.addView(view);

    }


    /**
     * Adds one x column with its label and stores the view on the item; bars get their height
     * here, while points are placed in a later posted step.
     */
    private void addXValue(ViewGroup layX, final Graph.Item item) {

        final View view;
        if (barChart) {
            view = inflater.inflate(R.layout.week_graph_x_axis_bar, layX, false);
            View bar = view.findViewById(R.id.graphx_imBar);

            ViewGroup.LayoutParams prms = bar.getLayoutParams();
            // Bar height equals the value's position, e.g. 75 on a 0 to 100 axis with 260 px
            // plotting height gives 195 px.
            prms.height = Math.round(getPositionY(item.getValue()));


            bar.setLayoutParams(prms);
        } else {
            view = inflater.inflate(R.layout.week_graph_x_axis_line, layX, false);
            final View point = view.findViewById(R.id.graphx_imPoint);
            // Posted again because the point's own height is needed to centre it on the value.
            point.post(new Runnable() {
                @Override
                public void run() {

                    LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) point.getLayoutParams();
                    // Subtracting half the point's height puts its centre, not its bottom edge, at
                    // the value's height.
                    prms.setMargins(0, 0, 0, Math.round(getPositionY(item.getValue())) - (point.getHeight() / 2));
                    point.setLayoutParams(prms);

                }
            });
        }

        ((TextView) view.findViewById(R.id.graphx_txDay)).setText(item.getLabel());
        layX.addView(view);
        item.setView(view);
    }

    /**
     * Converts a value to pixels above the plot bottom: the fraction of the y range it covers
     * times the plotting height, clamped to 0..height so out-of-range values stick to the edges.
     * Example: layX 300 px, label strip 40 px, range 0 to 100, value 50 gives 0.5 × 260 = 130.
     */
    private float getPositionY(float value) {
        float parentHeight = layX.getHeight() - xLabelHeight;
        float porc = (value - yAxis.minValue) / (float) (yAxis.maxValue - yAxis.minValue);
        float position = parentHeight * porc;
        if (position < 0)
            position = 0;
        else if (position > parentHeight) {
            position = parentHeight;
        }
        return position;

    }


}
