package me.twig.libs.charts.custom;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Axis labels with the chart model's prefix and postfix around the value, e.g. "Rs 1,200" or
 * "45 %". A null prefix or postfix adds nothing. Whole values show without decimals, others with
 * at most two.
 */
public class AxisFormatter implements IAxisValueFormatter {

    private String prefix;
    private String postfix;
    private DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.##");

    public AxisFormatter(String prefix, String postfix) {
        this.prefix = prefix != null ? prefix : "";
        this.postfix = postfix != null ? postfix : "";
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return prefix + decimalFormat.format(value) + postfix;
    }
}
