package me.twig.libs.charts.custom;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import me.twig.twigme.R;
import me.twig.twigme.models.ChartModel;

/**
 * Marker shown over a selected chart value with its x and y. The x value goes through the given
 * axis formatter; without one, both values take the chart model's prefixes and postfixes, or are
 * shown plain when no model is set.
 */
public class XYMarkerView extends MarkerView {

    private TextView tvContent;
    private IAxisValueFormatter xAxisValueFormatter;
    private ChartModel chartModel;

    public XYMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context, R.layout.xy_marker_view);
        this.xAxisValueFormatter = xAxisValueFormatter;
        tvContent = (TextView) findViewById(R.id.xyMarkerContent);
    }

    public void setChartModel(ChartModel chartModel) {
        this.chartModel = chartModel;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        IAxisValueFormatter xFormatter = xAxisValueFormatter;
        IAxisValueFormatter yFormatter;
        if (chartModel != null) {
            if (xFormatter == null)
                xFormatter = new AxisFormatter(chartModel.getPreX(), chartModel.getPostX());
            yFormatter = new AxisFormatter(chartModel.getPreY(), chartModel.getPostY());
        } else {
            if (xFormatter == null)
                xFormatter = new AxisFormatter(null, null);
            yFormatter = new AxisFormatter(null, null);
        }
        tvContent.setText(getContext().getString(R.string.xyMarkerText,
                xFormatter.getFormattedValue(e.getX(), null), yFormatter.getFormattedValue(e.getY(), null)));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centred above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
