package com.dormerex.cyberlib.async;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.HttpCookie;
import java.util.List;

/**
 * Base for web responses. parseResult does nothing here; subclasses override it to fill their own
 * fields from the body.
 */
public class WebResult implements IWebResult {

    protected int status;
    protected String message;
    protected byte[] bytes;
    protected String text;
    protected boolean isJson;
    protected String requestURL;

    /**
     * Stays null until setCookies is called.
     */
    protected List<HttpCookie> mCookies = null;
    /**
     * Null means no error; hasError and the error getters rely on this.
     */
    protected Error mError;

    @Override
    public List<HttpCookie> getCookies() {
        return mCookies;
    }

    @Override
    public void setCookies(List<HttpCookie> cookies) {
        mCookies = cookies;
    }

    /**
     * parseResult is a convenient method to convert an array of bytes to a desired object or data structure.
     * @param bytes specify the web response in bytes
     */
    @Override
    public void parseResult(byte[] bytes) {}

    @Override
    public Error getError() {
        return mError;
    }

    @Override
    public void setError(Error error) {
        mError = error;
    }

    @Override
    public void setError(String json) {
        // A fresh Error is made even when the JSON can't be read, so hasError is true after any
        // call. Missing or null "code" or "message", or unreadable JSON, gives the code
        // "flashlock_json_error" with the exception message.
        mError = new Error();
        try {
            Gson gson = new Gson();
            JsonObject jObj = gson.fromJson(json, JsonObject.class);
            mError.setCode(jObj.get("code").getAsString());
            mError.setMessage(jObj.get("message").getAsString());
        } catch (RuntimeException e) {
            mError.setCode("flashlock_json_error");
            mError.setMessage(e.getMessage());
        }
    }

    public boolean hasError() {
        return mError != null;
    }

    /**
     * Returns "" rather than null when no error is set; the same applies to getErrorMessage.
     */
    public String getErrorCode() {
        if( mError == null ) {
            return "";
        }
        return mError.getCode();
    }

    public String getErrorMessage() {
        if( mError == null ) {
            return "";
        }
        return mError.getMessage();
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isJson() {
        return isJson;
    }

    public void setIsJson(boolean isJson) {
        this.isJson = isJson;
    }

}
