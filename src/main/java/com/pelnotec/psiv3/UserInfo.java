/*
 * Carries the username and password of a login; the fields have setters here and no getters.
 */
package com.pelnotec.psiv3;

/**
 * The body of Account/Login.
 */
public class UserInfo {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
