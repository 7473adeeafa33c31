/*
 * Works out whether each business-group record (im_bgrecord) is complete and saves the result. The
 * two public entry points load the records that hold given bill or entry ids, flip a flag on
 * matching entry rows and call resolveGroupRecordComplted for each record. The first sets
 * islastentry for transfer-in rows, and the second sets ischargeoffed by bill id.
 * resolveGroupRecordComplted sums source (type "0") and destination (type "1") base quantities and
 * sets iscompleted from those totals. The two private readers accept a reference object or a plain
 * value.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizGroupRecordCompletedHelper {

    /**
     * 根据调入单标记业务组明细的 islastentry，并重新计算业务组是否成组完成
     *
     * @param transInBillIds：调入单ID
     * @param trueEntryIds：需要完成的入库单明细ID
     * @param falseEntryIds：需要未给完成的入库单明细ID
     */
    public static void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
        // Without transfer-in bill ids there is nothing to select, so no record is loaded or
        // saved.
        if (transInBillIds == null || transInBillIds.isEmpty()) {
            return;
        }
        //调入单的明细
        QFilter filter = new QFilter("entryentity.bizbillid", QCP.in, transInBillIds);
        filter.and("entryentity.formid", QCP.equals, "im_transinbill");

        DynamicObject[] bizGroupRecords =
                BusinessDataServiceHelper.load("im_bgrecord", "id,iscompleted,type,formid,bizbillid,bizentryid,baseqty,islastentry," +
                                "isdel,ischargeoffed,bgsetting",
                        filter.toArray());
        if (bizGroupRecords == null || bizGroupRecords.length == 0) {
            return;
        }
        for (DynamicObject bizGroupRecord : bizGroupRecords) {
            DynamicObjectCollection entry = bizGroupRecord.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entry) {
                Long entryId = dynamicObject.getLong("bizentryid");
                // An entry id found in both sets is marked true, because the false branch is only
                // reached when the true set has no match.
                if (trueEntryIds != null && trueEntryIds.contains(entryId)) {
                    dynamicObject.set("islastentry", Boolean.TRUE);
                } else if (falseEntryIds != null && falseEntryIds.contains(entryId)) {
                    dynamicObject.set("islastentry", Boolean.FALSE);
                }
            }

            // Completion is recomputed after every entry row has been flagged, so it sees the new
            // islastentry values.
            resolveGroupRecordComplted(bizGroupRecord);
        }
        // All loaded records are saved in one call, including records whose flags did not change.
        SaveServiceHelper.save(bizGroupRecords);
    }

    /**
     * 根据入库单标记业务组，是否冲销完成
     *
     * @param trueIds：需要完成的入库单ID
     * @param falseIds：需要未给完成的入库单ID
     */
    public static void setBizGroupCompleted4Chargeoff(Set<Long> trueIds, Set<Long> falseIds) {
        // Records are looked up by the union of both id sets, so a bill being cleared is found as
        // well as one being set.
        Set<Long> allBillIds = new HashSet<>(4);
        if (trueIds != null && !trueIds.isEmpty()) {
            allBillIds.addAll(trueIds);

        }
        if (falseIds != null && !falseIds.isEmpty()) {
            allBillIds.addAll(falseIds);
        }
        if (allBillIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entryentity.bizbillid", QCP.in, allBillIds);

        DynamicObject[] bizGroupRecords =
                BusinessDataServiceHelper.load("im_bgrecord", "id,iscompleted,type,formid,bizbillid,bizentryid,baseqty,islastentry," +
                                "isdel,ischargeoffed,bgsetting",
                        filter.toArray());
        if (bizGroupRecords == null || bizGroupRecords.length == 0) {
            return;
        }
        for (DynamicObject bizGroupRecord : bizGroupRecords) {
            //按单据ID标记业务组明细的冲销状态
            DynamicObjectCollection entry = bizGroupRecord.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entry) {
                Long bizBillId = dynamicObject.getLong("bizbillid");
                if (trueIds != null && trueIds.contains(bizBillId)) {
                    dynamicObject.set("ischargeoffed", Boolean.TRUE);
                }
                // This test runs after the true test, so a bill id present in both sets ends up
                // with ischargeoffed false.
                if (falseIds != null && falseIds.contains(bizBillId)) {
                    dynamicObject.set("ischargeoffed", Boolean.FALSE);
                }
            }
            resolveGroupRecordComplted(bizGroupRecord);
        }
        SaveServiceHelper.save(bizGroupRecords);
    }

    /**
     * 根据规则判断是否完成成组
     * 目的明细数量绝对值 >= 源明细数量绝对值 或者 有明细islastentry为true，则成组完成
     * 如果目的明细数量既有正数又有负数，则不标记为成组完成
     * 指定成组配置下，只按数量判断；存在已冲销的调入单目的明细时，不标记为成组完成
     *
     * @param groupRecord：业务成组记录
     */
    public static void resolveGroupRecordComplted(DynamicObject groupRecord) {
        DynamicObjectCollection entry = groupRecord.getDynamicObjectCollection("entryentity");
        BigDecimal srcQty = BigDecimal.ZERO;
        BigDecimal destQty = BigDecimal.ZERO;
        boolean destHasPos = false;
        boolean destHasNeg = false;
        boolean islastentry = false;
        boolean hasChargeOff = false;
        Long bgsettingId = getBgsettingId(groupRecord);
        // 特定成组配置，按专门的数量规则判断
        boolean isStepTransGroupNo = bgsettingId != null && bgsettingId.longValue() == 1668142027407135744L;
        String srcFormid = null;
        for (DynamicObject entryRow : entry) {
            boolean isDel = entryRow.getBoolean("isdel");
            String formid = getFormId(entryRow);
            if (isDel) {
                continue;
            }
            boolean ischargeoffed = entryRow.getBoolean("ischargeoffed");
            String type = entryRow.getString("type");
            // islastentry and the sign flags are collected before the charge-off skip, so a
            // charged-off destination row still counts toward them.
            islastentry = islastentry || (entryRow.getBoolean("islastentry"));
            BigDecimal baseqty = entryRow.getBigDecimal("baseqty");
            if ("1".equals(type)) {
                if (baseqty.signum() > 0) {
                    destHasPos = true;
                } else if (baseqty.signum() < 0) {
                    destHasNeg = true;
                }
            }
            // A charged-off destination row from any form other than im_transinbill is left out of
            // both totals. A charged-off transfer-in row sets hasChargeOff and is still added to
            // destQty.
            if ("1".equals(type) && ischargeoffed) {
                if (!"im_transinbill".equals(formid)) {
                    continue;
                }
                hasChargeOff = true;
            }
            if ("0".equals(type)) {
                srcQty = srcQty.add(baseqty);
                // srcFormid holds the form of the most recent source row, so the sign reversal
                // below depends on source rows coming before the destination rows they match.
                srcFormid = formid;
            } else if ("1".equals(type)) {
                // 目的明细与源明细同单据类型时，数量取反后再累计
                if (srcFormid != null && srcFormid.equals(formid) && isStepTransGroupNo) {
                    baseqty = baseqty.negate();
                }
                destQty = destQty.add(baseqty);
            }
        }
        // Example: source 10 and destinations 6 and 4 give destQty 10, which is complete. A single
        // destination of 6 is complete only if some row has islastentry set.
        boolean iscompleted = islastentry || (destQty.abs().compareTo(srcQty.abs()) >= 0);
        if (destHasNeg && destHasPos) {
            iscompleted = false;
        }
        // For that setting the result depends on quantities alone, so islastentry and mixed
        // destination signs are ignored.
        if (isStepTransGroupNo) {
            iscompleted = destQty.abs().compareTo(srcQty.abs()) >= 0;
        }
        // Applied last, so a charged-off transfer-in row makes the record incomplete under every
        // rule.
        if (hasChargeOff) {
            iscompleted = false;
        }
        groupRecord.set("iscompleted", iscompleted);
    }

    /**
     * Reads the setting id from bgsetting whether it is loaded as a referenced object or as a
     * plain id. If both reads throw, it tries "bgsetting.id", and if that also fails it returns
     * null.
     */
    private static Long getBgsettingId(DynamicObject groupRecord) {
        try {
            Object bgsetting = groupRecord.get("bgsetting");
            if (bgsetting instanceof DynamicObject) {
                return ((DynamicObject)bgsetting).getLong("id");
            }
            return groupRecord.getLong("bgsetting");
        } catch (Exception e) {
            try {
                return groupRecord.getLong("bgsetting.id");
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Returns the entry's formid as text. A referenced object gives its id, and any other value is
     * converted with String.valueOf, so a null field becomes the text "null" and matches no form.
     * It falls back to "formid.id" and then to null when reads throw.
     */
    private static String getFormId(DynamicObject entryRow) {
        try {
            Object formid = entryRow.get("formid");
            // 字符文本类型 兼容
            if (formid instanceof DynamicObject) {
                return ((DynamicObject)formid).getString("id");
            }
            return String.valueOf(formid);
        } catch (Exception e) {
            try {
                return entryRow.getString("formid.id");
            } catch (Exception ex) {
                return null;
            }
        }
    }

}
