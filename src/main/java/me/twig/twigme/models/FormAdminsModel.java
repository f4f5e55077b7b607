package me.twig.twigme.models;

import java.util.ArrayList;

/**
 * One row of a form's admin list: a label with the users and user groups chosen for it, or an
 * action (url, method, json data) such as adding an attachment type.
 */
public class FormAdminsModel {

    private String label;
    private String url;
    private String method;
    private String jsondata;
    private boolean isAddAttachmentType;
    private ArrayList<UserAndUserGroupDetails> userAndUserGroupDetails;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getJsondata() {
        return jsondata;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    public boolean getIsAddAttachmentType() {
        return isAddAttachmentType;
    }

    public void setIsAddAttachmentType(boolean isAddAttachmentType) {
        this.isAddAttachmentType = isAddAttachmentType;
    }

    public ArrayList<UserAndUserGroupDetails> getUserAndUserGroupDetails() {
        return userAndUserGroupDetails;
    }

    public void setUserAndUserGroupDetails(ArrayList<UserAndUserGroupDetails> userAndUserGroupDetails) {
        this.userAndUserGroupDetails = userAndUserGroupDetails;
    }
}
