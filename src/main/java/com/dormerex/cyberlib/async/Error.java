package com.dormerex.cyberlib.async;

/**
 * Error of a web result: a code and a message. It shadows java.lang.Error in this package.
 */
public class Error {

    private String code;
    private String message;

    public Error() {}

    public Error(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
