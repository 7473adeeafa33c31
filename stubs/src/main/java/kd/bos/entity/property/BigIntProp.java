// Stand-in for the platform: a bigint field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BigIntProp extends FieldProp {

    public BigIntProp(String name, IDataEntityType parent) {
        super(name, "bigint", parent);
    }
}
