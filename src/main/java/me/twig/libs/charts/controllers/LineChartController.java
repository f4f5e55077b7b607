/*
 * Turns a ChartModel's line series into a scrollable, zoomable LineChart. processAndShowLineChart
 * sets gesture and background options, then runs setLegend, setData and setAxis in that order,
 * optionally attaches a marker, and installs a tap listener. setData builds one left-axis
 * LineDataSet per series, appends it to the controller's lineDataSets list, then hands all
 * collected sets to the chart. A tapped point is centred with animation, and a click-through
 * payload with a URL asks MainActivity to refresh with that request.
 */
package me.twig.libs.charts.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Arrays;

import me.twig.libs.charts.custom.AxisFormatter;
import me.twig.libs.charts.custom.XYMarkerView;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.helpers.VerticalTextView;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ChartModel;

/**
 * Methods to process line chart model
 */
public class LineChartController {

    private ChartModel chartModel;
    private LineChart lineChart;
    private TextView txtXAxisLabel;
    private VerticalTextView txtYAxisLabel;
    /**
     * Filled by setData; each call appends to it, and nothing in this class clears it, so the
     * chart receives every set added so far.
     */
    ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
    ArrayList<Integer> colors = new ArrayList<>();
    private Context context;
    private Activity parentActivity;

    /**
     * Only stores its arguments; nothing touches the chart until processAndShowLineChart runs.
     */
    public LineChartController(Context context, Activity parentActivity, LineChart lineChart, TextView txtXAxisLabel, VerticalTextView txtYAxisLabel, ChartModel chartModel) {
        this.lineChart = lineChart;
        this.txtXAxisLabel = txtXAxisLabel;
        this.txtYAxisLabel = txtYAxisLabel;
        this.chartModel = chartModel;
        this.context = context;
        this.parentActivity = parentActivity;
    }

    public void processAndShowLineChart() {

        lineChart.getDescription().setEnabled(false);

        // enable touch gestures
        lineChart.setTouchEnabled(true);

        // A coefficient near 1 keeps a flung chart scrolling longer before it stops, while 0 would
        // stop it at once.
        lineChart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);

        // Pinch gestures scale both axes together rather than one at a time.
        lineChart.setPinchZoom(true);

        lineChart.setBackgroundColor(Color.WHITE);
        // Legend, data and axes are set in this order, before the marker and listener, which act
        // on the finished data.
        setLegend();
        setData();
        setAxis();

        if (chartModel.isShowXYMarker()) {
            setXYMarkerView();
        }

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                if (e == null)
                    return;
                // Centres the view on the tapped point over 500 ms, using its data set's axis
                // dependency, which setData sets to LEFT for every set.
                lineChart.centerViewToAnimated(e.getX(), e.getY(), lineChart.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(), 500L);

                // The payload is cast to ChartModel.ClickThrough. A URL triggers a MainActivity
                // refresh, and a missing URL logs the payload's description under the "TwigMe"
                // tag. A payload of another type throws, and the catch block prints it.
                if (e.getData() != null) {
                    try {
                        if (parentActivity instanceof MainActivity) {
                            ChartModel.ClickThrough clickData = (ChartModel.ClickThrough) e.getData();
                            if (clickData.getUrl() != null) {
                                ((MainActivity) parentActivity).refresh(
                                        clickData.getUrl(),
                                        clickData.getMethod(),
                                        clickData.getJsonData(),
                                        false,
                                        false
                                );
                            }else{
                                Log.e("TwigMe",clickData.getDesc());
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        // Lines are drawn left to right over 2500 ms.
        lineChart.animateX(2500);

    }

    private void setData() {

        // Series whose chartEntries array is null produce no data set, so there can be fewer data
        // sets than series. A series with an empty array still gets an empty set.
        if (chartModel.getLineChartEntries() != null) {
            for (ChartModel.LineChartEntry lineChartEntry : chartModel.getLineChartEntries()) {
                ArrayList<Entry> entries = new ArrayList<Entry>();
                if (lineChartEntry.getChartEntries() != null) {
                    for (ChartModel.ChartEntry chartEntry : lineChartEntry.getChartEntries()) {

                        float xVal = chartEntry.getXValue();
                        float yVal = chartEntry.getYValue();

                        if (!chartModel.isShowFloatVal()) {
                            // Without float values both coordinates are rounded, so 4.4 shows as 4.
                            xVal = Math.round(chartEntry.getXValue());
                            yVal = Math.round(chartEntry.getYValue());
                        }

                        // The entry's extra object becomes the data that onValueSelected reads
                        // back as the click-through payload.
                        entries.add(new Entry(xVal, yVal, chartEntry.getExtra()));

                        try {
                            colors.add(Color.parseColor(chartEntry.getColor()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // create a dataset on the left axis
                    LineDataSet set = new LineDataSet(entries, "");
                    set.setAxisDependency(YAxis.AxisDependency.LEFT);
                    // Both colours are parsed in one try block. An unparsable line colour aborts
                    // before the circle colour is set, leaving the circle at the library default.
                    // Missing colours fall back to holo blue and black.
                    try {
                        if (lineChartEntry.getLineColor() != null) {
                            set.setColor(Color.parseColor(lineChartEntry.getLineColor()));
                        } else {
                            set.setColor(ColorTemplate.getHoloBlue());
                        }

                        if (lineChartEntry.getCircleColor() != null) {
                            set.setCircleColor(Color.parseColor(lineChartEntry.getCircleColor()));
                        } else {
                            set.setCircleColor(Color.BLACK);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Circles are drawn solid, without the inner hole.
                    set.setDrawCircleHole(false);
                    lineDataSets.add(set);
                }
            }
        }

        // LineData takes a list of ILineDataSet, and ArrayList<LineDataSet> is not assignable to
        // that type under Java generics, so the sets are copied into a list of the interface type.
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        for (LineDataSet dataSet : lineDataSets) {
            dataSets.add(dataSet);
        }
        LineData data = new LineData(dataSets);
        lineChart.setData(data);
    }

    /**
     * Same layout as the bar legend, but both the legend and each custom entry use a line form.
     * With no legend items the legend is disabled.
     */
    private void setLegend() {
        Legend l = lineChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setEnabled(true);
        if (chartModel.getChartLegend() != null && chartModel.getChartLegend().length > 0) {
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.LINE);
            l.setFormSize(9f);
            l.setTextSize(13f);
            l.setXEntrySpace(4f);

            // Sized to the full legend list; only the filled entries are passed to setCustom, so
            // an item with an unparsable colour is left out.
            LegendEntry[] legends = new LegendEntry[(chartModel.getChartLegend().length)];
            int legendIndex = 0;
            for (ChartModel.ChartLegend chartLegend : chartModel.getChartLegend()) {
                try {
                    LegendEntry legendEntry = new LegendEntry();
                    legendEntry.form = Legend.LegendForm.LINE;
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
     * Unlike the bar chart, x labels are not centred. The left axis keeps the library's default
     * formatter unless the format type is "plain". It starts at 0 with 15 percent headroom and
     * places its labels outside the plot. The right axis is drawn only on request.
     */
    private void setAxis() {

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(chartModel.isShowXGridLine());
        xAxis.setGranularity(1f);
        if (chartModel.getXAxisTitle() != null) {
            txtXAxisLabel.setVisibility(View.VISIBLE);
            txtXAxisLabel.setText(chartModel.getXAxisTitle());
        }
        if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
            xAxis.setValueFormatter(new AxisFormatter(chartModel.getPreX(), chartModel.getPostX()));
        }

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setDrawGridLines(chartModel.isShowYGridLine());
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
            leftAxis.setValueFormatter(new AxisFormatter(chartModel.getPreY(), chartModel.getPostY()));
        }

        if (chartModel.getYAxisTitle() != null) {
            txtYAxisLabel.setVisibility(View.VISIBLE);
            txtYAxisLabel.setText(chartModel.getYAxisTitle());
        }

        if (chartModel.isShowRightAxis()) {
            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setDrawGridLines(chartModel.isShowYGridLine());
            rightAxis.setSpaceTop(15f);
            rightAxis.setAxisMinimum(0f);
            if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
                rightAxis.setValueFormatter(new AxisFormatter(chartModel.getPreY(), chartModel.getPostY()));
            }

        } else {
            lineChart.getAxisRight().setEnabled(false);
        }
    }

    /**
     * Called only when the model asks for the marker. Unlike the bar controller, the marker is not
     * given the chart model here.
     */
    private void setXYMarkerView() {
        XYMarkerView mv = new XYMarkerView(context, null);
        mv.setChartView(lineChart); // For bounds control
        lineChart.setMarker(mv); // Set the marker to the chart
    }
}
