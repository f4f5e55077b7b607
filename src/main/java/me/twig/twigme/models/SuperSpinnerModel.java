/*
 * Carries six strings for one spinner entry, all given at construction and changeable afterwards
 * through setters. There is no no-argument constructor and no JSON mapping, so instances are built
 * in code. The same six values, in the same order, appear in the seven-argument
 * SearchSuggestionModel constructor, which adds a show-more flag.
 */
package me.twig.twigme.models;

public class SuperSpinnerModel {
    private String display_text;
    private String return_obj;
    private String dep_id;
    private  String on_dep_id;
    private String on_click_url;
    private String parent_id;

    public String getOn_click_url() {
        return on_click_url;
    }

    public void setOn_click_url(String on_click_url) {
        this.on_click_url = on_click_url;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    /**
     * Stores every argument as given; nulls are accepted and come back unchanged from the getters.
     */
    public SuperSpinnerModel(String display_text, String return_obj, String dep_id, String on_dep_id,String on_click_url,String parent_id){
        this.display_text = display_text;
        this.return_obj = return_obj;
        this.dep_id = dep_id;
        this.on_dep_id = on_dep_id;
        this.on_click_url = on_click_url;
        this.parent_id = parent_id;
    }

    public String getDep_id() {
        return dep_id;
    }

    public void setDep_id(String dep_id) {
        this.dep_id = dep_id;
    }

    public String getDisplay_text() {
        return display_text;
    }

    public void setDisplay_text(String display_text) {
        this.display_text = display_text;
    }

    public String getOn_dep_id() {
        return on_dep_id;
    }

    public void setOn_dep_id(String on_dep_id) {
        this.on_dep_id = on_dep_id;
    }

    public String getReturn_obj() {
        return return_obj;
    }

    public void setReturn_obj(String return_obj) {
        this.return_obj = return_obj;
    }
}
