/*
 * Immutable request holder; method is always GET, URL given by caller.
 */
package com.dormerex.common;

public class LogicalHttpRequest {
    public final String method; // always GET
    public final String url;

    public LogicalHttpRequest(String url) {
        this.method = "GET";
        this.url = url;
    }
}
