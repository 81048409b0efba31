/*
 * Reads the new device sub-object into NewDeviceSettings, defaulting to false when the value
 * cannot be read.
 */
package com.dormerex.common.flash_access.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.classes.NewDeviceSettings;
import com.dormerex.common.flash_access.utils.JsonUtil;

import java.lang.reflect.Type;

public class NewDeviceSettingsDeserializer implements JsonDeserializer<NewDeviceSettings> {
    @Override
    public NewDeviceSettings deserialize(JsonElement elem, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        // A JsonParseException from the lookup is logged and leaves this false, so such input
        // still yields a settings object.
        boolean isTokenRequired = false;
        try {
            // The JSON key "is_token_required" feeds the isTokenRequired setting.
            isTokenRequired = JsonUtil.getBoolean(elem, "is_token_required");
        } catch (JsonParseException e) {
            SupportLog.log("Parsing NewDeviceSettings caused an error: " + e.getMessage());
        }
        return new NewDeviceSettings(isTokenRequired);
    }
}
