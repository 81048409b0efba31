/*
 * Reads typed members out of Gson trees in two styles: the first group throws JsonParseException
 * when the container is null, the key or index is absent, or the value has the wrong kind, while
 * the NoExc group returns a default ("", 0, false or null) and, unless told not to, passes the
 * error text to SupportLog.log. Every JsonElement overload first narrows its argument to a
 * JsonObject through getAsObject or getAsObjectNoExc and then delegates to the JsonObject
 * overload, which holds all the checks. Overloads without a writeToLog flag pass true. No state is
 * kept, so calls may come in any order.
 */
package com.dormerex.common.flash_access.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.common.SupportLog;

public class JsonUtil {

    /**
     * Null-safe kind test used by getBoolean: JsonNull, arrays, objects, strings and numbers all
     * give false, and only a boolean primitive gives true.
     */
    public static boolean isBoolean(JsonElement json) {

        return json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Exception-based functions
    //////////////////////////////////////////////////////////////////////////////////////////
    @NonNull
    public static String getArrayString(JsonArray array, int index){
        if (array == null)
            throw new JsonParseException("array is null");

        // Valid indices run from 0 to size-1; for an empty array size-1 is -1, so every index,
        // including 0, is rejected as missing.
        if (index < 0 || index > array.size() - 1)
            throw new JsonParseException("array index is missing");

        // Any primitive passes, so a number or boolean element is returned in its text form by
        // Gson's getAsString, while a JSON null, array or object element is rejected.
        if (!array.get(index).isJsonPrimitive())
            throw new JsonParseException("array index is not a string");

        return array.get(index).getAsString();
    }

    @NonNull
    public static String getString(JsonElement element, String key){

        // A null element becomes a null object here, which the next overload reports as "object is
        // null"; a non-null element that is not an object throws inside getAsObject before any key
        // lookup.
        return getString(getAsObject(element), key);
    }

    @NonNull
    public static String getString(JsonObject obj, String key){
        if (obj == null)
            throw new JsonParseException("object is null");

        // A null key is reported as "missing member " with nothing appended, rather than with the
        // text null.
        if (key == null || !obj.has(key))
            throw new JsonParseException("missing member " + (key == null ? "" : key));

        // A member whose value is JSON null fails here as well, because JsonNull is not a
        // primitive.
        if (!obj.get(key).isJsonPrimitive())
            throw new JsonParseException("member " + key + " is not a string");

        return obj.get(key).getAsString();
    }

    public static int getInt(JsonElement element, String key){

        return getInt(getAsObject(element), key);
    }

    public static int getInt(JsonObject obj, String key){
        if (obj == null)
            throw new JsonParseException("object is null");

        if (key == null || !obj.has(key))
            throw new JsonParseException("missing member " + (key == null ? "" : key));

        // Any JSON number passes this check, fractional ones included; how the value is turned
        // into an int is left to Gson's getAsInt.
        if (!obj.get(key).isJsonPrimitive() || !obj.get(key).getAsJsonPrimitive().isNumber())
            throw new JsonParseException("member " + key + " is not an integer");

        return obj.get(key).getAsInt();
    }

    public static boolean getBoolean(JsonElement element, String key){

        return getBoolean(getAsObject(element), key);
    }

    public static boolean getBoolean(JsonObject obj, String key){
        if (obj == null)
            throw new JsonParseException("object is null");

        if (key == null || !obj.has(key))
            throw new JsonParseException("missing member " + (key == null ? "" : key));

        // The kind test is delegated to isBoolean, so a string member such as "true" is rejected
        // rather than parsed.
        if (!isBoolean(obj.get(key)))
            throw new JsonParseException("member " + key + " is not a boolean");

        return obj.get(key).getAsBoolean();
    }

    @NonNull
    public static JsonArray getArray(JsonElement element, String key){

        return getArray(getAsObject(element), key);
    }

    @NonNull
    public static JsonArray getArray(JsonObject obj, String key){
        if (obj == null)
            throw new JsonParseException("object is null");

        if (key == null || !obj.has(key))
            throw new JsonParseException("missing member " + (key == null ? "" : key));

        if (!obj.get(key).isJsonArray())
            throw new JsonParseException("member " + key + " is not an array");

        return obj.getAsJsonArray(key);
    }

    @NonNull
    public static JsonObject getObject(JsonElement element, String key){

        return getObject(getAsObject(element), key);
    }

    @NonNull
    public static JsonObject getObject(JsonObject obj, String key){
        if (obj == null)
            throw new JsonParseException("object is null");

        if (key == null || !obj.has(key))
            throw new JsonParseException("missing member " + (key == null ? "" : key));

        if (!obj.get(key).isJsonObject())
            throw new JsonParseException("member " + key + " is not an object");

        return obj.getAsJsonObject(key);
    }

    @NonNull
    public static JsonElement getElement(JsonElement element, String key){

        return getElement(getAsObject(element), key);
    }

    @NonNull
    public static JsonElement getElement(JsonObject obj, String key){
        if (obj == null)
            throw new JsonParseException("object is null");

        if (key == null || !obj.has(key))
            throw new JsonParseException("missing member " + (key == null ? "" : key));

        // Only presence is checked: a member set to JSON null is returned as a JsonNull element,
        // not as a Java null.
        return obj.get(key);
    }

    @Nullable
    public static JsonObject getAsObject(JsonElement element){

        // The kind check runs before the null check, so a non-null element that is not an object
        // throws, while null passes through and is returned as null for the caller's JsonObject
        // overload to reject.
        if (element != null && !element.isJsonObject())
            throw new JsonParseException("element is not an object");

        if (element == null)
            return null;

        return element.getAsJsonObject();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Non-exception-based functions
    //////////////////////////////////////////////////////////////////////////////////////////
    @NonNull
    public static String getArrayStringNoExc(JsonArray array, int index){

        // Logging defaults to on; pass false to the three-argument form to keep failures silent.
        return getArrayStringNoExc(array, index, true);
    }

    @NonNull
    public static String getArrayStringNoExc(JsonArray array, int index, boolean writeToLog){
        // These are the values returned on failure; because an empty string is also a legal member
        // value, callers that must tell the two apart need the throwing getArrayString.
        String result = "";
        String errorMsg = "";

        if (array == null)
            errorMsg = "array is null";

        else if (index < 0 || index > array.size() - 1)
            errorMsg = "array index is missing";

        else if (array.get(index).isJsonPrimitive())
            result = array.get(index).getAsString();

        else
            errorMsg = "array index is not a string";

        // errorMsg is filled only by a failed check, so at most one line is logged per call and
        // none on success.
        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }

    @NonNull
    public static String getStringNoExc(JsonElement element, String key){

        return getStringNoExc(element, key, true);
    }

    @NonNull
    public static String getStringNoExc(JsonObject obj, String key){

        return getStringNoExc(obj, key, true);
    }

    @NonNull
    public static String getStringNoExc(JsonElement element, String key, boolean writeToLog){

        // With a non-object element, getAsObjectNoExc logs "element is not an object" and returns
        // null, and the next call then logs "object is null", so one bad input writes two log
        // lines when writeToLog is true.
        return getStringNoExc(getAsObjectNoExc(element,writeToLog), key, writeToLog);
    }

    @NonNull
    public static String getStringNoExc(JsonObject obj, String key, boolean writeToLog){
        String result = "";
        String errorMsg = "";

        if (obj == null)
            errorMsg = "object is null";

        else if (key == null || !obj.has(key))
            errorMsg = "missing member " + (key == null ? "" : key);

        else if (obj.get(key).isJsonPrimitive())
            result = obj.get(key).getAsString();

        else
            errorMsg = "member " + key + " is not a string";

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }

    public static int getIntNoExc(JsonElement element, String key){

        return getIntNoExc(element, key, true);
    }

    public static int getIntNoExc(JsonObject obj, String key){

        return getIntNoExc(obj, key, true);
    }

    public static int getIntNoExc(JsonElement element, String key, boolean writeToLog){

        return getIntNoExc(getAsObjectNoExc(element, writeToLog), key, writeToLog);
    }

    public static int getIntNoExc(JsonObject obj, String key, boolean writeToLog){
        // Zero is returned on failure, so a stored value of 0 and a missing or non-numeric member
        // give the same result.
        int result = 0;
        String errorMsg = "";

        if (obj == null)
            errorMsg = "object is null";

        else if (key == null || !obj.has(key))
            errorMsg = "missing member " + (key == null ? "" : key);

        else if (obj.get(key).isJsonPrimitive() && obj.get(key).getAsJsonPrimitive().isNumber())
            result = obj.get(key).getAsInt();

        else
            errorMsg = "member " + key + " is not an integer";

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }
    public static boolean getBooleanNoExc(JsonElement element, String key){

        return getBooleanNoExc(element, key, true);
    }

    public static boolean getBooleanNoExc(JsonObject obj, String key){

        return getBooleanNoExc(obj, key, true);
    }

    public static boolean getBooleanNoExc(JsonElement element, String key, boolean writeToLog){

        return getBooleanNoExc(getAsObjectNoExc(element, writeToLog), key, writeToLog);
    }

    public static boolean getBooleanNoExc(JsonObject obj, String key, boolean writeToLog){
        // False is returned on failure, which matches a stored false; only the log tells the two
        // cases apart.
        boolean result = false;
        String errorMsg = "";

        if (obj == null)
            errorMsg = "object is null";

        else if (key == null || !obj.has(key))
            errorMsg = "missing member " + (key == null ? "" : key);

        else if (obj.get(key).isJsonPrimitive() && obj.get(key).getAsJsonPrimitive().isBoolean())
            result = obj.get(key).getAsBoolean();

        else
            errorMsg = "member " + key + " is not a boolean";

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }

    @Nullable
    public static JsonArray getArrayNoExc(JsonElement element, String key){

        return getArrayNoExc(element, key, true);
    }

    @Nullable
    public static JsonArray getArrayNoExc(JsonObject obj, String key){

        return getArrayNoExc(obj, key, true);
    }

    @Nullable
    public static JsonArray getArrayNoExc(JsonElement element, String key, boolean writeToLog){

        return getArrayNoExc(getAsObjectNoExc(element, writeToLog), key, writeToLog);
    }

    @Nullable
    public static JsonArray getArrayNoExc(JsonObject obj, String key, boolean writeToLog){
        // Null here means failure, since a member that passes the isJsonArray check is never a
        // Java null.
        JsonArray result = null;
        String errorMsg = "";

        if (obj == null)
            errorMsg = "object is null";

        else if (key == null || !obj.has(key))
            errorMsg = "missing member " + (key == null ? "" : key);

        else if (!obj.get(key).isJsonArray())
            errorMsg = "member " + key + " is not an array";

        else
            result = obj.getAsJsonArray(key);

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }

    @Nullable
    public static JsonObject getObjectNoExc(JsonElement element, String key){

        return getObjectNoExc(element, key, true);
    }

    @Nullable
    public static JsonObject getObjectNoExc(JsonObject obj, String key){

        return getObjectNoExc(obj, key, true);
    }

    @Nullable
    public static JsonObject getObjectNoExc(JsonElement element, String key, boolean writeToLog){

        return getObjectNoExc(getAsObjectNoExc(element, writeToLog), key, writeToLog);
    }

    @Nullable
    public static JsonObject getObjectNoExc(JsonObject obj, String key, boolean writeToLog){
        // Null marks failure; the error text in errorMsg says whether the object, the key or the
        // member kind was wrong.
        JsonObject result = null;
        String errorMsg = "";

        if (obj == null)
            errorMsg = "object is null";

        else if (key == null || !obj.has(key))
            errorMsg = "missing member " + (key == null ? "" : key);

        else if (!obj.get(key).isJsonObject())
            errorMsg = "member " + key + " is not an object";

        else
            result = obj.getAsJsonObject(key);

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }

    @Nullable
    public static JsonElement getElementNoExc(JsonElement element, String key){

        return getElementNoExc(element, key, true);
    }

    @Nullable
    public static JsonElement getElementNoExc(JsonObject obj, String key){

        return getElementNoExc(obj, key, true);
    }

    @Nullable
    public static JsonElement getElementNoExc(JsonElement element, String key, boolean writeToLog){

        return getElementNoExc(getAsObjectNoExc(element, writeToLog), key, writeToLog);
    }

    @Nullable
    public static JsonElement getElementNoExc(JsonObject obj, String key, boolean writeToLog){
        // Null is returned only on failure; a member holding JSON null comes back as a JsonNull
        // element, as in getElement.
        JsonElement result = null;
        String errorMsg = "";

        if (obj == null)
            errorMsg = "object is null";

        else if (key == null || !obj.has(key))
            errorMsg = "missing member " + (key == null ? "" : key);

        else
            result = obj.get(key);

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        return result;
    }

    @Nullable
    public static JsonObject getAsObjectNoExc(JsonElement element){

        return getAsObjectNoExc(element, true);
    }
    @Nullable
    public static JsonObject getAsObjectNoExc(JsonElement element, boolean writeToLog){
        JsonObject result = null;
        String errorMsg = "";

        // Unlike getAsObject, a null element is not an error and logs nothing; only a non-null
        // element of another kind is reported.
        if (element != null && !element.isJsonObject())
            errorMsg = "element is not an object";

        if (writeToLog && !errorMsg.isEmpty())
            SupportLog.log(errorMsg);

        // Returns null both for a null element and for a non-object one, leaving the following
        // object overload to report the null.
        if (element != null && element.isJsonObject())
            result = element.getAsJsonObject();

        return result;
    }
}
