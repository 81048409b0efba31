/*
 * Holds one lock's cache start and end, its position in a cache-index list, and a Base64 string of
 * codes, as built by BinaryCache.deserialize. getCodeHexBytes splits the decoded codes into 3-byte
 * chunks and returns each as a hex string.
 */
package com.dormerex.common.flash_access.classes;

import android.util.Base64;

import com.dormerex.common.SupportLog;
import com.dormerex.standalone.Util;

import java.util.ArrayList;
import java.util.List;

public class CacheCodes{
    private long cacheStart;
    private long cacheEnd;
    private int index;
    private String codes;

    public CacheCodes(long cacheStart, long cacheEnd, int index, String codes){
        this.cacheStart = cacheStart;
        this.cacheEnd = cacheEnd;
        this.index = index;
        this.codes = codes;
    }

    public long getCacheStart() {
        return cacheStart;
    }

    public void setCacheStart(long cacheStart) {
        this.cacheStart = cacheStart;
    }

    public long getCacheEnd() {
        return cacheEnd;
    }

    public void setCacheEnd(long cacheEnd) {
        this.cacheEnd = cacheEnd;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    /**
     * Returns an empty array, not null, when the codes string cannot be decoded.
     */
    public String[] getCodeHexBytes(){
        List<String> codeList = new ArrayList<>();

        try {
            byte[] pack = Base64.decode(this.codes, android.util.Base64.DEFAULT); // base64 decode the codes to binary
            int i = 0;
            // Only whole 3-byte chunks are kept, e.g. 8 decoded bytes give two codes (bytes 0–2
            // and 3–5) and the last two bytes are dropped.
            while (i * 3 + 2 < pack.length){
                codeList.add(Util.bytes2hex(pack, false, i * 3, 3));
                i++;
            }
        } catch (RuntimeException e) {
            SupportLog.log("Error getting code hex bytes: " + e.getMessage());
            // decode failures are only logged; the codes decoded so far are returned
        }

        return codeList.toArray(new String[0]);
    }
}
