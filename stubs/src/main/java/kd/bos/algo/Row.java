// Stand-in for the platform: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.exception.KDException;
import kd.bos.host.Conv;

public class Row {

    private final String[] fields;
    private final Object[] values;

    Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new KDException("no field " + name + " in row");
    }

    public String getString(String name) {
        return Conv.str(get(name));
    }

    public Long getLong(String name) {
        return Conv.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Conv.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }

    /** "1" or true give true, null gives false. */
    public Boolean getBoolean(String name) {
        Boolean v = Conv.toBoolean(get(name));
        return v != null && v;
    }
}
