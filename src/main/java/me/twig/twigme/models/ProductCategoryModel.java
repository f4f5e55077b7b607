/*
 * Holds one product category's id, display name and selected flag, all set through the
 * three-argument constructor.
 */
package me.twig.twigme.models;

/**
 * This is not the type used by ProductDataModel.category, because inside ProductDataModel its
 * inner class of the same name shadows this one.
 */
public class ProductCategoryModel {

    private String cat_id;
    private String display_name;
    private boolean selected;

    public ProductCategoryModel(String cat_id, String display_name, boolean selected) {
        this.cat_id = cat_id;
        this.display_name = display_name;
        this.selected = selected;
    }

    public String getCatId() {
        return cat_id;
    }

    public void setCatId(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
