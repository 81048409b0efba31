/*
 * Keeps a server version both as text and as major, minor and build numbers, each of which is 0
 * when not given. One constructor takes the three numbers and builds the text from them. The other
 * takes the text and splits it into the numbers.
 */
package com.dormerex.common.flash_access.classes;

import com.dormerex.common.SupportLog;

public class ServerInfo {

    private final String versionStr;

    private int major = 0;
    private int minor = 0;
    private int build = 0;

    public ServerInfo(int major, int minor, int build) {
        String version = "";

        // A negative part ends the version there: (2, -1, 5) gives "2", and minor and build stay
        // 0.
        if (major >= 0) {
            version += major;
            this.major = major;

            if (minor >= 0) {
                version += "." + minor;
                this.minor = minor;

                if (build >= 0) {
                    version += "." + build;
                    this.build = build;
                }
            }
        }

        this.versionStr = version;
    }

    public ServerInfo(String version) {
        // A null version is treated as an empty one.
        if (version == null) {
            version = "";
        }

        this.versionStr = version;

        String[] valueSet = version.split("\\.");

        // Only the first three dot-separated parts are read, so "3.1.beta.7" gives major 3, minor
        // 1 and build 0, while versionStr keeps the whole text.
        for (int i = 0; i < valueSet.length && i != 3; i++) {
            try {
                int number = Integer.parseInt(valueSet[i]);
                if (i == 0) {
                    major = number;
                } else if (i == 1) {
                    minor = number;
                } else if (i == 2) {
                    build = number;
                }
            } catch (NumberFormatException e) {
                SupportLog.log("Error while parsing server version: " + e.getMessage());
            }
        }
    }

    public String getVersionStr() {
        return versionStr;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }
}
