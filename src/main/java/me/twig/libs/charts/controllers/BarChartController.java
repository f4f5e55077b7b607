/*
 * Configures an MPAndroidChart vertical bar chart from a ChartModel and shows it.
 * processAndShowBarChart applies fixed styling, builds the legend, data and axes from the model,
 * adds an optional marker and a tap listener, then starts the animation. Tapping a bar whose entry
 * carries click-through data asks the host MainActivity to refresh with that request.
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

public class BarChartController {

    ArrayList<HashMap<String, String>>YAxisLabelValues;
    ArrayList<HashMap<String, String>>XAxisLabelValues ;
    /**
     * Appended to by setData and never cleared here, so each call adds to what earlier calls
     * built; colors holds one color per entry.
     */
    ArrayList<BarEntry>entries = new ArrayList<BarEntry>();
    ArrayList<Integer>colors = new ArrayList<Integer>();
    private BarChart bar_chart ;
    private Context context ;
    private Activity parentActivity ;
    private ChartModel chartModel;
    private TextView txtXAxisLabel;
    private VerticalTextView txtYAxisLabel;

    public BarChartController(Context context, Activity parentActivity, BarChart bar_chart,  TextView txtXAxisLabel, VerticalTextView txtYAxisLabel, ChartModel chartModel) {
        this.bar_chart = bar_chart;
        this.txtXAxisLabel = txtXAxisLabel;
        this.txtYAxisLabel = txtYAxisLabel;
        this.chartModel = chartModel;
        this.context = context;
        this.parentActivity = parentActivity;
    }

    public void processAndShowBarChart(){

        bar_chart.setDrawBarShadow(false);
        bar_chart.setDrawValueAboveBar(true);
        bar_chart.getDescription().setEnabled(false);
        // Value labels on the bars are drawn only while fewer than about 60 entries are visible.
        bar_chart.setMaxVisibleValueCount(60);
        bar_chart.setPinchZoom(false);
        bar_chart.setDrawGridBackground(false);

        setLegend();
        setData();
        setAxis();

        if (chartModel.isShowXYMarker()){
            setXYMarkerView();
        }

        // Only the click-through path does anything with a tap; deselecting does nothing.
        bar_chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener(){
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (e == null)
                    return;

                // Reuses one RectF field for bar bounds so no rectangle is allocated per tap.
                RectF bounds = mOnValueSelectedRectF;
                bar_chart.getBarBounds((BarEntry) e, bounds);

                MPPointF position = bar_chart.getPosition(e, YAxis.AxisDependency.LEFT);
                // Returns the pooled point for reuse; position must not be read after this line.
                MPPointF.recycleInstance(position);

                // The data is the extra object given to the BarEntry in setData. If it is not a
                // ClickThrough the cast throws and the catch below only logs it, so the tap is
                // ignored.
                if (e.getData() != null){
                    try {
                        if (parentActivity instanceof MainActivity) {
                            ChartModel.ClickThrough clickThrough = (ChartModel.ClickThrough) e.getData();
                            if (clickThrough.getUrl() != null) {
                                ((MainActivity)parentActivity).refresh(clickThrough.getUrl(), clickThrough.getMethod(), clickThrough.getJsonData(), false, false);
                            }
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                }

            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Animates the bars along the Y direction over 2500 ms, after the data is in place.
        bar_chart.animateY(2500);
    }

    /**
     * Builds one data set from the model's entries, even when there are none, and installs it on
     * the chart.
     */
    private void setData(){

        if (chartModel.getChartEntries() != null){

            for (ChartModel.ChartEntry chartEntry : chartModel.getChartEntries()){

                float xval = chartEntry.getXValue();
                float finalVal = chartEntry.getYValue();

                // With float values off, both coordinates are rounded by Math.round, which rounds
                // halves up: 2.5 becomes 3.0, -2.5 becomes -2.0 and 3.4 becomes 3.0.
                if (!chartModel.isShowFloatVal()){
                    xval = (float)Math.round(chartEntry.getXValue());
                    finalVal = (float)Math.round(chartEntry.getYValue());
                }

                entries.add(new BarEntry(xval, finalVal, chartEntry.getExtra()));

                // A missing or bad color string is replaced with gray, so colors stays aligned with
                // entries.
                try {
                    colors.add(Color.parseColor(chartEntry.getColor()));
                }catch (Exception e){
                    colors.add(Color.GRAY);
                    e.printStackTrace();
                }
            }
        }

        // A null title becomes an empty label so the data set always has a string name.
        BarDataSet set1 = new BarDataSet(entries, chartModel.getTitle() != null ? chartModel.getTitle() : "");
        set1.setDrawIcons(false);
        // With no entries the list is empty and the data set keeps its default colors.
        if (!colors.isEmpty()) {
            set1.setColors(colors);
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        // With x granularity 1, a width of 0.9 leaves a 0.1 gap between bars at neighbouring
        // whole-number x values.
        data.setBarWidth(0.9f);

        bar_chart.setData(data);
    }

    /**
     * Shows a custom legend built from the model's legend items; with none, or a null array, the
     * legend is turned off.
     */
    private void setLegend(){
        Legend l = bar_chart.getLegend();
        l.setWordWrapEnabled(true);
        l.setEnabled(true);

        if (chartModel.getChartLegend() != null && chartModel.getChartLegend().length > 0){

            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.SQUARE);
            l.setFormSize(9f);
            l.setTextSize(13f);
            l.setXEntrySpace(4f);

            int i = 0;
            // Sized to all legend items; an item whose color fails to parse leaves an unused slot at
            // the end, since i does not advance, and unused slots are trimmed before use.
            LegendEntry[] legendEntries = new LegendEntry[chartModel.getChartLegend().length];

            for (ChartModel.ChartLegend chartLegend : chartModel.getChartLegend()){
                try {
                    LegendEntry legendEntry = new LegendEntry();
                    legendEntry.label = chartLegend.getLabel();
                    legendEntry.formColor = Color.parseColor(chartLegend.getColor());

                    legendEntries[i] = legendEntry;
                    i++;

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // For example, three items with a bad color on the second give slots a, c and null
            // with i at 2, and the copy passes only a and c.
            l.setCustom(Arrays.copyOf(legendEntries, i));
        }else {
            l.setEnabled(false);
        }
    }

    /**
     * Applies the model's flags to the X axis and the left Y axis, and to the right axis only when
     * asked; both value axes start at 0.
     */
    private void setAxis(){

        XAxis xAxis = bar_chart.getXAxis();
        xAxis.setEnabled(!chartModel.isHideXaxis());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(chartModel.isShowXGridLine());
        xAxis.setGranularity(1f);

        if (chartModel.getXAxisTitle() != null){
            // This method never hides the title views; it reveals a label only when its title is
            // non-null.
            txtXAxisLabel.setVisibility(View.VISIBLE);
            txtXAxisLabel.setText(chartModel.getXAxisTitle());
        }

        // Only the format type "plain" installs an AxisFormatter; any other value, or null, keeps
        // the library's default labels.
        if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
            xAxis.setValueFormatter(new AxisFormatter((chartModel.getPreX()), chartModel.getPostX()));
        }

        YAxis yAxis = bar_chart.getAxisLeft();
        yAxis.setEnabled(!chartModel.isHideYaxis());
        yAxis.setDrawGridLines(chartModel.isShowYGridLine());
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Space top is a percentage of the range, so a largest bar of 100 puts the axis top near
        // 115.
        yAxis.setSpaceTop(15f);
        yAxis.setAxisMinimum(0f);

        if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
            yAxis.setValueFormatter(new AxisFormatter(chartModel.getPreY(), chartModel.getPostY()));
        }

        if (chartModel.getYAxisTitle() != null){
            txtYAxisLabel.setVisibility(View.VISIBLE);
            txtYAxisLabel.setText(chartModel.getYAxisTitle());
        }

        // The right axis copies the left axis's grid, spacing, minimum and formatter, or is
        // switched off.
        if (chartModel.isShowRightAxis()){
            YAxis rightAxis = bar_chart.getAxisRight();
            rightAxis.setDrawGridLines(chartModel.isShowYGridLine());
            rightAxis.setSpaceTop(15f);
            rightAxis.setAxisMinimum(0f);
            if (chartModel.getFormatType() != null && chartModel.getFormatType().equals("plain")) {
                rightAxis.setValueFormatter(new AxisFormatter(chartModel.getPreY(), chartModel.getPostY()));
            }
        }else {
            bar_chart.getAxisRight().setEnabled(false);
        }
    }

    private void setXYMarkerView(){
        XYMarkerView xyMarkerView = new XYMarkerView(context, null);
        xyMarkerView.setChartModel(chartModel);
        xyMarkerView.setChartView(bar_chart); // For bounds control
        bar_chart.setMarker(xyMarkerView); // Set the marker to the chart
    }

    protected RectF mOnValueSelectedRectF = new RectF();
}
