package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * Table report read by Gson: the headers of the fixed left columns and of the scrolling right
 * columns, and their cells row after row (a row has as many cells as its side has headers).
 */
public class TableModal {

    @SerializedName("leftHeaders")
    private String[] leftHeaders;

    @SerializedName("rightHeaders")
    private String[] rightHeaders;

    @SerializedName("leftCellsData")
    private TableCell[] leftCellsData;

    @SerializedName("rightCellsData")
    private TableCell[] rightCellsData;

    public String[] getLeftHeaders() {
        return leftHeaders;
    }

    public void setLeftHeaders(String[] leftHeaders) {
        this.leftHeaders = leftHeaders;
    }

    public String[] getRightHeaders() {
        return rightHeaders;
    }

    public void setRightHeaders(String[] rightHeaders) {
        this.rightHeaders = rightHeaders;
    }

    public TableCell[] getLeftCellsData() {
        return leftCellsData;
    }

    public void setLeftCellsData(TableCell[] leftCellsData) {
        this.leftCellsData = leftCellsData;
    }

    public TableCell[] getRightCellsData() {
        return rightCellsData;
    }

    public void setRightCellsData(TableCell[] rightCellsData) {
        this.rightCellsData = rightCellsData;
    }

    public static class TableCell {

        @SerializedName("title")
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
