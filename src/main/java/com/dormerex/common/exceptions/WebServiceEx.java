/*
 * ServerHttpEx subtype built through the message-only constructor, so its status is -1.
 */
package com.dormerex.common.exceptions;

public class WebServiceEx extends ServerHttpEx {
    public WebServiceEx(String msg) {
        super(msg);
    }
}
