// Stand-in for the platform: a field; this plain class serves the decimal, date and boolean kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final IDataEntityType parent;

    public FieldProp(String name, String kind, IDataEntityType parent) {
        this.name = name;
        this.kind = kind;
        this.parent = parent;
    }

    /** Creates the property class of the kind: text, long, bigint, decimal, date, boolean, basedata:entity, any. */
    public static FieldProp create(String name, String kind, IDataEntityType parent) {
        if (kind.startsWith("basedata:")) {
            return new BasedataProp(name, kind.substring("basedata:".length()), parent);
        }
        switch (kind) {
            case "text":
                return new TextProp(name, parent);
            case "long":
                return new LongProp(name, parent);
            case "bigint":
                return new BigIntProp(name, parent);
            default:
                return new FieldProp(name, kind, parent);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }
}
