/*
 * Holds one flag that tells whether a new PIN is required; the constructor sets it and the setter
 * can change it later.
 */
package com.dormerex.common.flash_access.classes;

public class PinPadSettings {
    private boolean newPinRequired;

    public PinPadSettings(boolean newPinRequired) {
        this.newPinRequired = newPinRequired;
    }

    public boolean isNewPinRequired() {
        return newPinRequired;
    }

    public void setNewPinRequired(boolean newPinRequired) {
        this.newPinRequired = newPinRequired;
    }
}
