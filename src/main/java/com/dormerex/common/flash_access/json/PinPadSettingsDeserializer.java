/*
 * Reads the pin pad sub-object into PinPadSettings, treating an unreadable newPinRequired value as
 * false.
 */
package com.dormerex.common.flash_access.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.classes.PinPadSettings;
import com.dormerex.common.flash_access.utils.JsonUtil;

import java.lang.reflect.Type;

public class PinPadSettingsDeserializer implements JsonDeserializer<PinPadSettings> {
    @Override
    public PinPadSettings deserialize(JsonElement elem, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        boolean newPinRequired = false;
        try {
            // The key is camelCase, unlike the snake_case keys in the other settings
            // deserializers; a JsonParseException while reading it is logged and leaves the value
            // false.
            newPinRequired = JsonUtil.getBoolean(elem, "newPinRequired");
        } catch (JsonParseException e) {
            SupportLog.log("Parsing PinPadSettings caused an error: " + e.getMessage());
        }
        return new PinPadSettings(newPinRequired);
    }
}
