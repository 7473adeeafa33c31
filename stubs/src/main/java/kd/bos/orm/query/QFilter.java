// Stand-in for the platform: a query condition (field, operator, value) with and-ed conditions.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Expr;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final Expr expr;
    private final String exprText;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expr = null;
        this.exprText = null;
    }

    private QFilter(String exprText) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expr = Expr.parse(exprText);
        this.exprText = exprText;
    }

    /** A condition written as an expression, such as "1=1". */
    public static QFilter of(String expression, Object... params) {
        // The params are ignored here, so "?" placeholders in the expression stay unfilled, unlike
        // the platform's QFilter.of, which binds them in order.
        return new QFilter(expression);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the condition holds; names are read through the given function. */
    public boolean test(Function<String, Object> names) {
        boolean ok;
        if (expr != null) {
            ok = Expr.truth(expr.eval(names));
        } else if ("in".equals(cp)) {
            ok = false;
            Object v = names.apply(property);
            for (Object item : values()) {
                if (Expr.test("=", v, item)) {
                    ok = true;
                    break;
                }
            }
        } else {
            ok = Expr.test(cp, names.apply(property), value);
        }
        for (QFilter and : ands) {
            ok = ok && and.test(names);
        }
        return ok;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    /** Adds the field names the condition reads. */
    public void names(Collection<String> out) {
        if (expr != null) {
            expr.names(out);
        } else {
            out.add(property);
        }
        for (QFilter and : ands) {
            and.names(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(expr != null ? exprText
            : property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (QFilter and : ands) {
            text.append(" and ").append(and);
        }
        return text.toString();
    }
}
