package me.twig.twigme.models;

import java.io.Serializable;

/**
 * The other party of a chat. Serializable because it travels in the chat broadcast's extras.
 */
public class UserModel implements Serializable {

    private long id;
    private String name;
    private String email;
    /**
     * The signed-in user's own e-mail.
     */
    private String meemail;
    private String userImageUrl;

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

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }
}
