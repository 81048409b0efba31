/*
 * Turns the server's settings JSON into a FlashAccessSettings, handing the pin pad, lock list and
 * new device sub-objects to the Gson context. Every value starts at a default, so a
 * JsonParseException leaves the fields read before it set and the rest at their defaults. The
 * outcome is carried in serverError rather than thrown: it holds the server's own error text,
 * "unknown_format" for other parse failures, or stays empty on success.
 */
package com.dormerex.common.flash_access.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.classes.FlashAccessSettings;
import com.dormerex.common.flash_access.classes.LockListSettings;
import com.dormerex.common.flash_access.classes.NewDeviceSettings;
import com.dormerex.common.flash_access.classes.PinPadSettings;
import com.dormerex.common.flash_access.classes.ServerInfo;
import com.dormerex.common.flash_access.utils.JsonUtil;

import java.lang.reflect.Type;

public class FlashAccessSettingsDeserializer implements JsonDeserializer<FlashAccessSettings> {
    @Override
    public FlashAccessSettings deserialize(JsonElement elem, Type type, JsonDeserializationContext ctx) throws JsonParseException {

        // Stays empty unless the server reports an error or parsing fails; the catch block relies
        // on this to tell the two cases apart.
        String      serverError   = "";
        String      urlId         = "";
        String      userName      = "";
        String      apiVersion    = "";
        boolean     hasDeviceCookie = false;
        boolean     pinRequired   = false;

        PinPadSettings    padSettings = new PinPadSettings(pinRequired);
        LockListSettings  locks       = new LockListSettings(null, "");
        NewDeviceSettings newDevice   = new NewDeviceSettings(false);

        try {
            JsonObject object = JsonUtil.getAsObject(elem);
            if (object == null) {
                throw new JsonParseException("settings object was null");
            }
            serverError   = JsonUtil.getStringNoExc(object, "server_error", false).trim();
            // Checked before url_id, so an error response without the usual fields still reports
            // the server's text. Because of the trim, whitespace-only text counts as no error.
            if (!serverError.isEmpty()) {
                throw new JsonParseException(serverError);
            }

            urlId         = JsonUtil.getString(object, "url_id").trim();

            // ctx.deserialize hands each sub-object to the Gson instance's adapter for that class;
            // a missing element can come back null, hence the defaults that follow.
            padSettings   = ctx.deserialize(JsonUtil.getElementNoExc(object, "pin_pad_settings", false), PinPadSettings.class);
            if (padSettings == null) { padSettings = new PinPadSettings(false); }

            locks         = ctx.deserialize(JsonUtil.getElementNoExc(object, "lock_list_settings", false), LockListSettings.class);
            if (locks == null) { locks = new LockListSettings(null, ""); }

            newDevice     = ctx.deserialize(JsonUtil.getElementNoExc(object, "new_device_settings", false), NewDeviceSettings.class);
            if (newDevice == null) { newDevice = new NewDeviceSettings(false); }

            hasDeviceCookie = JsonUtil.getBooleanNoExc(object, "has_device_cookie");

            pinRequired   = JsonUtil.getBooleanNoExc(object, "pin_required");
            userName      = JsonUtil.getStringNoExc(object, "user_name");

            apiVersion = JsonUtil.getStringNoExc(object, "api_version", false);
        } catch (JsonParseException e) {
            // For example, {"server_error":"expired"} keeps "expired" here, while a parse failure
            // with no server text becomes unknown_format.
            if (serverError.isEmpty()) {
                SupportLog.log("Parsing AppSettings caused an error: " + e.getMessage());
                serverError = unknownFormatError();
            } else {
                SupportLog.log("Server error encountered when getting AppSettings: " + serverError);
            }
        }

        // Only logs: a missing lock list is tolerated when a PIN is required, and the settings are
        // built either way.
        if (!pinRequired && locks.getLocks() == null) {
            SupportLog.log("Server missing expected lock list in response");
        }

        FlashAccessSettings settings = new FlashAccessSettings(urlId, hasDeviceCookie, pinRequired, userName, padSettings, locks, newDevice, serverError);
        // ServerInfo is attached only when api_version was read as a non-empty string.
        if (!apiVersion.equals("")) {
            settings.setServerInfo(new ServerInfo(apiVersion));
        }

        return settings;
    }

    public static String unknownFormatError() {
        return "unknown_format";
    }
}
