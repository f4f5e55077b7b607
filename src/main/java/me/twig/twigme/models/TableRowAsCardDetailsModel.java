/*
 * Holds a layout, read from JSON, for showing a table row as a card. It has four int arrays under
 * the keys "upFrontWidgets", "title", "subtitle" and "desc", plus an array of tag rules. Each tag
 * rule pairs an int column with color details, and each color detail matches a string value to a
 * color string. Every getter returns the stored array itself, so changing an element changes the
 * model.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TableRowAsCardDetailsModel implements Serializable {

    @SerializedName("upFrontWidgets")
    private int[] upFrontWidgetsCols;

    @SerializedName("title")
    private int[] titleCols;

    @SerializedName("subtitle")
    private int[] subtitleCols;

    @SerializedName("desc")
    private int[] desc;

    @SerializedName("tags")
    private TableCardTags[] tags;

    public int[] getUpFrontWidgetsCols() {
        return upFrontWidgetsCols;
    }

    public void setUpFrontWidgetsCols(int[] upFrontWidgetsCols) {
        this.upFrontWidgetsCols = upFrontWidgetsCols;
    }

    public int[] getTitleCols() {
        return titleCols;
    }

    public void setTitleCols(int[] titleCols) {
        this.titleCols = titleCols;
    }

    public int[] getSubtitleCols() {
        return subtitleCols;
    }

    public void setSubtitleCols(int[] subtitleCols) {
        this.subtitleCols = subtitleCols;
    }

    public int[] getDesc() {
        return desc;
    }

    public void setDesc(int[] desc) {
        this.desc = desc;
    }

    public TableCardTags[] getTags() {
        return tags;
    }

    public void setTags(TableCardTags[] tags) {
        this.tags = tags;
    }

    /**
     * Marks one column whose values get a colored tag. As a static nested class it holds no
     * reference to its outer model.
     */
    public static class TableCardTags implements Serializable {

        @SerializedName("colorDetails")
        TableTagsColorDetails[] colorDetails;

        @SerializedName("column")
        int column = -1;

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public TableTagsColorDetails[] getColorDetails() {
            return colorDetails;
        }

        public void setColorDetails(TableTagsColorDetails[] colorDetails) {
            this.colorDetails = colorDetails;
        }
    }

    /**
     * Unlike TableCardTags, this is an inner class rather than a static one, so each instance
     * belongs to an enclosing TableRowAsCardDetailsModel.
     */
    public class TableTagsColorDetails implements Serializable {
        @SerializedName("value")
        String value;
        @SerializedName("color")
        String color;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }
}
