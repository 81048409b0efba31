/*
 * Builds server settings from a response whose text has one name=value pair per line, plus the
 * cookie from its Set-Cookie header. Each line is split once on '='. Known names fill the
 * programmer version and caw_version, and any keyFirmware name with a number is stored by that
 * number as a product ID. The separate SW and HW entries for product 113 are combined into one
 * value after the loop. Integer.parseInt is not guarded, so a non-numeric value makes the
 * constructor throw.
 */
package com.dormerex.common.data_classes;

import android.util.SparseIntArray;

import com.dormerex.common.CNResponse;

import java.net.HttpCookie;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerProperties {
    /**
     * Major and minor version; it stays {0, 0} unless the value splits into exactly two
     * dot-separated parts.
     */
    public final int[] lockProgrammerVer = new int[2];

    public final SparseIntArray keyFWVersionsByProductID;
    /**
     * Stays empty when the response has no caw_version line.
     */
    public String caw_version = "";
    public String cookie;

    public ServerProperties(CNResponse cnResponse) {
        final String text = cnResponse.text;
        keyFWVersionsByProductID = new SparseIntArray();

        // Matches the first run of digits, which is taken as the product ID.
        final Pattern productIdPat = Pattern.compile("([0-9]+)"); // Compiles the Regular Expression;

        final String[] lines = text.split("\n");

        int keySWFwVersion = -1, keyHWFwVersion = -1;

        for (final String line : lines) {
            // A line with no '=' or with more than one gives a length other than 2 and is skipped;
            // "a=" splits to one part and is skipped too.
            final String[] parts = line.trim().split("=");

            if (parts.length == 2) {
                final String propName = parts[0];
                final String propValue = parts[1];

                switch (propName) {
                    case "usbLockProgrammerFwVer":
                        final String[] pvparts = propValue.split("\\.");
                        if (pvparts.length == 2) {
                            lockProgrammerVer[0] = Integer.parseInt(pvparts[0]);
                            lockProgrammerVer[1] = Integer.parseInt(pvparts[1]);
                        }
                        break;
                    case "keyFirmware113SWVer":
                        keySWFwVersion = Integer.parseInt(propValue);
                        break;
                    case "keyFirmware113HWVer":
                        keyHWFwVersion = Integer.parseInt(propValue);
                        break;
                    case "caw_version": // version of the caw file
                        caw_version = propValue;
                        break;
                }

                // Names ending in "WVer" are left out, so the 113 SW and HW lines are not stored
                // raw. For example, "keyFirmware57=3" stores 57 -> 3.
                if (propName.startsWith("keyFirmware") && !propName.endsWith("WVer")) {
                    final Matcher matcher = productIdPat.matcher(propName);

                    if (matcher.find()) {
                        final String productIdStr = matcher.group(1);

                        if (productIdStr != null) {
                            keyFWVersionsByProductID.put(Integer.parseInt(productIdStr), Integer.parseInt(propValue));
                        }
                    }
                }
            }
        }

        if (keySWFwVersion != -1 && keyHWFwVersion != -1) {
            // For example, SW 2 and HW 5 give 205. This runs after the loop, so it replaces any
            // plain keyFirmware113 entry.
            keyFWVersionsByProductID.put(113, (keySWFwVersion * 100) + keyHWFwVersion);
        }

        if (cnResponse.headers.get("Set-Cookie") != null) {
            // Only the value of the first cookie in the header is kept; cookie stays null when the
            // header is absent.
            cookie = (HttpCookie.parse(cnResponse.headers.get("Set-Cookie")).get(0)).getValue();
        }
    }
}
