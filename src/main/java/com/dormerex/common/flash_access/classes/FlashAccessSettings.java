/*
 * Holds settings parsed from a server response: URL ID, device-cookie and PIN flags, username, PIN
 * pad, lock list and new-device sub-settings, server error text, and server info. deserialize
 * registers custom Gson deserializers for this type and its three nested settings types. A
 * JsonSyntaxException or a null result is replaced by a default object whose error is
 * FlashAccessSettingsDeserializer.unknownFormatError(). Several getters and setters delegate to
 * the nested objects, so those objects must be non-null.
 */
package com.dormerex.common.flash_access.classes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.json.FlashAccessSettingsDeserializer;
import com.dormerex.common.flash_access.json.LockListSettingsDeserializer;
import com.dormerex.common.flash_access.json.NewDeviceSettingsDeserializer;
import com.dormerex.common.flash_access.json.PinPadSettingsDeserializer;

import java.util.ArrayList;

public class FlashAccessSettings {
    private String urlId;
    private ServerInfo serverInfo;
    private boolean hasDeviceCookie;
    private boolean pinRequired;
    private String username;
    private PinPadSettings pinPadSettings;
    private LockListSettings lockListSettings;
    private NewDeviceSettings newDeviceSettings;
    private String serverError;

    public FlashAccessSettings(String urlId, boolean hasDeviceCookie, boolean pinRequired, String username,
                               PinPadSettings pinPadSettings, LockListSettings lockListSettings,
                               NewDeviceSettings newDeviceSettings, String serverError) {
        super();
        this.urlId = urlId;
        this.hasDeviceCookie = hasDeviceCookie;
        this.pinRequired = pinRequired;
        this.username = username;
        this.pinPadSettings = pinPadSettings;
        this.lockListSettings = lockListSettings;
        this.newDeviceSettings = newDeviceSettings;
        this.serverError = serverError;
        // Server info starts as (-1, -1, -1) until setServerInfo supplies a real value.
        this.serverInfo = new ServerInfo(-1, -1, -1);
    }

    public ServerInfo getServerInfo() { return this.serverInfo; }
    /**
     * A null argument is logged and ignored, so within this class serverInfo stays non-null after
     * construction.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        if (serverInfo != null) {
            this.serverInfo = serverInfo;
            return;
        }
        SupportLog.log("Null serverInfo object cannot be set for AppSettings");
    }

    public boolean hasDeviceCookie() {
        return hasDeviceCookie;
    }

    public String getUsername() {
        return username;
    }

    public String getUrlID() {
        return urlId;
    }

    /**
     * Requires a non-null serverError; an empty string means no error, and any other text counts
     * as one.
     */
    public boolean hasError() {
        return !serverError.isEmpty();
    }

    public String getError() {
        return serverError;
    }

    public boolean isWrongDevice() {
        // Compares against the exact, case-sensitive text "Wrong Device".
        return serverError.equals("Wrong Device");
    }

    public boolean needsNewPin() {
        return pinPadSettings.isNewPinRequired();
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isTokenRequired() {
        return newDeviceSettings.isTokenRequired();
    }

    public LockListSettings getLockListSettings() {
        return lockListSettings;
    }

    public static FlashAccessSettings deserialize(String body) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FlashAccessSettings.class, new FlashAccessSettingsDeserializer())
                .registerTypeAdapter(PinPadSettings.class, new PinPadSettingsDeserializer())
                .registerTypeAdapter(LockListSettings.class, new LockListSettingsDeserializer())
                .registerTypeAdapter(NewDeviceSettings.class, new NewDeviceSettingsDeserializer()).create();
        FlashAccessSettings settings;
        try {
            settings = gson.fromJson(body, FlashAccessSettings.class);
            // Gson returns null for an empty body, so that case is turned into the same exception
            // and handled by the fallback below.
            if (settings == null)
                throw new JsonSyntaxException("AppSettings was missing from server response");
        } catch (JsonSyntaxException e) {
            // The fallback gives every nested object a non-null value, so delegating methods such
            // as needsNewPin and isTokenRequired still work.
            settings = new FlashAccessSettings("", false, false, "", new PinPadSettings(false),
                    new LockListSettings(new ArrayList<>(), ""), new NewDeviceSettings(false),
                    FlashAccessSettingsDeserializer.unknownFormatError());
            SupportLog.log("Error deserializing AppSettings: " + e.getMessage());
        }
        return settings;
    }

    public void setLockList(LockListSettings locklistSetting) {
        this.lockListSettings = locklistSetting;
    }

    /**
     * Writes through to the PinPadSettings object instead of to a field of this class.
     */
    public void setNeedsNewPin(boolean needsNewPin) {
        pinPadSettings.setNewPinRequired(needsNewPin);
    }

    public void setPinRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }
}
