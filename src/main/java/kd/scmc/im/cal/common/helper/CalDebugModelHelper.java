/*
 * Reads the cal_debug_model row of the cal_dbparam parameter table and reports whether debug mode
 * is on.
 */
package kd.scmc.im.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CalDebugModelHelper {

    /**
     * 是否调试模式：读取 cal_dbparam 中 cal_debug_model 的值，为空或不存在时为 false
     */
    public static boolean isDebugModel() {
        QFilter keyFilter = new QFilter("key", "=", "cal_debug_model");
        DynamicObject param = QueryServiceHelper.queryOne("cal_dbparam", "value", new QFilter[] {keyFilter});
        if (param == null) {
            return false;
        }
        String value = param.getString("value");
        // Boolean.parseBoolean accepts only "true" in any letter case, so values such as "1" or
        // "yes" also give false.
        return !StringUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }
}
