/*
 * Mutable holder for one app event: its type plus the context, account, user, credential, server,
 * schedule and target details needed to handle it. Fields are public and set directly.
 */
package com.dormerex.common;

import android.content.Context;

public class AppEvent {
    public Context packageContext;
    public AppEventType type;
    public int pID;
    public String account;
    public String user;
    public String id;                   // smart credential id
    public String secret;               // smart credential secret
    public String server;
    public String schedules;
    public int itemId;
    public String connectToAddr;
    public boolean auto_open;           // open directly
    public String publicName;           // public name

    public AppEvent() {}

    /**
     * Only the type is set here; every other field keeps its default until the caller assigns it.
     */
    public AppEvent(AppEventType type) {
        this.type = type;
    }
}
