/*
 * Holds a user's id, login, password and full name. Requests read these fields, and Gson fills
 * them from the service's user JSON, where full_name maps to fullName. The id is 0 until it is set
 * or parsed.
 */
package com.quickblox.module.users.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user of the application. The password is never sent back by the service.
 */
public class QBUser {

    private int id;
    private String login;
    private String password;
    @SerializedName("full_name")
    private String fullName;

    public QBUser() {
    }

    public QBUser(int id) {
        this.id = id;
    }

    /**
     * Login and password have no setters, so apart from Gson parsing this is the only way to set
     * them.
     */
    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
