// Stand-in for the platform: one row of a filter condition (field, compare type, value).
package kd.bos.entity.filter;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private String value;

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getValue() {
        return value;
    }
}
