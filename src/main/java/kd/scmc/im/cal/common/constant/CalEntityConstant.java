/*
 * Collects fixed entity-key strings as public static constants so callers share one spelling of
 * each key; several carry a note on the bill they name, and the rest are bare identifiers.
 */
package kd.scmc.im.cal.common.constant;

public class CalEntityConstant {
    public static final String ENTITY_TRANSINBILL = "im_transinbill";//调拨入库单
    public static final String CAL_BILLFILTER = "cal_billfilter";
    public static final String CAL_BD_SELECTFIELD = "cal_bd_selectfield";
    public static final String IM_BGRECORD="im_bgrecord";//业务成组关系
    public static final String IM_BIZGROUPSETTING="im_bizgroupsetting";//业务成组关系配置
    public static final String CAL_CALBILLRULE = "cal_calbillrule";//核算单据规则
    public static final String IM_INITBILL = "im_initbill";
    public static final String ENTITY_SALEOUTBILL = "im_saloutbill";//销售出库单
    public static final String ENTITY_PURINBILLL = "im_purinbill";//采购入库单
    public static final String ENTITY_RETURNAPPLY = "sm_returnapply";//退货申请
}
