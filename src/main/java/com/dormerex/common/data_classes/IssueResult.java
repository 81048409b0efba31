/*
 * Plain holder for an auth token, a user string and a raw secret byte array.
 */
package com.dormerex.common.data_classes;

public class IssueResult {
    public String authToken;
    public String user;
    public byte [] secret;

}
