package com.dormerex.cyberlib.common;

import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Util {

    /**
     * The URL-decoded query parameters of a URL, e.g. "https://h/p?a=x&s=h%3A8443" gives
     * {a=x, s=h:8443}; a name with no "=" maps to null. Returns null when the URL has no query.
     */
    public static Map<String, String> parseQueryParameters(String url) {
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? null : decode(pair.substring(equals + 1));
            parameters.put(decode(name), value);
        }
        return parameters;
    }

    // URLDecoder.decode(String, Charset) needs API 33; the named form runs from minSdk 26.
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits ms milliseconds; an interrupt ends the wait early.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
