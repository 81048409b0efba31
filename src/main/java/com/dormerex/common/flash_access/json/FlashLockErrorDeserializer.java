/*
 * Builds a FlashLockError from a JSON object only when the object has both code and message, and
 * returns null otherwise.
 */
package com.dormerex.common.flash_access.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.common.flash_access.classes.FlashLockError;

import java.lang.reflect.Type;

public class FlashLockErrorDeserializer implements JsonDeserializer<FlashLockError> {
    @Override
    public FlashLockError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Gson's getAsJsonObject throws IllegalStateException for a non-object, which is not a
        // JsonParseException.
        JsonObject jobject = json.getAsJsonObject();
        FlashLockError flashLockError = null;
        // {"code":"x"} without a message yields null rather than an error with a blank message.
        if (jobject.has("code") && jobject.has("message")) {
            String code = jobject.get("code").getAsString();
            String message = jobject.get("message").getAsString();
            flashLockError = new FlashLockError(code, message);
        }
        return flashLockError;
    }
}
