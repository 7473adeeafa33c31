// Stand-in for the platform: a long field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class LongProp extends FieldProp {

    public LongProp(String name, IDataEntityType parent) {
        super(name, "long", parent);
    }
}
