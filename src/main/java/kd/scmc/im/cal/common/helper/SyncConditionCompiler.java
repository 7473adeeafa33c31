/*
 * Splits a filter condition into one sub-compiler per filter row. Each sub-compiler holds a BOS
 * expression built from that row alone and a readable line naming the row's field, compare type
 * and value.
 */
package kd.scmc.im.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;

/**
 * 过滤条件逐行编译：每个过滤行一个子编译器，带该行的表达式及描述
 */
public class SyncConditionCompiler {

    private BOSExpression fullExpression;
    private String description;
    /**
     * Only the sub-compilers built here get an expression and a description, and this list stays
     * empty inside each of them.
     */
    private List<SyncConditionCompiler> subCondCompilers = new ArrayList<>(4);

    public void compileSubCondition(FilterCondition filterCondition, MainEntityType entityType) {
        // Cleared first so that calling again with another condition replaces the old rows instead
        // of adding to them.
        subCondCompilers.clear();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            FilterCondition subCondition = new FilterCondition();
            subCondition.getFilterRow().add(row);
            SyncConditionCompiler subCompiler = new SyncConditionCompiler();
            // Only the first script that FilterBuilder returns for the one-row condition is
            // wrapped in the expression.
            subCompiler.fullExpression = new BOSExpression(new FilterBuilder(entityType, subCondition).buildFilterScript()[0]);
            // The localized template yields lines such as “baseqty” > “0”, with each of the three
            // parts in curly quotes.
            subCompiler.description = String.format(ResManager.loadKDString("“%1$s” %2$s “%3$s”", "SyncConditionCompiler_0",
                "scmc-im-cal", new Object[0]), row.getFieldName(), row.getCompareType(), row.getValue());
            subCondCompilers.add(subCompiler);
        }
    }

    public List<SyncConditionCompiler> getSubCondCompilers() {
        return subCondCompilers;
    }

    public BOSExpression getFullExpression() {
        return fullExpression;
    }

    public String getDescription() {
        return description;
    }
}
