/*
 * Encodes a map of fields into an HTTP request body, either as URL-encoded key=value pairs or as
 * multipart/form-data with a caller-chosen boundary. Both methods walk the map in its iteration
 * order and return UTF-8 bytes ready to write to the connection.
 */
package com.dormerex.common.should_not_need_edit;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
    public static byte[] buildFormDataBody(Map<String, Object> postData) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        try {
            // Keys are written as given and only the values are URL-encoded; every value must be a
            // String or the cast throws. Example: {door: "a b"} gives door=a+b, and an empty map
            // gives an empty array.
            for (Map.Entry<String, Object> ent : postData.entrySet()) {
                if (isFirst)
                    isFirst = false;
                else
                    sb.append('&');

                sb.append(ent.getKey());
                sb.append('=');
                sb.append(URLEncoder.encode((String)(ent.getValue()), "UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return Util.stringToUTF8(sb.toString());
    }

    /** this formats the multi-part request
     * @param postData the data to upload, each can be string or binary data (byte[])
     * @param aSeparator boundary string, must not occur in the data
     * @return bytes to send as DoOutput
     */
    public static byte [] buildMultipartBody(Map<String, Object> postData, String aSeparator) {
        boolean isFirst = true;
        ByteArrayOutputStream sb = new ByteArrayOutputStream(16384);
        String CRLF="\r\n";
        String Afd1="Content-Disposition: form-data; name=\"";
        String Afd2="\"; filename=\"";
        String Afd3=".bin\"";
        String Afd4 = "Content-Type: application/octet-stream";
        String bLine="--";
        byte [] lData = null;

        for (Map.Entry<String, Object> ent : postData.entrySet()) {
            // Each part after the first starts with CRLF, which ends the previous part's body
            // before the next boundary line.
            String preCrLf = "";
            if (isFirst)
                isFirst = false;
            else
                preCrLf = CRLF;

            String dName = ent.getKey();
            Object obj = ent.getValue();
            String s = preCrLf + bLine + aSeparator+CRLF+ Afd1 + dName;
            boolean isBin = (obj instanceof byte []);
            // Byte arrays become file parts named <key>.bin with an octet-stream type; their
            // header is written here and the raw bytes below.
            if (isBin) {
                s = s + Afd2 + dName + Afd3 + CRLF;
                s = s + Afd4;
                s = s + CRLF + CRLF;
                lData = Util.stringToUTF8(s);
                sb.write(lData, 0, lData.length);

                lData = (byte[]) obj;
            } else {
                // Other values go through string conversion, so a null value becomes the text
                // null.
                s = s + "\"" + CRLF + CRLF + obj;
                lData = Util.stringToUTF8(s);
            }

            sb.write(lData, 0, lData.length);
        }
        // The closing boundary adds two dashes after the separator; with an empty map, the body is
        // only this line.
        lData = Util.stringToUTF8(CRLF+bLine+aSeparator+bLine+CRLF);
        sb.write(lData, 0, lData.length);

        return sb.toByteArray();
    }
}
