/*
 * Describes an editable table read from JSON through Gson names: three display flags and a
 * two-level array of cells. Each cell carries a key, a value, an input type, a widget type and
 * balance and total flags. The cell getters substitute defaults when a field is null, while the
 * outer flag getters return whatever is stored.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TableInputModel implements Serializable {

    @SerializedName("showHeader")
    private Boolean showHeader = false;

    @SerializedName("showBalance")
    private Boolean showBalance = false;

    @SerializedName("showTotal")
    private Boolean showTotal = false;

    /**
     * An array of arrays whose nesting follows the JSON "table" value; inner arrays may differ in
     * length. getTable returns this live array, so edits to its cells change the model.
     */
    @SerializedName("table")
    private TableCell[][] table;

    public Boolean getShowHeader() {
        return showHeader;
    }

    public void setShowHeader(Boolean showHeader) {
        this.showHeader = showHeader;
    }

    public Boolean getShowBalance() {
        return showBalance;
    }

    public void setShowBalance(Boolean showBalance) {
        this.showBalance = showBalance;
    }

    public Boolean getShowTotal() {
        return showTotal;
    }

    public void setShowTotal(Boolean showTotal) {
        this.showTotal = showTotal;
    }

    public TableCell[][] getTable() {
        return table;
    }

    public void setTable(TableCell[][] table) {
        this.table = table;
    }

    public class TableCell implements Serializable {
        @SerializedName("key")
        private String key;

        @SerializedName("value")
        private String value;

        @SerializedName("inputType")
        private String inputType = "float";

        @SerializedName("widgetType")
        private String widgetType;

        @SerializedName("balance")
        private Boolean balance = false;

        @SerializedName("total")
        private Boolean total = false;

        public String getInputType() {
            // Falls back to "float" when the field is null, for example after setInputType(null),
            // so callers always get a non-null type.
            return inputType != null ? inputType : "float";
        }

        public void setInputType(String inputType) {
            this.inputType = inputType;
        }

        public String getWidgetType() {
            return widgetType;
        }

        public void setWidgetType(String widgetType) {
            this.widgetType = widgetType;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Boolean getBalance() {
            // Returns Boolean.FALSE instead of null, so unboxing the result cannot throw; getTotal
            // does the same.
            return balance != null ? balance : Boolean.FALSE;
        }

        public void setBalance(Boolean balance) {
            this.balance = balance;
        }

        public Boolean getTotal() {
            return total != null ? total : Boolean.FALSE;
        }

        public void setTotal(Boolean total) {
            this.total = total;
        }
    }
}
