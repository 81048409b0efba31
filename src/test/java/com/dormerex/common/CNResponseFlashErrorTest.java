/*
 * Checks how ThrowIfNot200 handles a 526 response. A body carrying both code and message becomes a
 * FlashLockEx whose error code and message come from that JSON. A body with only a code, or an
 * empty body, becomes a ServerHttpEx that keeps status 526.
 */
package com.dormerex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.flash_access.exceptions.FlashLockEx;

import org.junit.Test;

public class CNResponseFlashErrorTest {

    /**
     * Sets only status and text, so ThrowIfNot200 decides from those two fields alone.
     */
    private static CNResponse flashError(String body) {
        CNResponse response = new CNResponse();
        response.status = 526;
        response.text = body;
        return response;
    }

    @Test
    public void a526BodyGivesTheFlashLockErrorOrElseAnHttpError() {
        FlashLockEx ex = assertThrows(FlashLockEx.class,
                flashError("{\"code\":\"invalid_pin\",\"message\":\"Wrong PIN\"}")::ThrowIfNot200);
        assertEquals("invalid_pin", ex.getFlashLockError().getCode());
        assertEquals("Wrong PIN", ex.getMessage());

        // Without both code and message, or with no body, the status still comes through.
        for (String body : new String[]{"{\"code\":\"invalid_pin\"}", ""}) {
            ServerHttpEx http = assertThrows(ServerHttpEx.class, flashError(body)::ThrowIfNot200);
            assertEquals(526, http.status);
        }
    }
}
