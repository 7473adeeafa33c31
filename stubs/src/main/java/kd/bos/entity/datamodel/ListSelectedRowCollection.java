// Stand-in for the platform: the rows selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {

    private final Object[] primaryKeyValues;

    public ListSelectedRowCollection(Object[] primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues == null ? new Object[0] : primaryKeyValues;
    }

    public boolean isEmpty() {
        return primaryKeyValues.length == 0;
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues;
    }
}
