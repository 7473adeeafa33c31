// Stand-in for the platform: the rows of an entry (or the rows of a query), a list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final EntityType type;
    private final Object owner;

    public DynamicObjectCollection(EntityType type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    /** Adds a row of the entry's type whose parent is the owner. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type, owner);
        add(row);
        return row;
    }
}
