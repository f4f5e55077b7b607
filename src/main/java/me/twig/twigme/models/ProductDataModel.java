/*
 * Carries one product as parsed from JSON. It holds names, prices as strings, a description, a
 * category, image card data, a filter string and an edit flag. It also holds request settings
 * (url, method, JSON data) for the product and for category auto-complete. All fields are public.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductDataModel  implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("title")
    public String title;

    @SerializedName("brand")
    public String brand;

    @SerializedName("mrp")
    public String mrp;

    @SerializedName("msp")
    public String msp;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("desc")
    public String description;

    /**
     * Resolves to the inner ProductCategoryModel below (name and value), not the same-package
     * top-level class, because a member type shadows it within this class body.
     */
    @SerializedName("category")
    public ProductCategoryModel category;

    @SerializedName("imageCardData")
    public String imageCardData;

    @SerializedName("auto_complete_category")
    public AutoCompleteProductCategoryModel auto_complete_category;

    @SerializedName("jsondata")
    public String jsondata;

    @SerializedName("method")
    public String method;

    @SerializedName("url")
    public String url;

    @SerializedName("filter")
    public String filter;

    @SerializedName("isEdit")
    public boolean isEdit;


    public class ProductCategoryModel implements Serializable{
        @SerializedName("name")
        public String name;
        @SerializedName("value")
        public String value;
    }

    public class AutoCompleteProductCategoryModel implements Serializable{
        @SerializedName("jsondata")
        public String jsondata;
        @SerializedName("method")
        public String method;
        @SerializedName("url")
        public String url;
    }
}
