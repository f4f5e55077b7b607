/*
 * Public fields for a native action: the request URL, method and JSON data, plus phone, email,
 * file, image and share values.
 */
package me.twig.twigme.models;

public class NativeActionDataModel {
    public String name;
    public String url;
    public String jsondata;
    public String method;
    public String telephone;
    public String email;
    public String filename;
    public String[] emailIds;
    public String emailSubject;
    public String emailBody;
    public String imgurl;
    public String shareText;
}
