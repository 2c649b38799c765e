package com.telbetix.kokos.sdk.events.model;

/**
 * A business event: its type, the app and user it comes from, when it happened (milliseconds), the
 * class and code of the object it concerns, and its data.
 */
public class TelbetixBusinessEvent {

    private final String type;
    private final String app;
    private final String user;
    private final Long timestamp;
    private final String objClass;
    private final String objCode;
    private final String data;

    public TelbetixBusinessEvent(String type, String app, String user, Long timestamp, String objClass, String objCode,
                                 String data) {
        this.type = type;
        this.app = app;
        this.user = user;
        this.timestamp = timestamp;
        this.objClass = objClass;
        this.objCode = objCode;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getApp() {
        return app;
    }

    public String getUser() {
        return user;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getObjClass() {
        return objClass;
    }

    public String getObjCode() {
        return objCode;
    }

    public String getData() {
        return data;
    }
}
