package com.dormerex.cyberlib.async;

import java.net.HttpCookie;
import java.util.List;

/**
 * A web response: its cookies, its body parsed by parseResult, and its error.
 */
public interface IWebResult {

    List<HttpCookie> getCookies();
    void setCookies(List<HttpCookie> cookies);
    void parseResult(byte[] bytes);
    Error getError();
    void setError(Error error);
    void setError(String json);

}
