// Stand-in for the platform: the one small expression evaluator behind select lists, QFilter.of and filter scripts.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.exception.KDException;

/**
 * Parses names, 'text', numbers (L suffix allowed), null, TOCHAR(x), case when, comparisons,
 * is [not] null, [not] in (...), and, or, not and brackets. Comparisons with null are false.
 */
public abstract class Expr {

    public abstract Object eval(Function<String, Object> names);

    /** Adds the field names the expression reads. */
    public abstract void names(Collection<String> out);

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.pos < p.tokens.size()) {
            throw new KDException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        }
        return e;
    }

    public static boolean truth(Object v) {
        return v instanceof Boolean && (Boolean) v;
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < text.length()) {
                        if (text.charAt(i) == '\'') {
                            if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(text.charAt(i++));
                    }
                    i++;
                    tokens.add(sb.toString());
                    continue;
                }
                if (Character.isDigit(c) || (c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                    i++;
                    while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < text.length() && (text.charAt(i) == 'L' || text.charAt(i) == 'l')) {
                        i++;
                    }
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.')) {
                        i++;
                    }
                } else if (text.startsWith("<>", i) || text.startsWith("!=", i) || text.startsWith(">=", i)
                    || text.startsWith("<=", i)) {
                    i += 2;
                } else {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new KDException("expected '" + word + "' at '" + peek() + "' in: " + text);
            }
        }

        Expr or() {
            Expr left = and();
            while (accept("or")) {
                left = new Binary("or", left, and());
            }
            return left;
        }

        Expr and() {
            Expr left = not();
            while (accept("and")) {
                left = new Binary("and", left, not());
            }
            return left;
        }

        Expr not() {
            if (accept("not")) {
                return new Unary("not", not());
            }
            return compare();
        }

        Expr compare() {
            Expr left = primary();
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                Expr isNull = new Unary("null", left);
                return negate ? new Unary("not", isNull) : isNull;
            }
            boolean negate = accept("not");
            if (accept("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        items.add(or());
                    } while (accept(","));
                    expect(")");
                }
                Expr in = new In(left, items);
                return negate ? new Unary("not", in) : in;
            }
            String op = peek();
            if ("=".equals(op) || "<>".equals(op) || "!=".equals(op) || ">".equals(op) || ">=".equals(op)
                || "<".equals(op) || "<=".equals(op)) {
                pos++;
                return new Binary(op, left, primary());
            }
            return left;
        }

        Expr primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw new KDException("unexpected end of: " + text);
            }
            pos++;
            if ("(".equals(t)) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.startsWith("'")) {
                return new Const(t.substring(1));
            }
            char c = t.charAt(0);
            if (Character.isDigit(c) || c == '-') {
                if (t.endsWith("L") || t.endsWith("l")) {
                    return new Const(Long.valueOf(t.substring(0, t.length() - 1)));
                }
                return new Const(t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t));
            }
            String word = t.toLowerCase(Locale.ROOT);
            if ("null".equals(word)) {
                return new Const(null);
            }
            if ("true".equals(word) || "false".equals(word)) {
                return new Const(Boolean.valueOf(word));
            }
            if ("case".equals(word)) {
                List<Expr> parts = new ArrayList<>();
                while (accept("when")) {
                    parts.add(or());
                    expect("then");
                    parts.add(or());
                }
                Expr otherwise = accept("else") ? or() : new Const(null);
                expect("end");
                return new Case(parts, otherwise);
            }
            if ("tochar".equals(word) && accept("(")) {
                Expr arg = or();
                expect(")");
                return new Unary("tochar", arg);
            }
            return new Name(t);
        }
    }

    private static final class Const extends Expr {
        private final Object value;

        Const(Object value) {
            this.value = value;
        }

        public Object eval(Function<String, Object> names) {
            return value;
        }

        public void names(Collection<String> out) {
        }
    }

    private static final class Name extends Expr {
        private final String name;

        Name(String name) {
            this.name = name;
        }

        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }

        public void names(Collection<String> out) {
            out.add(name);
        }
    }

    /** not, is null, TOCHAR. */
    private static final class Unary extends Expr {
        private final String op;
        private final Expr arg;

        Unary(String op, Expr arg) {
            this.op = op;
            this.arg = arg;
        }

        public Object eval(Function<String, Object> names) {
            Object v = arg.eval(names);
            if ("not".equals(op)) {
                return !truth(v);
            }
            return "null".equals(op) ? (Object) (v == null) : Conv.str(v);
        }

        public void names(Collection<String> out) {
            arg.names(out);
        }
    }

    /** and, or, comparisons. */
    private static final class Binary extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object eval(Function<String, Object> names) {
            if ("and".equals(op)) {
                return truth(left.eval(names)) && truth(right.eval(names));
            }
            if ("or".equals(op)) {
                return truth(left.eval(names)) || truth(right.eval(names));
            }
            return test(op, left.eval(names), right.eval(names));
        }

        public void names(Collection<String> out) {
            left.names(out);
            right.names(out);
        }
    }

    private static final class In extends Expr {
        private final Expr left;
        private final List<Expr> items;

        In(Expr left, List<Expr> items) {
            this.left = left;
            this.items = items;
        }

        public Object eval(Function<String, Object> names) {
            Object v = left.eval(names);
            for (Expr item : items) {
                if (test("=", v, item.eval(names))) {
                    return true;
                }
            }
            return false;
        }

        public void names(Collection<String> out) {
            left.names(out);
            for (Expr item : items) {
                item.names(out);
            }
        }
    }

    private static final class Case extends Expr {
        private final List<Expr> parts;
        private final Expr otherwise;

        Case(List<Expr> parts, Expr otherwise) {
            this.parts = parts;
            this.otherwise = otherwise;
        }

        public Object eval(Function<String, Object> names) {
            for (int i = 0; i < parts.size(); i += 2) {
                if (truth(parts.get(i).eval(names))) {
                    return parts.get(i + 1).eval(names);
                }
            }
            return otherwise.eval(names);
        }

        public void names(Collection<String> out) {
            for (Expr part : parts) {
                part.names(out);
            }
            otherwise.names(out);
        }
    }

    /** One comparison; false when either side is null. */
    public static boolean test(String op, Object a, Object b) {
        Integer c = Conv.compare(a, b);
        if (c == null) {
            return false;
        }
        switch (op) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new KDException("unknown comparison: " + op);
        }
    }
}
