/*
 * Takes row locks on business-group records by running a no-op update per record id, sent as one
 * batch on the scm database route.
 */
package kd.scmc.im.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizGroupRecordHelper {

    public static void lockRecord(List<DynamicObject> records){
        if (records.isEmpty()){
            return;
        }
        List<Long> recordids =new ArrayList<>(16);
        for (DynamicObject record : records) {
            Long id = record.getLong("id");
            // Records with id 0 have no stored row to lock, so they are skipped.
            if (id == 0){
                continue;
            }
            recordids.add(id);
        }
        if (recordids.isEmpty()){//没有就不锁了
            return;
        }
        //排序
        recordids.sort(Long::compareTo);
        // Ids are sorted ascending first, so concurrent callers lock overlapping rows in the same
        // order and do not deadlock on each other.
        List<Object[]> update_list =new ArrayList<>(16);
        for (Long id : recordids){
            update_list.add(new Object[]{id});
        }
        // Setting fid to itself changes no data; the update only acquires the row lock.
        String sql ="update t_im_bgrecord set fid = fid where fid = ?";
        DB.executeBatch(new DBRoute("scm"),sql,update_list);
    }

}
