/*
 * Builds im_bgrecord group records in memory, keyed by setting id and group value, and merges them
 * into the stored ones. Records come either ready-made or from rows that pair a source entry with
 * a target entry, with duplicate entries dropped. setBizGroupSetting and setRelfields must be
 * called before the adds, since each add reads them at call time. saveRecord then loads stored
 * target entries and records, strips targets already stored, and creates new records or appends
 * rows to existing ones. It saves in batches, pruning rows no longer stored and deleting records
 * left one-sided. The instance state builds up across calls and is never cleared.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.cal.common.helper.BizGroupRecordHelper;

public class BizGroupRecordHolder
{
    private static Log log = LogFactory.getLog(BizGroupRecordHolder.class);

    /**
     * Used by initExistGroupRecord to load stored records; the entry fields are named without the
     * entryentity prefix.
     */
    public static final String GROUPRCORD_SELECTFIELD = "bgsetting.id,groupvalue,iscompleted,createtime,updatetime,type,bizbillid,bizentryid,billno,bookdate,bizdate,"
            + "material.id,owner.id,baseqty,islastentry,ischargeoffed,formid,isdel";
    /**
     * The fields copyEntry copies when a new row is appended to a stored record; fields not listed
     * here are not copied.
     */
    public static final String[] ENTRYFIELD = new String[]
    { "type", "bizbillid", "bizentryid", "billno", "bookdate", "bizdate", "material", "owner", "baseqty",
            "islastentry", "ischargeoffed", "formid" };
    /**
     * A public set of form ids, filled by an instance initializer in an anonymous HashSet
     * subclass, which is why it declares a serialVersionUID.
     */
    public static final Set<String> CHECK_ENTITYS = new HashSet<String>(16)
    {

        private static final long serialVersionUID = 1L;

        {
            add("im_ospurinbill");
            add("im_otherinbill");
            add("im_productinbill");
            add("im_purinbill");
            add("im_materialreqoutbill");
            add("im_osmaterialreqoutbill");
            add("im_otheroutbill");
            add("im_saloutbill");
            add("im_transdirbill");
            add("im_transinbill");
            add("im_transoutbill");

            add("im_mdc_mftmanuinbill");
            add("im_mdc_mftproorder");
            add("im_mdc_mftreturnorder");
            add("im_mdc_mftreturnbill");
            add("im_mdc_mftfeedorder");
            add("im_mdc_omcmplinbill");
            add("im_mdc_omfeedbill");
        }
    };

    /**
     * 新的分组记录：设置ID -> 分组值 -> 记录
     */
    private Map<Long, Map<String, DynamicObject>> groupRecordMap = new HashMap<>(4);
    /**
     * 已存在的分组记录
     */
    private Map<String, DynamicObject> existGroupRecordMap = new HashMap<>(4);
    /**
     * 已存在分组记录中未删除的业务分录ID
     */
    private Map<String, Set<Long>> existGroupRecordBizEntryIdMap = new HashMap<>(4);

    /**
     * Keys of the form "settingId#bizentryid" without the row type. The first add wins, so an
     * entry added as a source under setting 5 ("5#1001") blocks the same entry as a target under
     * that setting.
     */
    private Set<String> hasRecordBizEntryIds = new HashSet<>(16);
    /**
     * Bill ids from ready-made records and from every row actually added; exposed through
     * getHasRecordBizBillIds.
     */
    private Set<Long> hasRecordBizBillIds = new HashSet<>(16);

    /**
     * The setting id under which every add is filed; it stays 0 until setBizGroupSetting is
     * called.
     */
    private Long bizGroupSettingId = 0L;
    /**
     * Row columns whose string values are joined with "#" into the group value; with no fields,
     * every row falls into the same group.
     */
    private String[] relfields = new String[0];

    /**
     * Defaults to 1000 and is replaced in saveRecord when cal_dbparam holds bizgroup_save_size;
     * the new value stays for later saves on this holder.
     */
    private int BATCHSIZE = 1000;

    /**
     * Target entry ids stored, not flagged deleted, in any record, filled by initExistGroupRecord.
     */
    private Set<Long> existDestBizEntryIds = new HashSet<>(16);
    /**
     * Target entry ids already added, keyed by entry id alone, so a target entry is added once
     * across all settings of this holder.
     */
    private Set<Long> hasDestBizEntryIds = new HashSet<>(16);

    /**
     * Stored records that got new rows in addEntrySetComplete; saved before newRecords.
     */
    private List<DynamicObject> updateRecords = new ArrayList<>(16);
    /**
     * Records with no stored counterpart, queued by addEntrySetComplete.
     */
    private List<DynamicObject> newRecords = new ArrayList<>(16);

    public BizGroupRecordHolder()
    {
    }

    public void setBizGroupSetting(Long bizGroupSetting)
    {
        this.bizGroupSettingId = bizGroupSetting;
    }

    public void setRelfields(String[] relfields)
    {
        this.relfields = relfields;
    }

    public Set<Long> getHasRecordBizBillIds()
    {
        return hasRecordBizBillIds;
    }

    /**
     * Null or empty input is ignored. Records are filed under the current setting id, and a later
     * record with the same groupvalue replaces an earlier one. Their row bill ids are noted, but
     * their entry ids are not added to hasRecordBizEntryIds, so row-based adds do not dedupe
     * against them.
     */
    public void addGroupRecord(Set<DynamicObject> records)
    {
        if (records == null || records.isEmpty())
        {
            return;
        }

        for (DynamicObject record : records)
        {
            Map<String, DynamicObject> map = groupRecordMap.computeIfAbsent(bizGroupSettingId,
                    (k) -> new HashMap<>(16));
            String groupValue = record.getString("groupvalue");
            map.put(groupValue, record);

            // 记录已包含的业务单据ID
            DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entry)
            {
                hasRecordBizBillIds.add(entryRow.getLong("bizbillid"));
            }
        }
    }

    /**
     * 添加核销数据到分录表 一条核销记录按公共维度添加到一组分录关系表里
     */
    public void addGroupRecord(Row row, boolean isExistsProfitcenter)
    {
        Long dest_bizbillid = row.getLong("dest_bizbillid");
        Long dest_bizentryid = row.getLong("dest_bizentryid");
        String dest_billno = row.getString("dest_billno");
        Date dest_bookdate = row.getDate("dest_bookdate");
        Date dest_bizdate = row.getDate("dest_bizdate");
        Long dest_material = row.getLong("dest_material");
        Long dest_owner = row.getLong("dest_owner");
        Long dest_profitcenter = 0L;
        // Without the flag, both profit centers stay 0L and the row's profitcenter columns are
        // never read.
        if (isExistsProfitcenter)
        {
            dest_profitcenter = row.getLong("dest_profitcenter");
        }
        BigDecimal dest_baseqty = row.getBigDecimal("dest_baseqty");
        boolean dest_islastentry = row.getBoolean("dest_islastentry");
        boolean dest_ischargeoffed = row.getBoolean("dest_ischargeoffed");
        String dest_formid = row.getString("dest_formid");

        Long src_bizbillid = row.getLong("src_bizbillid");
        Long src_bizentryid = row.getLong("src_bizentryid");
        String src_billno = row.getString("src_billno");
        Date src_bookdate = row.getDate("src_bookdate");
        Date src_bizdate = row.getDate("src_bizdate");
        Long src_material = row.getLong("src_material");
        Long src_owner = row.getLong("src_owner");
        Long src_profitcenter = 0L;
        if (isExistsProfitcenter)
        {
            src_profitcenter = row.getLong("src_profitcenter");
        }
        BigDecimal src_baseqty = row.getBigDecimal("src_baseqty");
        boolean src_islastentry = row.getBoolean("src_islastentry");
        boolean src_ischargeoffed = row.getBoolean("src_ischargeoffed");
        String src_formid = row.getString("src_formid");

        List<String> groupValues = new ArrayList<>(16);
        for (String relfield : this.relfields)
        {
            groupValues.add(row.getString(relfield));
        }
        // Example: relfields ["org","material"] with values "100" and "200" give the group value
        // "100#200".
        String groupValue = String.join("#", groupValues);

        Map<String, DynamicObject> map = groupRecordMap.computeIfAbsent(bizGroupSettingId, (k) -> new HashMap<>(16));
        DynamicObject groupRecord = map.get(groupValue);
        // A record is created only for the first row of a group value and is then reused for every
        // later row with the same value.
        if (groupRecord == null)
        {
            groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
            groupRecord.set("bgsetting", bizGroupSettingId);
            groupRecord.set("groupvalue", groupValue);
            groupRecord.set("createtime", TimeServiceHelper.now());
            groupRecord.set("updatetime", TimeServiceHelper.now());
            map.put(groupValue, groupRecord);
        }

        DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");
        // The source row is added before the target row, so when one entry is both, only its
        // source row is kept.
        addRecordEntry(src_bizbillid, src_bizentryid, src_billno, src_bookdate, src_bizdate, src_material, src_owner,
                src_profitcenter, src_baseqty, src_islastentry, src_ischargeoffed, src_formid, entryentity, "0");

        addRecordEntry(dest_bizbillid, dest_bizentryid, dest_billno, dest_bookdate, dest_bizdate, dest_material,
                dest_owner, dest_profitcenter, dest_baseqty, dest_islastentry, dest_ischargeoffed, dest_formid,
                entryentity, "1");
    }

    private void addRecordEntry(Long bizbillid, Long bizentryid, String billno, Date bookdate, Date bizdate,
                                Long material, Long owner, Long profitcenter, BigDecimal baseqty, boolean islastentry, boolean ischargeoffed,
                                String formid, DynamicObjectCollection entryentity, String type)
    {

        // Set.add returns false for a key already present, so a repeated entry under the same
        // setting is skipped silently.
        if (!hasRecordBizEntryIds.add(this.bizGroupSettingId + "#" + bizentryid))
        {
            return;
        }

        // 同一目标分录只添加一次
        if ("1".equals(type))
        {
            if (!hasDestBizEntryIds.add(bizentryid))
            {
                return;
            }
        }

        // The bill id is noted only once the row is really added, after both duplicate checks
        // pass.
        hasRecordBizBillIds.add(bizbillid);
        DynamicObject entry = entryentity.addNew();
        entry.set("type", type);
        entry.set("bizbillid", bizbillid);
        entry.set("bizentryid", bizentryid);
        entry.set("billno", billno);
        entry.set("bookdate", bookdate);
        entry.set("bizdate", bizdate);
        entry.set("material", material);
        entry.set("owner", owner);
        entry.set("profitcenter", profitcenter);
        entry.set("baseqty", baseqty);
        entry.set("islastentry", islastentry);
        entry.set("ischargeoffed", ischargeoffed);
        entry.set("formid", formid);
        entry.set("formid_id", formid);
        entry.set("isdel", Boolean.FALSE);
    }

    /**
     * The order is fixed: initExistGroupRecord fills existDestBizEntryIds, existGroupRecordMap and
     * existGroupRecordBizEntryIdMap, which addEntrySetComplete reads. With no group records there
     * is no query and no write.
     */
    public void saveRecord()
    {
        if (groupRecordMap.isEmpty())
        {
            return;
        }
        initExistGroupRecord();
        addEntrySetComplete();
        // 保存批次大小可由参数 bizgroup_save_size 配置
        DynamicObject calDBParam = QueryServiceHelper.queryOne("cal_dbparam", "id,value",
                new QFilter("key", "=", "bizgroup_save_size").toArray());
        if (calDBParam != null)
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and Guava's
            // Lists.partition rejects a size below 1.
            BATCHSIZE = Integer.parseInt(calDBParam.getString("value"));
        }

        // Stored records are written before new ones; each list goes through the lock, prune, save
        // and delete steps per batch.
        save2DB(updateRecords);
        save2DB(newRecords);
    }

    private void save2DB(List<DynamicObject> records)
    {
        if (!records.isEmpty())
        {
            // Each batch is locked before its rows are checked against the database. It is then
            // saved, and only afterwards are the records left one-sided deleted.
            Lists.partition(records, BATCHSIZE).forEach((list) -> {
                BizGroupRecordHelper.lockRecord(list);

                // 移除数据库中已不存在的分录，返回需要删除的记录ID
                Set<Long> deleteRecordIds = removeNotExistEntrys(list);

                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

                if (!deleteRecordIds.isEmpty())
                {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_bgrecord");
                    DeleteServiceHelper.delete(dataEntityType, deleteRecordIds.toArray());
                }
            });
        }
    }

    /**
     * Only stored records and rows (id not 0) are checked. Each row id not returned by the query,
     * whose filter keeps only rows with isdel 0, is treated as gone. Example: record 7 holds rows
     * 70, 71 and an unsaved row; the query returns only 70, so row 71 is passed on for removal. An
     * empty result means nothing to remove, and an empty set is returned.
     */
    private Set<Long> removeNotExistEntrys(List<DynamicObject> records)
    {
        Set<Long> bizGroupRecordIds = new HashSet<Long>(16);
        Set<Long> bizGroupRecordEntryIds = new HashSet<>(16);

        for (DynamicObject record : records)
        {
            Long id = record.getLong("id");
            if (id == 0)
            {
                continue;
            }

            bizGroupRecordIds.add(id);
            DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity)
            {
                Long entryId = entry.getLong("id");
                if (entryId == 0)
                {
                    continue;
                }

                bizGroupRecordEntryIds.add(entryId);
            }
        }

        QFilter filter = new QFilter("id", "in", bizGroupRecordIds);
        filter.and("entryentity.isdel", "=", "0");
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.scmc.im.cal.business.bizgroup.BizGroupRecordHolder.removeNotExistEntrys", "im_bgrecord",
                "id,entryentity.id as entryid", new QFilter[]
                { filter }, null);
        // The finally block closes the DataSet even if reading its rows throws.
        try
        {
            for (Row row : dataSet)
            {
                bizGroupRecordEntryIds.remove(row.getLong("entryid"));
            }
        } finally
        {
            if (dataSet != null)
            {
                dataSet.close();
            }
        }

        if (bizGroupRecordEntryIds.size() == 0)
        {
            return new HashSet<>(1);
        }

        return removeBizRecordEntrys(bizGroupRecordEntryIds, records);
    }

    /**
     * Removes rows whose own row id is in removeEntryIds. Returns the ids of records left without
     * a source or target row, using the same rule as the delete path.
     */
    private Set<Long> removeBizRecordEntrys(Set<Long> removeEntryIds, List<DynamicObject> records)
    {
        // Example: removing the only target row of record 7 leaves just source rows, so 7 is
        // returned for deletion; the log line then lists the removed bizentryids, each followed by
        // "#".
        Set<Long> deleteRecordIds = new HashSet<Long>(16);

        for (DynamicObject record : records)
        {
            DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entryentity.iterator();
            StringBuilder removeBizEntryIds = new StringBuilder();
            while (iterator.hasNext())
            {
                DynamicObject entry = iterator.next();
                Long bizEntryId = entry.getLong("bizentryid");
                if (removeEntryIds.contains(entry.getLong("id")))
                {
                    iterator.remove();
                    removeBizEntryIds.append(bizEntryId).append("#");
                }
            }
            log.info("BizGroupRecordID:" + record.getLong("id") + "-remove-entryids:" + removeBizEntryIds);

            boolean hasSrc = false;
            boolean hasDest = false;
            for (DynamicObject entryRow : entryentity)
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

            // The log above is written for every record in the batch, even when no row was
            // removed.
            if (!hasSrc || !hasDest)
            {
                deleteRecordIds.add(record.getLong("id"));
            }
        }

        return deleteRecordIds;

    }

    /**
     * 添加分录对应的核销关系表数据
     */
    private void addEntrySetComplete()
    {
        // For each group, target rows already stored as non-deleted anywhere are dropped, while
        // source rows stay. Example: targets 11 and 12 with 11 stored gives destRowSize 2 and
        // destExistRowSize 1, so the group goes on with target 12 only. A group with no stored
        // counterpart is queued as new. Otherwise its rows are appended to the stored record.
        for (Map.Entry<Long, Map<String, DynamicObject>> mapEntry : groupRecordMap.entrySet())
        {
            Long settingid = mapEntry.getKey();
            Map<String, DynamicObject> value = mapEntry.getValue();

            for (Map.Entry<String, DynamicObject> mapEntry2 : value.entrySet())
            {
                String groupvalue = mapEntry2.getKey();
                DynamicObject groupRecord = mapEntry2.getValue();

                String key = settingid + "#" + groupvalue;
                // Built in the same "settingId#groupvalue" form as the keys filled by
                // initExistGroupRecord.
                DynamicObject existRecord = existGroupRecordMap.get(key);

                int destRowSize = 0;
                int destExistRowSize = 0;

                DynamicObjectCollection entrys = groupRecord.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> entryIterator = entrys.iterator();
                while (entryIterator.hasNext())
                {
                    DynamicObject entry = entryIterator.next();
                    if ("1".equals(entry.getString("type")))
                    {
                        destRowSize++;
                        Long bizentryid = entry.getLong("bizentryid");
                        if (existDestBizEntryIds.contains(bizentryid))
                        {
                            entryIterator.remove();
                            destExistRowSize++;
                        }
                    }
                }

                if (destRowSize == 0 || destRowSize == destExistRowSize)
                {
                    // groupRecord无目标数据不保存，目标数据都已经存在不保存
                    continue;
                }

                if (existRecord == null)
                {
                    groupRecord.set("bgsetting", settingid);
                    BizGroupRecordCompletedHelper.resolveGroupRecordComplted(groupRecord);
                    newRecords.add(groupRecord);
                } else
                {
                    // Never null here, because initExistGroupRecord fills this map for every key
                    // it puts into existGroupRecordMap.
                    Set<Long> bizentryids = existGroupRecordBizEntryIdMap.get(key);
                    DynamicObjectCollection existEntry = existRecord.getDynamicObjectCollection("entryentity");
                    boolean isAddNew = false;
                    entrys = groupRecord.getDynamicObjectCollection("entryentity");

                    for (DynamicObject entryRow : entrys)
                    {
                        Long bizentryid = entryRow.getLong("bizentryid");
                        // add both tests and records the id, so a bizentryid is appended only
                        // once. Ids of stored rows flagged isdel are not in the set, so a matching
                        // row is appended beside the flagged one.
                        if (bizentryids.add(bizentryid))
                        {
                            DynamicObject newEntry = existEntry.addNew();
                            copyEntry(newEntry, entryRow);
                            isAddNew = true;
                        }
                    }
                    // A stored record is stamped and queued only when at least one row was
                    // appended; otherwise it is left untouched.
                    if (isAddNew)
                    {
                        existRecord.set("updatetime", TimeServiceHelper.now());
                        existRecord.set("bgsetting", settingid);
                        BizGroupRecordCompletedHelper.resolveGroupRecordComplted(existRecord);
                        updateRecords.add(existRecord);
                    }
                }
            }

        }
    }

    private void copyEntry(DynamicObject newEntry, DynamicObject oldEntry)
    {
        for (String field : ENTRYFIELD)
        {
            newEntry.set(field, oldEntry.get(field));
        }
    }

    /**
     * 初始化已存在的分录关系表
     */
    private void initExistGroupRecord()
    {
        // Setting ids and group values are collected as separate sets, so the load below matches
        // any pairing of them. Records whose pair was never built here stay unused in
        // existGroupRecordMap.
        Set<Long> setIds = new HashSet<Long>(16);
        Set<String> groupValues = new HashSet<String>(16);

        Set<Long> destBizEntryIds = new HashSet<Long>(16);
        for (Map.Entry<Long, Map<String, DynamicObject>> mapEntry : groupRecordMap.entrySet())
        {
            setIds.add(mapEntry.getKey());
            groupValues.addAll(mapEntry.getValue().keySet());

            // 收集目标分录行ID，用于查找已存在的目标分录
            Map<String, DynamicObject> value = mapEntry.getValue();
            for (Map.Entry<String, DynamicObject> mapEntry2 : value.entrySet())
            {
                DynamicObject groupRecord = mapEntry2.getValue();
                DynamicObjectCollection entrys = groupRecord.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entrys)
                {
                    if ("1".equals(entryRow.getString("type")))
                    {
                        Long bizentryid = entryRow.getLong("bizentryid");
                        destBizEntryIds.add(bizentryid);
                    }
                }
            }
        }

        // Finds target entries already stored, not flagged deleted, in any record, across all settings.
        QFilter filter = new QFilter("entryentity.bizentryid", "in", destBizEntryIds);
        filter.and("entryentity.type", "=", "1");
        filter.and("entryentity.isdel", "=", "0");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord",
                "id,entryentity.bizentryid", new QFilter[]
                { filter }, null);

        try
        {
            for (Row row : dataSet)
            {
                // Only target entries with isdel 0 are collected, which is what lets
                // addEntrySetComplete drop rows already stored.
                existDestBizEntryIds.add(row.getLong("entryentity.bizentryid"));
            }

        } finally
        {

            if (dataSet != null)
            {
                dataSet.close();
            }
        }

        // This second query loads full records, rows included, for the settings and group values
        // held in memory.
        filter = new QFilter("bgsetting", "in", setIds);
        filter.and("groupvalue", "in", groupValues);
        DynamicObject[] existRecords = BusinessDataServiceHelper.load("im_bgrecord", GROUPRCORD_SELECTFIELD,
                filter.toArray());
        if (existRecords != null)
        {
            for (DynamicObject existRecord : existRecords)
            {
                Long settingid = existRecord.getLong("bgsetting.id");
                String groupvalue = existRecord.getString("groupvalue");
                String key = settingid + "#" + groupvalue;

                existGroupRecordMap.put(key, existRecord);

                // 分录记录缓存
                DynamicObjectCollection entry = existRecord.getDynamicObjectCollection("entryentity");
                Set<Long> bizEntryids = new HashSet<Long>(16);
                for (DynamicObject entryRow : entry)
                {
                    // Rows flagged isdel are left out of the cached ids, so a new row for the same
                    // entry can be appended again.
                    boolean isdel = entryRow.getBoolean("isdel");
                    if (!isdel)
                    {
                        bizEntryids.add(entryRow.getLong("bizentryid"));
                    }
                }

                existGroupRecordBizEntryIdMap.put(key, bizEntryids);
            }
        }
    }
}
