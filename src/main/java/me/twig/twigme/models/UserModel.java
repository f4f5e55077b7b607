/*
 * Holds one chat partner's id, name and email together with the app user's own email, plus an
 * image URL; being Serializable, an instance can be passed whole between screens, for example as
 * an Intent extra.
 */
package me.twig.twigme.models;

import java.io.Serializable;

/**
 * A chat partner: name and email, and meemail, the email of the user of this app.
 */
public class UserModel implements Serializable {

    private long id;
    private String name;
    private String email;
    private String meemail;
    private String userImageUrl;

    /**
     * Leaves id at 0 and every string null until the setters fill them.
     */
    public UserModel() {
    }

    /**
     * Sets every field except userImageUrl, which stays null here.
     */
    public UserModel(long id, String name, String email, String meemail) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.meemail = meemail;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMeemail() {
        return meemail;
    }

    public void setMeemail(String meemail) {
        this.meemail = meemail;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }
}
