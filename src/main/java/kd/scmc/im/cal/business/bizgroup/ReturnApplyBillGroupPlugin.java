/*
 * Builds grouping records that tie each entry of an original sales-out bill to the sales-out
 * entries made from return apply bills that point back to it. It does this by querying three
 * datasets and joining them entry by entry. createGroupRecord starts from either the destination
 * bills or the original bills, goes through the return apply bills, and queries the remaining
 * side, applying the caller's extra filters only to that side. createRecord then groups the joined
 * rows by original entry id. The hasRecordBizEntryIds field is reset at the start of each
 * createGroupRecord call, so no entry id is written twice across all records of one call.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

/**
 * 销售退货申请单分组
 *
 */
public class ReturnApplyBillGroupPlugin implements IInvGroupBillExpand {

    /**
     * 目标源单查询字段
     */
    public static final String DEST_SELECT = "id as dest_bizbillid," //业务单据id
            + "billentry.id as dest_bizentryid," //业务单据分录id
            + "billno as dest_billno," //单据编号
            + "bookdate as dest_bookdate," //核算账簿日期
            + "biztime as dest_bizdate," //业务日期
            + "billentry.material.masterid as dest_material," //物料
            + "billentry.outowner as dest_owner," //货主，单据明细层
            + "billentry.profitcenter as dest_profitcenter," //利润中心，单据明细层
            + "billentry.baseqty as dest_baseqty," //基本数量
            + "ischargeoffed as dest_ischargeoffed," //是否核销完毕
            + "billentry.srcbillid as saloutsrcbillid," //源单id
            + "billentry.srcbillentryid as saloutsrcbillentryid," //源单分录id
            + "billentry.srcbillentity"; //源单类型
    /**
     * 源单查询字段
     */
    public static final String SRC_SELECT = "id as src_bizbillid," //业务单据id
            + "billentry.id as src_bizentryid," //业务单据分录id
            + "billno as src_billno," //单据编号
            + "bookdate as src_bookdate," //核算账簿日期
            + "biztime as src_bizdate," //业务日期
            + "billentry.material.masterid as src_material," //物料
            + "billentry.outowner as src_owner," //货主，单据明细层
            + "billentry.profitcenter as src_profitcenter," //利润中心，单据明细层
            + "billentry.baseqty as src_baseqty," //基本数量
            + "ischargeoffed as src_ischargeoffed"; //是否核销完毕
    /**
     * 销售退货申请单查询字段
     */
    public static final String APPLYBILL_SELECT = "id as applybillid," //业务单据id
            + "billentry.id as applybillentryid," //业务单据分录id
            + "billentry.srcbillentryid as applysrcbillentryid," //源单分录id
            + "billentry.srcbillid as applysrcbillid," //源单id
            + "billentry.srcbillentity as  applysrcbillentity"; //源单类型

    //含有记录的分录集合
    private Set<Long> hasRecordBizEntryIds;

    /**
     * isByDestBill picks which side bizBillIds belong to; findQFilters narrow only the bills found
     * from the other side, never the starting bills.
     */
    @Override
    public Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters, boolean isByDestBill) {
        // Reset here so that deduplication in addRecordEntry covers exactly one call; createRecord
        // depends on this set being initialised first.
        hasRecordBizEntryIds = new HashSet<>(16);
        //目标销售出库单数据集
        DataSet destSalOutBill;
        //销售退货申请单数据集
        DataSet returnApplyBill;
        //源销售出库单数据集
        DataSet srcSalOutBill;

        //是否以目标单为基点
        if (isByDestBill) {
            destSalOutBill = getDestSalOutBill(new QFilter[]{new QFilter("id", "in", bizBillIds)});
            // Iterating a DataSet consumes it, so the helper reads a copy and the original stays
            // available for the joins in createRecord; the same holds for the copy on the next
            // line.
            returnApplyBill = getReturnApplyBillByDownRedBill(destSalOutBill.copy());
            srcSalOutBill = getSrcSalOutBillByDownApplyBill(returnApplyBill.copy(), findQFilters);
        } else {
            // The starting bills are queried with the source field list, since here they play the
            // original side of the chain.
            srcSalOutBill = getSrcSalOutBill(new QFilter[]{new QFilter("id", "in", bizBillIds)});
            // Apply bills are found straight from the given ids because their entries store the
            // original bill id as srcbillid, so no dataset has to be read first.
            returnApplyBill = getReturnApplyBillByUpBlueBill(bizBillIds);
            destSalOutBill = getDestSalOutBillByUpApplyBill(returnApplyBill.copy(), findQFilters);
        }
        // Both branches end with the same three datasets, so createRecord does not depend on the
        // starting direction.
        return createRecord(destSalOutBill, returnApplyBill, srcSalOutBill);
    }

    /**
     * 找到源单是申请单的目标退货单数据
     * 
     * @param returnApplyBill
     * @param findQFilters
     * @return
     */
    private DataSet getDestSalOutBillByUpApplyBill(DataSet returnApplyBill, List<QFilter> findQFilters) {
        // 获取所有申请单id
        Set<Long> returnApplyIds = new HashSet<>(16);
        // Collects apply bill ids so that only destination bills whose entries were made from
        // these apply bills are queried.
        for (Row row : returnApplyBill) {
            returnApplyIds.add(row.getLong("applybillid"));
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("billentry.srcbillentity", "=", "sm_returnapply"));
        filters.add(new QFilter("billentry.srcbillid", "in", returnApplyIds));
        if (findQFilters != null && !findQFilters.isEmpty()) {
            filters.addAll(findQFilters);
        }
        return getDestSalOutBill(filters.toArray(new QFilter[0]));
    }

    /**
     * 找到源销售出库单关联的申请单数据
     *
     * @param salOutBillids
     * @return
     */
    private DataSet getReturnApplyBillByUpBlueBill(Set<Long> salOutBillids) {
        // The entity check keeps apply entries whose srcbillid belongs to another entity type from
        // matching a sales-out id that happens to be equal.
        QFilter filter = new QFilter("billentry.srcbillid", "in", salOutBillids);
        filter.and("billentry.srcbillentity", "=", "im_saloutbill");
        return getReturnApplyBill(filter);
    }

    /**
     * 创建记录
     *
     * @param destSalOutBill
     * @param returnApplyBill
     * @param srcSalOutBill
     * @return
     */
    private Set<DynamicObject> createRecord(DataSet destSalOutBill, DataSet returnApplyBill, DataSet srcSalOutBill) {
        // 所有需要建的数据
        Map<String, DynamicObject> map = new HashMap<>(16);

        // An inner join, so destination rows that did not come from a queried apply entry drop
        // out, as do apply entries that have no destination row.
        DataSet dataSet = destSalOutBill.join(returnApplyBill, JoinType.INNER).on("saloutsrcbillentryid", "applybillentryid")
            .select(destSalOutBill.getRowMeta().getFieldNames(), returnApplyBill.getRowMeta().getFieldNames()).finish();

        // Second inner join on the apply entry's source entry id; only complete
        // original-apply-destination chains remain, one row per destination entry.
        dataSet = dataSet.join(srcSalOutBill, JoinType.INNER).on("applysrcbillentryid", "src_bizentryid").
            select(dataSet.getRowMeta().getFieldNames(), srcSalOutBill.getRowMeta().getFieldNames()).
            finish();

        // Example: original entry 501, apply entry 601 sourced from 501, and destination entries
        // 701 and 702 both made from 601. This gives two rows, both grouped under "501#". The
        // first row adds 501 as type 0 and 701 as type 1; the second row skips 501 and adds only
        // 702.
        for (Row row : dataSet) {
            // 目标单信息
            Long dest_bizbillid = row.getLong("dest_bizbillid"); //业务单据id
            Long dest_bizentryid = row.getLong("dest_bizentryid"); //业务单据分录id
            String dest_billno = row.getString("dest_billno");//单据编号
            Date dest_bookdate = row.getDate("dest_bookdate"); //核算账簿日期
            Date dest_bizdate = row.getDate("dest_bizdate");//业务日期
            Long dest_material = row.getLong("dest_material");//物料
            Long dest_owner = row.getLong("dest_owner");//货主，单据明细层
            Long dest_profitcenter = row.getLong("dest_profitcenter"); //利润中心，单据明细层
            BigDecimal dest_baseqty = row.getBigDecimal("dest_baseqty");//基本数量
            boolean dest_islastentry = false;
            boolean dest_ischargeoffed = row.getBoolean("dest_ischargeoffed");//是否核销完毕
            String dest_formid = "im_saloutbill";

            // 源单信息
            Long src_bizbillid = row.getLong("src_bizbillid"); //业务单据id
            Long src_bizentryid = row.getLong("src_bizentryid"); //业务单据分录id
            String src_billno = row.getString("src_billno");//单据编号
            Date src_bookdate = row.getDate("src_bookdate"); //核算账簿日期
            Date src_bizdate = row.getDate("src_bizdate");//业务日期
            Long src_material = row.getLong("src_material");//物料
            Long src_owner = row.getLong("src_owner");//货主，单据明细层
            Long src_profitcenter = row.getLong("src_profitcenter"); //利润中心，单据明细层
            BigDecimal src_baseqty = row.getBigDecimal("src_baseqty");//基本数量
            boolean src_islastentry = false;
            boolean src_ischargeoffed = row.getBoolean("src_ischargeoffed");//是否核销完毕
            String src_formid = "im_saloutbill";

            // groupvalue
            String groupValue = src_bizentryid + "#";
            //如果不存在则新增
            DynamicObject groupRecord = map.get(groupValue);
            // The map keeps a single record per original entry, so several destination entries
            // from one original entry share it.
            if (groupRecord == null) {
                // 首次出现则新增分组记录
                groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
                // Every record built here carries the fixed setting id from getSettingId.
                groupRecord.set("bgsetting", getSettingId());
                groupRecord.set("groupvalue", groupValue);
                groupRecord.set("createtime", TimeServiceHelper.now());
                groupRecord.set("updatetime", TimeServiceHelper.now());
                map.put(groupValue, groupRecord);
            }

            // 往entry中添加源单记录
            DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");
            // The original entry is offered on every joined row, but the shared id set lets only
            // the first of them through.
            addRecordEntry(src_bizbillid, src_bizentryid, src_billno, src_bookdate, src_bizdate, src_material, src_owner, src_profitcenter,
                src_baseqty, src_islastentry, src_ischargeoffed, src_formid, entryentity, "0");
            // 往entry中添加目的单记录
            addRecordEntry(dest_bizbillid, dest_bizentryid, dest_billno, dest_bookdate, dest_bizdate, dest_material,
                dest_owner, dest_profitcenter, dest_baseqty, dest_islastentry, dest_ischargeoffed, dest_formid, entryentity,
                "1");
        }

        // The records are only built in memory here; nothing in this class saves them.
        return new HashSet<>(map.values());
    }

    /**
     * 往groupRecord实体中添加数据
     *
     * @param bizbillid
     * @param bizentryid
     * @param billno
     * @param bookdate
     * @param bizdate
     * @param material
     * @param owner
     * @param profitcenter
     * @param baseqty
     * @param islastentry
     * @param ischargeoffed
     * @param formid
     * @param entryentity
     * @param type 0 出库单,1 出库退货单
     */
    private void addRecordEntry(Long bizbillid, Long bizentryid, String billno, Date bookdate, Date bizdate, Long material,
        Long owner, Long profitcenter, BigDecimal baseqty, boolean islastentry, boolean ischargeoffed, String formid,
        DynamicObjectCollection entryentity, String type) {

        // Set.add returns false for an id already written during this call, in any record, so each
        // bill entry appears at most once across the whole result.
        if (!hasRecordBizEntryIds.add(bizentryid)) {
            return;
        }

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
        // New entries are always marked not deleted, and islastentry is always false because both
        // call sites pass false.
        entry.set("isdel", Boolean.FALSE);
    }

    /**
     * 通过申请单找源单即销售出库单数据
     * 
     * @param returnApplyBill
     * @param findQFilters
     * @return
     */
    private DataSet getSrcSalOutBillByDownApplyBill(DataSet returnApplyBill, List<QFilter> findQFilters) {
        Set<Long> srcBillIds = new HashSet<>(16);
        // Only apply entries that point to a sales-out bill count; apply rows of other source
        // types give no original bill to query.
        for (Row row : returnApplyBill) {
            String entity = row.getString("applysrcbillentity");
            if ("im_saloutbill".equals(entity)) {
                srcBillIds.add(row.getLong("applysrcbillid"));
            }
        }
        QFilter filter = new QFilter("id", "in", srcBillIds);
        List<QFilter> allFilter = new ArrayList<>(4);
        allFilter.add(filter);
        // A null or empty findQFilters leaves only the id filter in place.
        if (findQFilters != null && !findQFilters.isEmpty()) {
            allFilter.addAll(findQFilters);
        }
        return getSrcSalOutBill(allFilter.toArray(new QFilter[0]));
    }

    /**
     * 获取源单数据
     *
     * @param allFilter
     * @return
     */
    private DataSet getSrcSalOutBill(QFilter[] allFilter) {
        // The class name is passed as the query's algo key; the SRC_SELECT aliases are the column
        // names that createRecord reads.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill", SRC_SELECT, allFilter, null);
    }

    /**
     * 通过目标退货单找到关联的申请单数据
     *
     * @param destSalOutBill 目标退货单
     * @return
     */
    private DataSet getReturnApplyBillByDownRedBill(DataSet destSalOutBill) {
        // 获取所有的申请单id
        Set<Long> returnApplyIds = new HashSet<>(16);
        for (Row row : destSalOutBill) {
            // DEST_SELECT gives the source entity type no alias, so its column keeps the full
            // field path as its name.
            String entity = row.getString("billentry.srcbillentity");
            if ("sm_returnapply".equals(entity)) {
                returnApplyIds.add(row.getLong("saloutsrcbillid"));
            }
        }
        // Only apply bills referenced by the destination entries are queried; their entries supply
        // the original entry ids needed for the second join.
        QFilter filter = new QFilter("id", "in", returnApplyIds);
        return getReturnApplyBill(filter);
    }

    /**
     * 查询销售退货申请单数据
     *
     * @param filter
     * @return
     */
    private DataSet getReturnApplyBill(QFilter filter) {
        // Both apply lookups use this method, so the applybill aliases that createRecord joins on
        // stay the same in either direction.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "sm_returnapply", APPLYBILL_SELECT, filter.toArray(),
            null);
    }

    /**
     * 查询销售出库数据
     *
     * @param filters
     * @return
     */
    private DataSet getDestSalOutBill(QFilter[] filters) {
        // Used both for the starting destination bills and for the ones found through apply bills,
        // so the dest_ aliases that createRecord reads are the same either way.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill", DEST_SELECT, filters, null);
    }

    /**
     * 生成记录的设置id
     *
     * @return
     */
    @Override
    public Long getSettingId() {
        // Fixed value stored in bgsetting on every grouping record that createRecord builds.
        return 1701657031800350720L;
    }
}
