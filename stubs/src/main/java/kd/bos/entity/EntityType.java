// Stand-in for the platform: an entity or entry with its own fields and child entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class EntityType implements IDataEntityType {

    private final String name;
    private final IDataEntityType parent;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public EntityType(String name, IDataEntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** This level's own fields, pk "id" first. */
    public Map<String, FieldProp> getFields() {
        return fields;
    }

    /** This level's child entries. */
    public Map<String, EntryType> getEntries() {
        return entries;
    }
}
