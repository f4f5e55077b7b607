package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * How a table tab is shown besides the table (key "tableUIConfig"): filter strips by column, and
 * charts built from the table's columns.
 */
public class TableUIConfigModel {

    @SerializedName("filters")
    private List<TableFilterModel> tableFilterModels;

    @SerializedName("charts")
    private List<TableUiChartsModel> tableUiChartsModels;

    public List<TableFilterModel> getTableFilterModels() {
        return tableFilterModels;
    }

    public List<TableUiChartsModel> getTableUiChartsModels() {
        return tableUiChartsModels;
    }

    /**
     * A filter strip over the values of the column named header.
     */
    public static class TableFilterModel {
        private String header;

        public String getHeader() {
            return header;
        }
    }

    /**
     * A chart of the given type ("gannt"), its data taken from the columns chartMaps names.
     */
    public static class TableUiChartsModel {
        private String type;
        private ChartMapModel chartMaps;

        public String getType() {
            return type;
        }

        public ChartMapModel getChartMaps() {
            return chartMaps;
        }
    }

    /**
     * Column names (table headers) that give each bar's title, dates, status, delay and tooltip.
     */
    public static class ChartMapModel {
        private String title;
        private String startDate;
        private String endDate;
        private String status;
        private String delay;
        private String[] description;

        public String getTitle() {
            return title;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getStatus() {
            return status;
        }

        public String getDelay() {
            return delay;
        }

        public String[] getDescription() {
            return description;
        }
    }
}
