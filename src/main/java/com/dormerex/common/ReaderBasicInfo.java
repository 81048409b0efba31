/*
 * Holds one field, readerId, of type DormerexLongId.
 */
package com.dormerex.common;

import com.dormerex.standalone.DormerexLongId;

public class ReaderBasicInfo {
    public DormerexLongId readerId;
}
