// Stand-in for the platform: an entry of a bill.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {

    public EntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
