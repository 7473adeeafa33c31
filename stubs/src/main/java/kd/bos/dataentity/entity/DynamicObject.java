// Stand-in for the platform: a data object of an entity or entry (or a flat query row), values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;
import kd.bos.host.Conv;
import kd.bos.host.Store;

public class DynamicObject {

    private final EntityType type;
    private final Object parent;
    /** Field values (basedata as the raw id) and entry collections. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this(type, null);
    }

    public DynamicObject(EntityType type, Object parent) {
        this.type = type;
        this.parent = parent;
        for (FieldProp field : type.getFields().values()) {
            if ("boolean".equals(field.getKind())) {
                values.put(field.getName(), Boolean.FALSE);
            } else if ("long".equals(field.getKind()) || "bigint".equals(field.getKind())) {
                values.put(field.getName(), 0L);
            } else if ("decimal".equals(field.getKind())) {
                values.put(field.getName(), BigDecimal.ZERO);
            }
        }
        for (EntryType entry : type.getEntries().values()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry, this));
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        FieldProp prop = type.getFields().get(name);
        if (prop == null && name.endsWith("_id")) {
            prop = type.getFields().get(name.substring(0, name.length() - 3));
            if (prop instanceof BasedataProp) {
                values.put(prop.getName(), refId((BasedataProp) prop, value));
                return;
            }
            prop = null;
        }
        if (prop == null) {
            throw new KDException("entity " + type.getName() + " has no property " + name);
        }
        values.put(name, convert(prop, value));
    }

    private static Object convert(FieldProp prop, Object value) {
        if (value == null) {
            return null;
        }
        switch (prop.getKind()) {
            case "text":
                return Conv.str(value);
            case "long":
            case "bigint":
                return Conv.toLong(value);
            case "decimal":
                return Conv.toDecimal(value);
            case "boolean":
                return Conv.toBoolean(value);
            case "date":
                return Conv.toDate(value);
            case "basedata":
                return refId((BasedataProp) prop, value);
            default:
                return value;
        }
    }

    private static Object refId(BasedataProp prop, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || Store.hasTextPk(prop.getBaseEntityId())) {
            return Conv.str(value);
        }
        Long id = Conv.toLong(value);
        return id == null || id == 0 ? null : id;
    }

    /**
     * Reads a value: a basedata field gives the referenced object (null when that row is not
     * stored); a dotted name walks references ("formid.name", "bgsetting.id"); a name that is itself
     * a column of a query row is read as it is.
     */
    public Object get(String name) {
        FieldProp prop = type.getFields().get(name);
        if (prop != null) {
            Object raw = values.get(name);
            if (prop instanceof BasedataProp) {
                // Unlike the platform, whose data object holds the loaded referenced object, this
                // stub holds only the id and looks the row up in the store on every read. The
                // result therefore follows later store changes and is null once that row is gone.
                return raw == null ? null : Store.find(((BasedataProp) prop).getBaseEntityId(), raw);
            }
            return raw;
        }
        if (type.getEntries().containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            FieldProp head = type.getFields().get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof BasedataProp) {
                Object raw = values.get(head.getName());
                if ("id".equals(rest) || raw == null) {
                    return raw;
                }
                DynamicObject ref = Store.find(((BasedataProp) head).getBaseEntityId(), raw);
                return ref == null ? null : ref.get(rest);
            }
        }
        // A name such as "org_id" is accepted by set but is not read here, so get throws for it in
        // this stub, while the platform keeps that id as a property of its own. Read the id with
        // getRaw("org") or get("org.id") instead.
        throw new KDException("entity " + type.getName() + " has no property " + name);
    }

    /** The stored value itself: a basedata field gives its raw id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return Conv.str(get(name));
    }

    public long getLong(String name) {
        Long v = Conv.toLong(get(name));
        return v == null ? 0L : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = Conv.toBoolean(get(name));
        return v != null && v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Conv.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy whose rows have the copy as their parent. */
    public DynamicObject copy(Object newParent) {
        DynamicObject copy = new DynamicObject(type, newParent);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(value.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    rows.add(row.copy(copy));
                }
            } else {
                copy.values.put(value.getKey(), value.getValue());
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
