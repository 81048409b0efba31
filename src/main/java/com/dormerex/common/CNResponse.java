package com.dormerex.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.exceptions.WebServiceEx;
import com.dormerex.common.flash_access.classes.FlashLockError;
import com.dormerex.common.flash_access.exceptions.FlashLockEx;
import com.dormerex.common.flash_access.json.FlashLockErrorDeserializer;

import java.util.Map;

public class CNResponse {
    public int status;
    public Map<String, String> headers;

    public byte[] bytes;
    public String text;
    public boolean isJSON;
    public String requestURL;

    public void ThrowIfNot200()
    {
        // A 555 body that doesn't match the ERROR layout falls through to the generic non-200
        // check below.
        if( status == 555 )
        {
            Object[] error_parsed = parse555Response(text);
            if(error_parsed != null)
            {
                String errMsg = (String)error_parsed[1];
                SupportLog.log("HTTP 555 " + errMsg);
                throw new WebServiceEx(errMsg);
            }
        }
        else if(status == 526)  // flash lock error, body is JSON
        {
            // A 526 body without both code and message gives a null error and falls through to the
            // generic status check.
            Gson gson = new GsonBuilder().registerTypeAdapter(FlashLockError.class, new FlashLockErrorDeserializer()).create();
            FlashLockError error = gson.fromJson(text, FlashLockError.class);
            if (error != null) throw new FlashLockEx(error);
        }

        if( status != 200 )
        {
            SupportLog.log("HTTP " + status);
            throw new ServerHttpEx(text, status);
        }
    }

    // @return Object[]{ErrorCode, String message} for 555 response w/ error code
    //         null         otherwise
    public static Object[] parse555Response(String text)
    {
        // Normalise CRLF so the body splits into lines: ERROR, numeric code, fallback message,
        // optional override message.
        text = text.replace("\r\n", "\n");
        String[] lines = text.split("\n");
        if( lines.length < 3 )
            return null;
        if( ! lines[0].equals("ERROR") )
            return null;
        // A non-numeric code line throws NumberFormatException. An out-of-range code becomes
        // _LAST, which has no friendly message, so lines[2] is used.
        ErrorCode ec = ErrorCodeUtil.fromInt(Integer.parseInt(lines[1]));
        String msg;
        // a non-empty lines[3] takes precedence over the friendly message and lines[2]
        if( lines.length < 4 || lines[3].isEmpty() )
        {
            msg = ErrorCodeUtil.friendlyMsg(ec);
            if(msg == null)
                msg = lines[2];
        }
        else
            msg = lines[3];
        return new Object[]{ec, msg};
    }

}
