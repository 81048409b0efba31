/*
 * Lists the lock kinds, each with a lowercase identifier and a display name, and maps server
 * strings or ordinals back to a kind, falling back to FlashLock for anything unrecognised.
 */
package com.dormerex.common.flash_access.enums;

public enum LockType {

    FlashLock("flashlock", "FlashLock"),
    PadLock("padlock", "PadLock"),
    FlashBox("flashbox", "FlashBox"),
    Door("door", "Door");

    public String identifier;
    public String prettyName;

    LockType(String identifier, String prettyName) {
        this.identifier = identifier;
        this.prettyName = prettyName;
    }

    public static LockType parse(String lockTypeString) {
        // Null is checked first so the later string calls cannot fail. The checks run in order, so
        // "e21x" gives FlashBox, "e20x" gives PadLock, and "xyz" falls through to FlashLock.
        if (lockTypeString == null || lockTypeString.equals("flashlock")) {
            return FlashLock;
        }
        if (lockTypeString.startsWith("e21") || lockTypeString.equals("flashbox")) {
            return FlashBox;
        }
        if (lockTypeString.startsWith( "e20") || lockTypeString.equals("padlock")) {
            return PadLock;
        }
        if (lockTypeString.equals("door")) {
            return Door;
        }
        return FlashLock;
    }

    /**
     * Matches declaration order, so reordering the constants changes what a stored ordinal means;
     * 4 or -1 return FlashLock.
     */
    public static LockType parse(int ordinal) {
        for (LockType cls : LockType.values()) {
            if (cls.ordinal() == ordinal) {
                return cls;
            }
        }
        return FlashLock;
    }

    @Override
    public String toString() {
        return prettyName;
    }
}
