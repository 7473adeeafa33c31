// Stand-in for the platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class TextProp extends FieldProp {

    public TextProp(String name, IDataEntityType parent) {
        super(name, "text", parent);
    }
}
