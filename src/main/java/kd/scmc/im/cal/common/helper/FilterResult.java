/*
 * Holds the outcome of filtering one bill: the rows that matched and accumulated failure text. The
 * first reason appended is preceded by a fixed localized header and every reason ends with a
 * newline, so a result that got no reasons yields an empty string.
 */
package kd.scmc.im.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class FilterResult {
    private StringBuilder errorInfo = new StringBuilder();
    private List<DynamicObject> validEntrys;
    private DynamicObject billHead;
    private String ERROR_FORMAT = getErrorFormat();

    private String getErrorFormat() {
        return ResManager.loadKDString("业务单据不满足过滤条件。", "FilterResult_0", "scmc-im-cal", new Object[0]);
    }

    public FilterResult(DynamicObject bill) {
        this.billHead = bill;
    }

    public void addValidEntry(DynamicObject entry) {
        if (validEntrys == null) {
            validEntrys = new ArrayList<>(10);
        }
        validEntrys.add(entry);
    }

    public void appendErrorInfo(String errorInfo) {
        if (this.errorInfo.length() == 0) this.errorInfo.append(ERROR_FORMAT);
        this.errorInfo.append(errorInfo);
        this.errorInfo.append("\n");
    }

    /**
     * True only after addValidEntry has run; a bill with no rows at the filtered level never
     * reaches it and counts as failing.
     */
    public boolean hasValidEntry() {
        return this.validEntrys != null && !this.validEntrys.isEmpty();
    }


    public DynamicObject getBillHead() {
        return billHead;
    }

    public String getErrorInfo() {
        return this.errorInfo.toString();
    }
}
