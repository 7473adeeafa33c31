// Stand-in for the platform: turns a filter condition into a QFilter or into expression text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = isIn(row) ? row.getValue().split(",") : row.getValue();
            QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    /** Null when the condition has no row. */
    public QFilter getQFilter() {
        return qFilter;
    }

    /** The same condition as expression text, in element 0. */
    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (isIn(row)) {
                List<String> values = new ArrayList<>();
                for (String value : row.getValue().split(",")) {
                    values.add(quote(value));
                }
                parts.add(row.getFieldName() + " in (" + String.join(",", values) + ")");
            } else {
                parts.add(row.getFieldName() + " " + row.getCompareType() + " " + quote(row.getValue()));
            }
        }
        return new String[] {parts.isEmpty() ? "1 = 1" : String.join(" and ", parts)};
    }

    private static boolean isIn(SimpleFilterRow row) {
        return "in".equalsIgnoreCase(row.getCompareType().trim());
    }

    private static String quote(String value) {
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }
}
