// Stand-in for the platform: reads entity schemas from metadata/<entity>.json on the classpath.
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json");
        if (in == null) {
            throw new KDException("no metadata for entity " + name);
        }
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        MainEntityType type = new MainEntityType(name);
        String pk = json.has("pk") ? json.get("pk").getAsString() : "long";
        fill(type, json, pk);
        if (json.has("plugins")) {
            for (Map.Entry<String, JsonElement> kind : json.getAsJsonObject("plugins").entrySet()) {
                for (JsonElement plugin : kind.getValue().getAsJsonArray()) {
                    type.getPlugins(kind.getKey()).add(plugin.getAsString());
                }
            }
        }
        return type;
    }

    private static void fill(EntityType type, JsonObject json, String pk) {
        type.getFields().put("id", FieldProp.create("id", pk, type));
        if (json.has("fields")) {
            for (Map.Entry<String, JsonElement> field : json.getAsJsonObject("fields").entrySet()) {
                type.getFields().put(field.getKey(), FieldProp.create(field.getKey(), field.getValue().getAsString(), type));
            }
        }
        JsonArray entries = json.has("entries") ? json.getAsJsonArray("entries") : new JsonArray();
        for (JsonElement element : entries) {
            JsonObject entryJson = element.getAsJsonObject();
            String entryName = entryJson.get("name").getAsString();
            IDataEntityType parent = type;
            EntryType entry;
            if (entryJson.has("link") && entryJson.get("link").getAsBoolean()) {
                entry = new LinkEntryType(entryName, parent);
            } else if (type instanceof EntryType) {
                entry = new SubEntryType(entryName, parent);
            } else {
                entry = new EntryType(entryName, parent);
            }
            fill(entry, entryJson, "long");
            type.getEntries().put(entryName, entry);
        }
    }
}
