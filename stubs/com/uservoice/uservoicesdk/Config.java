/*
 * Stand-in for the UserVoice SDK's Config (com.uservoice.uservoicesdk), which is not served. It
 * keeps the site and the identity of the user the feedback pages are opened for; an anonymous
 * user gets a guid of their own.
 */
package com.uservoice.uservoicesdk;

import java.util.UUID;

public class Config {
    private final String site;
    private final String guid = UUID.randomUUID().toString();
    private String userId;
    private String name;
    private String email;

    public Config(String site) {
        this.site = site;
    }

    public void identifyUser(String id, String name, String email) {
        this.userId = id;
        this.name = name;
        this.email = email;
    }

    public String getSite() {
        return site;
    }

    public String getGuid() {
        return guid;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
