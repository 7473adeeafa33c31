// Stand-in for the platform: flat queries on the store (one row per header and row of the deepest entry named).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        return Query.query(entity, selectFields, filters, orderBy);
    }

    /** Rows as objects whose properties are the columns, named as the select list names them. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DataSet dataSet = Query.query(entity, selectFields, filters, null);
        EntityType rowType = new EntityType(entity, null);
        for (String field : dataSet.getRowMeta().getFieldNames()) {
            rowType.getFields().put(field, new FieldProp(field, "any", rowType));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Row row : dataSet) {
            DynamicObject object = rows.addNew();
            for (String field : dataSet.getRowMeta().getFieldNames()) {
                object.set(field, row.get(field));
            }
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
