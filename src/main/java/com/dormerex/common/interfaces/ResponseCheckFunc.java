/*
 * Callback taking request and response headers and returning a String result.
 */
package com.dormerex.common.interfaces;

import com.dormerex.common.WebHeadType;

public interface ResponseCheckFunc {
	String checkResponse(WebHeadType req, WebHeadType resp);
}
