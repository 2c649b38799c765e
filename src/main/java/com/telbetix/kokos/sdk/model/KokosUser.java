/*
 * Mutable holder whose fields all start null. ExecutionContext looks up the configured app by
 * getApp and throws KokosException when that app is missing.
 */
package com.telbetix.kokos.sdk.model;

/**
 * The user a fun runs for: name, app and session.
 */
public class KokosUser {

    private String username;
    private String app;
    private String sessionId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
