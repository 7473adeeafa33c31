// Stand-in for the platform: value conversions and comparisons shared by the store, queries and expressions.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public class Conv {

    public static String str(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof DynamicObject) {
            return str(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof String) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        throw new ClassCastException(v.getClass().getName() + " is not a number");
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            return new BigDecimal(v.toString().trim());
        }
        throw new ClassCastException(v.getClass().getName() + " is not a number");
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new KDException("not a date: " + s);
        }
    }

    public static String formatDate(Date d) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return text.endsWith(" 00:00:00") ? day.format(d) : text;
    }

    /**
     * Compares two values the way the database would: null when either is null, numbers by value,
     * booleans against "1"/"0", dates against date text, else text.
     */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).compareTo(toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return str(a).compareTo(str(b));
            }
        }
        return str(a).compareTo(str(b));
    }

    /**
     * A key that is equal for values equal by value (123, 123L and "123" alike).
     */
    public static String key(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return str(v);
    }
}
