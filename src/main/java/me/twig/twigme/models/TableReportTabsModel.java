package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The tabs of a table report (page key "table"). A tab of type "table" (or none) shows a table
 * fetched from its url, type "gantt" a Gantt view.
 */
public class TableReportTabsModel {

    @SerializedName("tabs")
    private List<TableReportTab> tableReportTabs;

    public List<TableReportTab> getTableReportTabs() {
        return tableReportTabs;
    }

    public static class TableReportTab {
        private String title;
        private String type;
        private String url;
        private String method;
        private String jsondata;

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public String getJsondata() {
            return jsondata;
        }
    }
}
