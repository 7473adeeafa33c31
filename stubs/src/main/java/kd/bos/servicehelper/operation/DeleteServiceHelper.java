// Stand-in for the platform: deletes stored objects by id.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class DeleteServiceHelper {

    public static int delete(MainEntityType type, Object[] ids) {
        return Store.delete(type.getName(), ids);
    }
}
