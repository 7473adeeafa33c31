// Stand-in for the platform: a link entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
