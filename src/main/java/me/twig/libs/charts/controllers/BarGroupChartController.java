/*
 * Turns a ChartModel's grouped bar entries into a grouped BarChart and wires taps on bars to
 * MainActivity. processAndShowBarGroupChart sets chart-wide options, then calls setLegend, setData
 * and setAxis in that order, optionally attaches a marker, and installs a selection listener.
 * setData builds one BarDataSet per group, fixes the x-axis range and bar widths, and groups the
 * bars. setAxis later adds formatters, grid lines and titles to the same axes. The controller only
 * reads the model and writes to the chart and label views handed to its constructor.
 */
package me.twig.libs.charts.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.twig.libs.charts.custom.AxisFormatter;
import me.twig.libs.charts.custom.XYMarkerView;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.helpers.VerticalTextView;
import me.twig.twigme.models.ChartModel;

/**
 * Methods to process group bar chart model
 */
public class BarGroupChartController {

    private ChartModel chartModel;
    private BarChart bar_chart;
    private TextView txtXAxisLabel;
    private VerticalTextView txtYAxisLabel;
    private Context context;
    ArrayList<HashMap<String, String>> YAxisLabelValues;
    ArrayList<HashMap<String, String>> XAxisLabelValues;
    private Activity parentActivity;

    /**
     * Only stores its arguments; nothing touches the chart until processAndShowBarGroupChart runs.
     */
    public BarGroupChartController(Context context, Activity parentActivity, BarChart bar_chart, TextView txtXAxisLabel, VerticalTextView txtYAxisLabel, ChartModel chartModel) {
        this.bar_chart = bar_chart;
        this.txtXAxisLabel = txtXAxisLabel;
        this.txtYAxisLabel = txtYAxisLabel;
        this.chartModel = chartModel;
        this.context = context;
        this.parentActivity = parentActivity;
    }

    public void processAndShowBarGroupChart() {
        bar_chart.setDrawBarShadow(false);
        bar_chart.setDrawValueAboveBar(true);

        bar_chart.getDescription().setEnabled(false);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        bar_chart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        bar_chart.setPinchZoom(false);

        bar_chart.setDrawGridBackground(false);

        // Legend, data and axes are set in this order, so the x range and grouping written by
        // setData are already in place when setAxis adds labels and formatters.
        setLegend();
        setData();
        setAxis();

        if (chartModel.isShowXYMarker()) {
            setXYMarkerView();
        }

        // Tapping a bar whose entry carries a payload casts it to ChartModel.ClickThrough. A
        // payload of any other type throws ClassCastException, which the catch block prints. A
        // null URL, or a host that is not MainActivity, leaves the tap with no effect beyond the
        // highlight.
        bar_chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if(e == null){
                    return;
                }
                // Reuses the single mOnValueSelectedRectF buffer on every tap instead of
                // allocating a new rectangle; getBarBounds writes into it.
                RectF bounds = mOnValueSelectedRectF;
                bar_chart.getBarBounds((BarEntry) e, bounds);
                MPPointF position = bar_chart.getPosition(e, YAxis.AxisDependency.LEFT);
                MPPointF.recycleInstance(position);

                if(e.getData() != null){
                    try{
                        if (parentActivity instanceof MainActivity) {
                            ChartModel.ClickThrough clickData = (ChartModel.ClickThrough) e.getData();
                            if(clickData.getUrl() != null){

                                ((MainActivity) parentActivity).refresh
                                        (clickData.getUrl(),
                                                clickData.getMethod(),
                                        clickData.getJsonData(),
                                                false,
                                                false);
                            }

                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        bar_chart.setFitBars(true);
        // Bars grow upward from the axis over 2500 ms.
        bar_chart.animateY(2500);
    }

    private void setData() {
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        float minXValue = 0f, maxXValue = 0f;
        boolean minXSet = false;
        // Starts at 2, which is also the value kept when the model has no groups or at most two of
        // them.
        int groupCount = 2;

        if (chartModel.getBarGroupEntries() != null) {

            // Five groups give 5; one or two groups give 2.
            groupCount = chartModel.getBarGroupEntries().length > 2 ? chartModel.getBarGroupEntries().length : 2;

            for (ChartModel.ChartEntry[] entries1 : chartModel.getBarGroupEntries()) {
                ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
                ArrayList<Integer> colors = new ArrayList<Integer>();

                for (ChartModel.ChartEntry chartEntry : entries1) {

                    // with more than two groups, the group count follows the number of entries per group
                    if(groupCount > 2){
                        // Example: three groups of four entries each. groupCount is 3 before the
                        // first entry, becomes 4 there and stays 4. If the first group had only
                        // two entries, it would drop to 2, and later groups could not raise it
                        // again because the check needs a value above 2.
                        groupCount = entries1.length;
                    }

                    float xVal = chartEntry.getXValue();
                    float yVal = chartEntry.getYValue();
                    // Overwritten on every entry, so this holds the last x value seen across all
                    // groups, taken before rounding, not necessarily the largest.
                    maxXValue = xVal;

                    // The first entry of the first non-empty group fixes the minimum, also before
                    // rounding.
                    if(!minXSet){
                        minXValue = xVal;
                        minXSet = true;
                    }

                    if (!chartModel.isShowFloatVal()) {
                        // Without float values both coordinates are rounded, so 2.6 shows as 3.
                        xVal = Math.round(chartEntry.getXValue());
                        yVal = Math.round(chartEntry.getYValue());
                    }

                    entries.add(new BarEntry(xVal, yVal, chartEntry.getExtra()));

                    // An unparsable colour is replaced with gray, so the colour list stays aligned
                    // with the entry list.
                    try {
                        colors.add(Color.parseColor(chartEntry.getColor()));
                    } catch (Exception e) {
                        colors.add(Color.GRAY);
                        e.printStackTrace();
                    }
                }

                // Every group's data set gets the same label: the chart title or an empty string.
                // A group with no entries keeps the library's default colours because setColors is
                // skipped.
                BarDataSet barDataSet = new BarDataSet(entries, chartModel.getTitle() != null ? chartModel.getTitle() : "");
                barDataSet.setDrawIcons(false);
                if (!colors.isEmpty()) {
                    barDataSet.setColors(colors);
                }
                dataSets.add(barDataSet);
            }
        }

        // With no group entries the data is empty, both x bounds stay 0 and groupCount stays 2.
        // The axis then spans 0 to 0.98, and groupBars is skipped because there are no data sets.
        BarData data = new BarData(dataSets);
        bar_chart.setData(data);
        // The x range starts at the first x value seen.
        bar_chart.getXAxis().setAxisMinimum(minXValue);

        //set offsets depending on group count
        bar_chart.getXAxis().setAxisMaximum(maxXValue + groupCount * 0.45f + 0.06f + 0.02f);

        // Two groups use width 0.45, group space 0.06 and bar space 0.02, so two data sets take
        // 0.06 + 2 × (0.45 + 0.02) = 1.0 x units per group, matching granularity 1. The axis
        // maximum becomes the last x plus 0.98, e.g. 5 gives 5.98. A single data set is not
        // grouped.
        if(groupCount == 2){
            bar_chart.getBarData().setBarWidth(0.45f);
            if (data.getDataSetCount() > 1) {
                bar_chart.groupBars(minXValue, 0.06f, 0.02f);
            }
        }else {
            // groupCount cancels out, so the bar width is always 0.225, while the spaces scale
            // with it. For example, groupCount 4 gives a group space of 0.12 and a bar space of
            // 0.04. This branch groups the bars even when there is only one data set.
            bar_chart.getBarData().setBarWidth(groupCount * 0.45f/2f/groupCount);
            bar_chart.groupBars(minXValue, groupCount * 0.06f/2, groupCount * 0.02f/2);
        }
    }

    /**
     * Centred labels with granularity 1 put one x label under each grouped block. The left axis
     * starts at 0 with 35 percent headroom and shows values in compact large-number form unless
     * the format type is "plain". In that case AxisFormatter with the model's prefix and suffix
     * replaces it. Title views are made visible when a title is set and left untouched otherwise.
     */
    private void setAxis() {
        XAxis xAxis = bar_chart.getXAxis();
        xAxis.setEnabled(!chartModel.isHideXaxis());
        xAxis.setDrawGridLines(chartModel.isShowXGridLine());
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
            xAxis.setValueFormatter(new AxisFormatter(chartModel.getPreX(), chartModel.getPostX()));
        }

        if (chartModel.getXAxisTitle() != null) {
            txtXAxisLabel.setVisibility(View.VISIBLE);
            txtXAxisLabel.setText(chartModel.getXAxisTitle());
        }

        YAxis leftAxis = bar_chart.getAxisLeft();
        leftAxis.setEnabled(!chartModel.isHideYaxis());
        leftAxis.setDrawGridLines(chartModel.isShowYGridLine());
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(chartModel.isShowYGridLine());
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);
        if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
            leftAxis.setValueFormatter(new AxisFormatter(chartModel.getPreY(), chartModel.getPostY()));
        }
        if (chartModel.getYAxisTitle() != null) {
            txtYAxisLabel.setVisibility(View.VISIBLE);
            txtYAxisLabel.setText(chartModel.getYAxisTitle());
        }

        // The right axis is drawn only on request, with the same grid and format rules but 15
        // percent headroom.
        if (chartModel.isShowRightAxis()) {
            YAxis rightAxis = bar_chart.getAxisRight();
            rightAxis.setDrawGridLines(chartModel.isShowYGridLine());
            rightAxis.setSpaceTop(15f);
            rightAxis.setAxisMinimum(0f);
            if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
                rightAxis.setValueFormatter(new AxisFormatter(chartModel.getPreY(), chartModel.getPostY()));
            }
        } else {
            bar_chart.getAxisRight().setEnabled(false);
        }

    }

    /**
     * Shows only the model's custom entries, as squares at the bottom left. With no legend items
     * the legend is turned off, so data set labels never appear in it.
     */
    private void setLegend() {
        Legend l = bar_chart.getLegend();
        l.setWordWrapEnabled(true);
        l.setEnabled(true);
        if (chartModel.getChartLegend() != null && chartModel.getChartLegend().length > 0) {
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.SQUARE);
            l.setFormSize(9f);
            l.setTextSize(13f);
            l.setXEntrySpace(4f);

            // Sized to the full legend list; entries whose colour fails to parse are left out of
            // the array passed to setCustom.
            LegendEntry[] legends = new LegendEntry[(chartModel.getChartLegend().length)];
            int legendIndex = 0;
            for (ChartModel.ChartLegend chartLegend : chartModel.getChartLegend()) {
                try {
                    LegendEntry legendEntry = new LegendEntry();
                    legendEntry.label = chartLegend.getLabel();
                    legendEntry.formColor = Color.parseColor(chartLegend.getColor());
                    legends[legendIndex] = legendEntry;
                    legendIndex++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Trimming to legendIndex drops the unused trailing slots, so setCustom never receives
            // null entries.
            l.setCustom(Arrays.copyOf(legends, legendIndex));
        } else {
            l.setEnabled(false);
        }
    }

    /**
     * buffer for the bounds of the selected bar
     */
    protected RectF mOnValueSelectedRectF = new RectF();

    /**
     * Called only when the model asks for the XY marker; the marker receives the model as well as
     * the chart.
     */
    private void setXYMarkerView() {
        XYMarkerView mv = new XYMarkerView(context, null);
        mv.setChartModel(chartModel);
        mv.setChartView(bar_chart); // For bounds control
        bar_chart.setMarker(mv); // Set the marker to the chart
        // The marker is attached and drawing is turned on.
        bar_chart.setDrawMarkers(true);
    }

}
