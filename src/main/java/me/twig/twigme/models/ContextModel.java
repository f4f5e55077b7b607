package me.twig.twigme.models;

/**
 * One entry of the page's "users" context spinner. selected is the string the server sent, or
 * "false".
 */
public class ContextModel {

    private String usertagid;
    private String usertagtitle;
    private String selected;

    public ContextModel(String usertagid, String usertagtitle, String selected) {
        this.usertagid = usertagid;
        this.usertagtitle = usertagtitle;
        this.selected = selected;
    }

    public String getUsertagid() {
        return usertagid;
    }

    public String getUsertagtitle() {
        return usertagtitle;
    }
}
