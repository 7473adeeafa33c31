// Stand-in for the platform: the one in-memory store of the process (entity -> stored header objects), read from and written to JSON.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    /** Every long id seen in the store, headers and rows, so that new ids are unique across it. */
    private static final java.util.Set<Long> USED = new java.util.HashSet<>();
    /**
     * New ids count up from 100001 and skip any long id already seen in the store, unlike the
     * platform, which draws ids from its own id generator.
     */
    private static long lastId = 100000L;

    public static synchronized void reset() {
        DATA.clear();
        USED.clear();
        lastId = 100000L;
    }

    public static boolean hasTextPk(String entity) {
        return "text".equals(EntityMetadataCache.getDataEntityType(entity).getFields().get("id").getKind());
    }

    /** The stored headers themselves, for reading only. */
    public static synchronized List<DynamicObject> headers(String entity) {
        Map<Object, DynamicObject> rows = DATA.get(entity);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** A copy of the stored header with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> rows = DATA.get(entity);
        DynamicObject found = rows == null || id == null ? null : rows.get(hasTextPk(entity) ? Conv.str(id) : Conv.toLong(id));
        return found == null ? null : found.copy(null);
    }

    /** Gives new ids to headers and rows whose id is 0 (written onto the objects too), then stores copies. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            seeIds(object);
        }
        for (DynamicObject object : objects) {
            giveIds(object);
            DATA.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(object.getPkValue(), object.copy(null));
        }
    }

    public static synchronized int delete(String entity, Object[] ids) {
        Map<Object, DynamicObject> rows = DATA.get(entity);
        int count = 0;
        for (Object id : ids) {
            if (rows != null && rows.remove(hasTextPk(entity) ? Conv.str(id) : Conv.toLong(id)) != null) {
                count++;
            }
        }
        return count;
    }

    private static void seeIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id instanceof Long) {
            USED.add((Long) id);
        }
        for (EntryType entry : object.getDataEntityType().getEntries().values()) {
            for (DynamicObject row : object.getDynamicObjectCollection(entry.getName())) {
                seeIds(row);
            }
        }
    }

    private static void giveIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            do {
                lastId++;
            } while (!USED.add(lastId));
            object.set("id", lastId);
        }
        for (EntryType entry : object.getDataEntityType().getEntries().values()) {
            for (DynamicObject row : object.getDynamicObjectCollection(entry.getName())) {
                giveIds(row);
            }
        }
    }

    /** Adds the objects of a store file: entity -> list of objects, entries as nested lists, basedata as raw ids. */
    public static void load(String json) {
        for (Map.Entry<String, JsonElement> entity : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            save(read(entity.getKey(), entity.getValue()));
        }
    }

    /** Objects of one entity from JSON: one object or a list. */
    public static DynamicObject[] read(String entity, JsonElement json) {
        JsonArray list = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        if (!json.isJsonArray()) {
            list.add(json);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] objects = new DynamicObject[list.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new DynamicObject(type);
            fill(objects[i], list.get(i).getAsJsonObject());
        }
        return objects;
    }

    private static void fill(DynamicObject object, JsonObject json) {
        for (Map.Entry<String, JsonElement> value : json.entrySet()) {
            JsonElement v = value.getValue();
            if (v.isJsonArray()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
                for (JsonElement row : v.getAsJsonArray()) {
                    fill(rows.addNew(), row.getAsJsonObject());
                }
            } else if (v.isJsonNull()) {
                object.set(value.getKey(), null);
            } else {
                JsonPrimitive p = v.getAsJsonPrimitive();
                object.set(value.getKey(), p.isNumber() ? p.getAsBigDecimal() : p.isBoolean() ? p.getAsBoolean() : p.getAsString());
            }
        }
    }

    public static synchronized String toJson() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Map<Object, DynamicObject>> entity : DATA.entrySet()) {
            JsonArray list = new JsonArray();
            for (DynamicObject object : entity.getValue().values()) {
                list.add(toJson(object));
            }
            json.add(entity.getKey(), list);
        }
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json);
    }

    /** One object as a line of JSON. */
    public static String line(DynamicObject object) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(toJson(object));
    }

    public static JsonObject toJson(DynamicObject object) {
        JsonObject json = new JsonObject();
        EntityType type = object.getDataEntityType();
        for (String field : type.getFields().keySet()) {
            Object v = object.getRaw(field);
            if (v == null) {
                continue;
            }
            if (v instanceof Boolean) {
                json.addProperty(field, (Boolean) v);
            } else if (v instanceof Long || v instanceof BigDecimal) {
                json.addProperty(field, (Number) v);
            } else if (v instanceof Date) {
                json.addProperty(field, Conv.formatDate((Date) v));
            } else {
                json.addProperty(field, Conv.str(v));
            }
        }
        for (EntryType entry : type.getEntries().values()) {
            JsonArray rows = new JsonArray();
            for (DynamicObject row : object.getDynamicObjectCollection(entry.getName())) {
                rows.add(toJson(row));
            }
            json.add(entry.getName(), rows);
        }
        return json;
    }
}
