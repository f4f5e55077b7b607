/*
 * Holds five strings describing one search result (title, subtitle, image URL, type and a select
 * value), each read and written only through its own getter and setter with no checks, so a field
 * never set stays null.
 */
package me.twig.twigme.models;

/**
 * A user or user group picked for a form admin row, as the admin search returns it.
 */
public class UserAndUserGroupDetails {

    private String title;
    private String subtitle;
    private String imgurl;
    private String type;
    /**
     * Kept as text rather than a boolean, so callers compare it as a string.
     */
    private String select;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }
}
