// Stand-in for the platform: a bill, setting or basedata entity read from its plain JSON schema.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final Map<String, List<String>> plugins = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name, null);
    }

    /** Finds a field (or id) anywhere in the entity by key: header first, then entries in file order. */
    public IDataEntityProperty findProperty(String key) {
        if (getFields().containsKey(key)) {
            return getFields().get(key);
        }
        for (EntityType entry : getAllEntities().values()) {
            if (entry.getFields().containsKey(key)) {
                return entry.getFields().get(key);
            }
        }
        return null;
    }

    /** Entries and sub-entries in file order. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        addEntries(this, all);
        return all;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> all) {
        for (EntryType entry : type.getEntries().values()) {
            all.put(entry.getName(), entry);
            addEntries(entry, all);
        }
    }

    /** Plug-in class names registered on the form, by kind ("save", "list"). */
    public List<String> getPlugins(String kind) {
        return plugins.computeIfAbsent(kind, k -> new ArrayList<>());
    }
}
