// Stand-in for the platform: the row an expression is evaluated on; names are read on the row, then on its parents.
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;

public class RowDataModel {

    private final MainEntityType entityType;
    private DynamicObject row;

    public RowDataModel(String entryKey, MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    Function<String, Object> names() {
        List<DynamicObject> chain = new ArrayList<>();
        for (Object o = row; o instanceof DynamicObject; o = ((DynamicObject) o).getParent()) {
            chain.add((DynamicObject) o);
        }
        return Query.resolver(entityType, chain);
    }
}
