/*
 * Holds one flag that tells whether a token is required; the constructor sets it and the setter
 * can change it later.
 */
package com.dormerex.common.flash_access.classes;

public class NewDeviceSettings {
    private boolean isTokenRequired;

    public NewDeviceSettings(boolean isTokenRequired) {
        this.isTokenRequired = isTokenRequired;
    }

    public boolean isTokenRequired() {
        return isTokenRequired;
    }

    public void setIsTokenRequired(boolean tokenRequired) {
        isTokenRequired = tokenRequired;
    }
}
