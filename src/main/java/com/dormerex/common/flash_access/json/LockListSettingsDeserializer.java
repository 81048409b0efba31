/*
 * Parses the lock list part of the settings JSON into LockListSettings, which holds a cache id and
 * a list of Lock objects built from the array entries. The public static helpers turn one lock
 * object into either a Lock or an ItemData, reading the same keys, so single entries can be parsed
 * elsewhere. Bad input degrades rather than fails: a non-object gives an empty settings object,
 * and a bad entry is skipped.
 */
package com.dormerex.common.flash_access.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.flash_access.classes.Lock;
import com.dormerex.common.flash_access.classes.LockListSettings;
import com.dormerex.common.flash_access.interfaces.ILock;
import com.dormerex.common.flash_access.utils.JsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LockListSettingsDeserializer implements JsonDeserializer<LockListSettings> {
    @Override
    public LockListSettings deserialize(JsonElement elem, Type type, JsonDeserializationContext ctx) throws JsonParseException {

        JsonObject     object   = JsonUtil.getAsObjectNoExc(elem, false);
        // A non-object element gives a null lock list and an empty cache id instead of throwing.
        if (object == null) {
            return new LockListSettings(null, "");
        }

        String         cacheId  = JsonUtil.getStringNoExc(object, "cache_id", false);
        JsonArray      jLocks   = JsonUtil.getArrayNoExc(object, "lock_list", false);
        // An absent lock_list gives a null list, while an empty array gives an empty list; the
        // cache id is kept in both cases.
        if (jLocks == null) {
            return new LockListSettings(null, cacheId);
        }

        List<ILock> locks = new ArrayList<>(jLocks.size());
        for (int i = 0 ; i < jLocks.size() ; ++i) {
            JsonElement jLock = jLocks.get(i);
            // Each entry is parsed in its own try, so one bad entry is logged and dropped: three
            // entries with one failing yield a two-lock list.
            try {
                Lock lock = parseLockObject(jLock);
                locks.add(lock);
            } catch (JsonParseException e) {
                SupportLog.log("Error deserializing lock: " + e.getMessage());
            }
        }

        return new LockListSettings(locks, cacheId);
    }

    static public Lock parseLockObject(final JsonElement elem) {
        // Throwing JsonParseException here, rather than failing inside getAsJsonObject, lets the
        // loop's catch skip non-object entries such as nulls or strings.
        if (elem == null || !elem.isJsonObject()) {
            throw new JsonParseException("lock element is not an object");
        }
        return parseLockObject(elem.getAsJsonObject());
    }

    static public Lock parseLockObject(final JsonObject object) {
        int         id        = JsonUtil.getInt(object,       "lock_id");
        int         groupId   = JsonUtil.getIntNoExc(object,  "group_id", false);
        String      serial    = JsonUtil.getString(object,    "lock_serial");
        int         tzIndex   = JsonUtil.getInt(object,       "tz_index");
        String      name      = JsonUtil.getStringNoExc(object, "name");
        String      typeStr   = JsonUtil.getString(object,    "type");
        // The type string is passed to Lock as received, and the cache starts null.
        return new Lock(id, groupId, serial, tzIndex, name, typeStr, null);
    }

    static public ItemData parseItemObject(final JsonElement elem) {
        if (elem == null || !elem.isJsonObject()) {
            throw new JsonParseException("lock element is not an object");
        }
        return parseItemObject(elem.getAsJsonObject());
    }

    /**
     * Reads the same keys as parseLockObject, storing lock_serial in id and lock_id in itemId, and
     * marks the item as flash access.
     */
    static public ItemData parseItemObject(final JsonObject object) {
        ItemData item = new ItemData();
        item.flashAccess = true;
        item.groupId     = JsonUtil.getIntNoExc(object,  "group_id", false);
        item.id          = JsonUtil.getString(object,    "lock_serial");
        item.itemId      = JsonUtil.getInt(object,       "lock_id");
        item.tzIndex     = JsonUtil.getInt(object,       "tz_index");
        item.publicName  = JsonUtil.getStringNoExc(object, "name");
        item.type        = JsonUtil.getString(object,    "type");
        item.cache       = null;
        return item;
    }
}
