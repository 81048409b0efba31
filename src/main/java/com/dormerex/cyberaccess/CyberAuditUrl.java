/*
 * Parses a URL string: the host comes from java.net.URL, then the query parameters s, a, pID and
 * id, when present, override the host and fill in the account, person id and token.
 */
package com.dormerex.cyberaccess;

import com.dormerex.cyberlib.common.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class CyberAuditUrl {

    private final String rawUrl;
    private String hostname;
    private String account;
    private String id;
    private int pID;

    /**
     * Throws MalformedURLException for an unparsable URL and NumberFormatException when pID is not
     * an integer; for example, "?s=h2&pID=12" gives hostname h2 and person id 12.
     */
    public CyberAuditUrl(String url) throws MalformedURLException {
        this.rawUrl = url;
        hostname = (new URL(this.rawUrl)).getHost();
        Map<String, String> extraData = Util.parseQueryParameters(this.rawUrl);
        if (extraData != null) {
            if (extraData.containsKey("s") && extraData.get("s") != null)
                hostname = extraData.get("s");
            if (extraData.containsKey("a") && extraData.get("a") != null)
                account = extraData.get("a");
            if (extraData.containsKey("pID") && extraData.get("pID") != null) {
                String sPersonId = extraData.get("pID");
                if (sPersonId != null)
                    pID = Integer.parseInt(sPersonId);
            }
            if (extraData.containsKey("id") && extraData.get("id") != null)
                id = extraData.get("id");
        }
    }

    /**
     * The hostname is empty when the URL has no host and no s parameter.
     */
    public boolean isValid() {
        return (rawUrl != null && hostname != null && !hostname.isEmpty());
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * An absent account is returned as an empty string, never null.
     */
    public String getAccount() {
        return account == null ? "" : account;
    }

    /**
     * Stays 0 when pID is absent.
     */
    public int getPersonID() {
        return pID;
    }

    public String getToken() {
        return id;
    }
}
