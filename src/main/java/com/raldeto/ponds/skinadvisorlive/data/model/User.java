package com.raldeto.ponds.skinadvisorlive.data.model;

public class User {
    private int id;
    private String email;
    private String loginType = "email";
    private boolean emailValidated;
    private boolean requestRelogin;
    private int updateRequired;

    public User(int id, String email) {
        this.id = id;
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public boolean isEmailValidated() {
        return emailValidated;
    }

    public void setEmailValidated(boolean emailValidated) {
        this.emailValidated = emailValidated;
    }

    public boolean isRequestRelogin() {
        return requestRelogin;
    }

    public void setRequestRelogin(boolean requestRelogin) {
        this.requestRelogin = requestRelogin;
    }

    public int getUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(int updateRequired) {
        this.updateRequired = updateRequired;
    }
}
