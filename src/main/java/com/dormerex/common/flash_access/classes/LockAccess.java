/*
 * Carries an access result for a lock, made of an access value, a reason and a flash code. Gson
 * fills these fields from the JSON keys "access", "reason" and "flashcode". The class is a
 * Parcelable, so it can pass between Android components, and FlashThread reads the flash code from
 * it as six hex characters.
 */
package com.dormerex.common.flash_access.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LockAccess implements Parcelable {
    @SerializedName("access")
    private String access;

    @SerializedName("reason")
    private String reason;

    @SerializedName("flashcode")
    private String flashCode;

    public String getAccess() {
        return access;
    }

    public String getFlashCode() {
        return flashCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match LockAccess(Parcel): access, reason, then flashCode.
        dest.writeString(this.access);
        dest.writeString(this.reason);
        dest.writeString(this.flashCode);
    }

    /**
     * Leaves every field null until Gson or a caller fills it.
     */
    public LockAccess() {
    }

    public LockAccess(String access, String reason, String flashCode) {
        this.access = access;
        this.reason = reason;
        this.flashCode = flashCode;
    }

    protected LockAccess(Parcel in) {
        this.access = in.readString();
        this.reason = in.readString();
        this.flashCode = in.readString();
    }

    public static final Parcelable.Creator<LockAccess> CREATOR = new Parcelable.Creator<LockAccess>() {
        @Override
        public LockAccess createFromParcel(Parcel source) {
            return new LockAccess(source);
        }

        @Override
        public LockAccess[] newArray(int size) {
            return new LockAccess[size];
        }
    };
}
