package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 业务成组扩展（扩展点 SCMC_IM_INV_GROUPBILL）：为某个成组配置生成成组记录
 */
public interface IInvGroupBillExpand {

    /**
     * 生成成组记录
     *
     * @param bizBillIds 业务单据id
     * @param findQFilters 相关单据的过滤条件
     * @param isByDestBill 业务单据是否为目的单据
     * @return 成组记录（im_bgrecord）
     */
    Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters, boolean isByDestBill);

    /**
     * @return 扩展对应的成组配置id
     */
    Long getSettingId();
}
