package com.dormerex.cyberlib.common;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Util {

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

    /**
     * The URL's query as a map of URL-decoded (UTF-8) names and values, split on '&' and at the
     * first '='. A name without '=' maps to null. Returns null when the URL has no query.
     */
    public static Map<String, String> parseQueryParameters(String url) throws MalformedURLException {
        String query = new URL(url).getQuery();
        if (query == null) {
            return null;
        }
        Map<String, String> parameters = new HashMap<>();
        try {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                parameters.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to run.
            throw new RuntimeException(e);
        }
        return parameters;
    }

}
