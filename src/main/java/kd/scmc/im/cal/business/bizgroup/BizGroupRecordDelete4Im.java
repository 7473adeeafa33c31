/*
 * Detaches business bills from im_bgrecord group records and drops records that become one-sided.
 * The bill ids from all map values are merged and handled in chunks of 1000. For each chunk, the
 * records holding those bills are loaded, locked and loaded again. Matching entry rows are then
 * removed or flagged isdel. Records still holding both a type "0" and a type "1" row are passed to
 * BizGroupRecordCompletedHelper, stamped and saved; the rest are deleted.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.cal.common.helper.BizGroupRecordHelper;

public class BizGroupRecordDelete4Im
{
    /**
     * Both loads use this field list, so the reloaded records carry the same fields as the ones
     * passed to the lock.
     */
    private static final String SELECT_FIELDS = "id,groupvalue,iscompleted,updatetime,entryentity.type,entryentity.formid,entryentity.bizbillid,entryentity.bizentryid,entryentity.baseqty,entryentity.islastentry,entryentity.isdel,entryentity.ischargeoffed,bgsetting";

    /**
     * Only the map values are read; the form id keys are ignored. An empty map makes no query and
     * returns an empty set. The result holds every bizbillid seen in any row of the loaded
     * records, so it can be larger than the input.
     */
    public static Set<Long> deleteRecord(Map<String, Set<Long>> formId2BizbillidMap, boolean isDelete)
    {

        Set<Long> bizBillIds = getAllBizBillIds(formId2BizbillidMap);
        Set<Long> allBizBillIds = new HashSet<Long>(16);

        // Chunks of 1000 keep each "in" filter bounded; each chunk loads, edits and writes on its
        // own.
        Lists.partition(new ArrayList<>(bizBillIds), 1000).forEach((list) -> {
            Set<Long> curPartBizBillids = new HashSet<Long>(1000);
            curPartBizBillids.addAll(list);

            Set<Long> deleteRecordIds = new HashSet<Long>(16);
            Set<DynamicObject> updateRecords = new HashSet<>(16);

            QFilter filter = new QFilter("entryentity.bizbillid", "in", list);
            DynamicObject[] records = BusinessDataServiceHelper.load("im_bgrecord", SELECT_FIELDS,
                    filter.toArray());

            BizGroupRecordHelper.lockRecord(Lists.newArrayList(records));
            // Loading again after the lock means the edits start from the stored state read while
            // the lock is held, not from the copies loaded before it.
            records = BusinessDataServiceHelper.load("im_bgrecord", SELECT_FIELDS, filter.toArray());
            for (DynamicObject record : records)
            {
                DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext())
                {
                    DynamicObject entryRow = iterator.next();
                    Long bizbillid = entryRow.getLong("bizbillid");
                    // This runs before the membership test, and also for rows removed next, so
                    // bills sharing a record with a requested bill land in the result too.
                    allBizBillIds.add(bizbillid);
                    if (curPartBizBillids.contains(bizbillid))
                    {
                        if (isDelete)
                        {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException on the collection being walked.
                            iterator.remove();
                        } else
                        {
                            // Flagged rows stay in the collection, so the side check below still
                            // counts them; in this mode a record can only be deleted if it already
                            // lacked a side.
                            entryRow.set("isdel", Boolean.TRUE);
                        }

                    }
                }

                // Example: a record with source row of bill A and target row of bill B; deleting A
                // with isDelete true leaves only the target, so hasSrc stays false and the record
                // id is queued for deletion.
                boolean hasSrc = false;
                boolean hasDest = false;
                for (DynamicObject entryRow : entry)
                {
                    String type = entryRow.getString("type");
                    if ("0".equals(type))
                    {
                        hasSrc = true;
                    } else if ("1".equals(type))
                    {
                        hasDest = true;
                    }
                }

                if (!hasSrc || !hasDest)
                {
                    deleteRecordIds.add(record.getLong("id"));
                } else
                {
                    updateRecords.add(record);
                    BizGroupRecordCompletedHelper.resolveGroupRecordComplted(record);
                    record.set("updatetime", TimeServiceHelper.now());
                }
            }

            // Deletions are written before updates, each in batches of 1000.
            deleteSave2DB(deleteRecordIds);
            updateSave2DB(updateRecords);
        });

        return allBizBillIds;
    }

    private static void updateSave2DB(Set<DynamicObject> updateRecords)
    {
        Lists.partition(new ArrayList<DynamicObject>(updateRecords), 1000).forEach(
                (list) -> SaveServiceHelper.save(list.toArray(new DynamicObject[0])));
    }

    private static void deleteSave2DB(Set<Long> deleteRecordIds)
    {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_bgrecord");
        Lists.partition(new ArrayList<Long>(deleteRecordIds), 1000)
                .forEach((list) -> DeleteServiceHelper.delete(dataEntityType, list.toArray()));
    }

    private static Set<Long> getAllBizBillIds(Map<String, Set<Long>> formId2BizbillidMap)
    {
        Set<Long> bizBillIds = new HashSet<Long>(16);
        for (Set<Long> value : formId2BizbillidMap.values())
        {
            bizBillIds.addAll(value);
        }
        return bizBillIds;
    }
}
