/*
 * Keeps a chart card's settings and data as plain fields, with a getter for each. Points are
 * ChartEntry objects held in one of three ways: directly in a list, in a two-dimensional array of
 * bar groups, or inside each LineChartEntry. Every nested type is Serializable as well. Java
 * serialization of a ChartModel needs this, because any non-serializable object reached from these
 * fields would make the write throw NotSerializableException.
 */
package me.twig.twigme.models;

import java.io.Serializable;
import java.util.List;

/**
 * Data of a chart card (key "chartData"). Bar charts read chartEntries, grouped bars
 * barGroupEntries, line charts lineChartEntries. With formatType "plain" the axis values get the
 * pre/post texts. An entry's extra is where a tap on it leads.
 */
public class ChartModel implements Serializable {

    private String title;
    private String xAxisTitle;
    private String yAxisTitle;
    private String formatType;
    /**
     * Only matters when formatType is "plain": preX goes before an X axis value and postX after
     * it, and preY and postY do the same for the Y axis.
     */
    private String preX;
    private String postX;
    private String preY;
    private String postY;

    private List<ChartEntry> chartEntries;
    /**
     * An array of arrays, so each inner array can have its own length and one group may hold more
     * entries than another.
     */
    private ChartEntry[][] barGroupEntries;
    private List<LineChartEntry> lineChartEntries;
    private ChartLegend[] chartLegend;

    /**
     * Primitive booleans start as false, so any flag that is never given stays off.
     */
    private boolean hideXaxis;
    private boolean hideYaxis;
    private boolean showFloatVal;
    private boolean showRightAxis;
    private boolean showXYMarker;
    private boolean showXGridLine;
    private boolean showYGridLine;

    public String getTitle() {
        return title;
    }

    public String getXAxisTitle() {
        return xAxisTitle;
    }

    public String getYAxisTitle() {
        return yAxisTitle;
    }

    public String getFormatType() {
        return formatType;
    }

    public String getPreX() {
        return preX;
    }

    public String getPostX() {
        return postX;
    }

    public String getPreY() {
        return preY;
    }

    public String getPostY() {
        return postY;
    }

    public List<ChartEntry> getChartEntries() {
        return chartEntries;
    }

    public ChartEntry[][] getBarGroupEntries() {
        return barGroupEntries;
    }

    public List<LineChartEntry> getLineChartEntries() {
        return lineChartEntries;
    }

    public ChartLegend[] getChartLegend() {
        return chartLegend;
    }

    public boolean isHideXaxis() {
        return hideXaxis;
    }

    public boolean isHideYaxis() {
        return hideYaxis;
    }

    public boolean isShowFloatVal() {
        return showFloatVal;
    }

    public boolean isShowRightAxis() {
        return showRightAxis;
    }

    /**
     * The only setter in the class, so showRightAxis is the one chart flag that can change after
     * the object is built.
     */
    public void setShowRightAxis(boolean showRightAxis) {
        this.showRightAxis = showRightAxis;
    }

    public boolean isShowXYMarker() {
        return showXYMarker;
    }

    public boolean isShowXGridLine() {
        return showXGridLine;
    }

    public boolean isShowYGridLine() {
        return showYGridLine;
    }

    /**
     * One point or bar. sliceValue is the whole-number value used when float values are off.
     */
    public static class ChartEntry implements Serializable {
        private float xValue;
        private float yValue;
        /**
         * A boxed Float, unlike xValue and yValue, so a missing slice value stays null instead of
         * becoming 0. Unboxing it without a null check throws a NullPointerException.
         */
        private Float sliceValue;
        private String color;
        /**
         * Null unless a tap target was given.
         */
        private ClickThrough extra;

        public float getXValue() {
            return xValue;
        }

        public float getYValue() {
            return yValue;
        }

        public Float getSliceValue() {
            return sliceValue;
        }

        public String getColor() {
            return color;
        }

        public ClickThrough getExtra() {
            return extra;
        }
    }

    public static class ChartLegend implements Serializable {
        private String label;
        private String color;

        public String getLabel() {
            return label;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * The page a tap on an entry opens; desc is shown by the marker.
     */
    public static class ClickThrough implements Serializable {
        private String url;
        private String method;
        private String jsonData;
        private String desc;

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public String getJsonData() {
            return jsonData;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * One line of a line chart.
     */
    public static class LineChartEntry implements Serializable {
        /**
         * Each line holds its own entry list, so lines may have different numbers of points, and
         * the two colours apply to this line only.
         */
        private List<ChartEntry> chartEntries;
        private String lineColor;
        private String circleColor;

        public List<ChartEntry> getChartEntries() {
            return chartEntries;
        }

        public String getLineColor() {
            return lineColor;
        }

        public String getCircleColor() {
            return circleColor;
        }
    }
}
