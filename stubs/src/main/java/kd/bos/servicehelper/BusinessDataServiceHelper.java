// Stand-in for the platform: new objects and whole-object loads from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Whole objects (all fields, all rows) of the headers with at least one row matching every filter. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> headers = Query.loadHeaders(entity, filters, orderBy);
        DynamicObject[] result = new DynamicObject[headers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = headers.get(i).copy(null);
        }
        return result;
    }

    /** The stored objects with these ids, in the order of the ids; missing ids are left out. */
    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject found = Store.find(type.getName(), id);
            if (found != null) {
                result.add(found);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
