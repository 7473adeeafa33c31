// Stand-in for the platform: runs queries and loads on the store: names to levels, rows flattened to the deepest entry named.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class Query {

    /**
     * Where a name lives: an optional entry prefix ("billentry.", "billentry.sub."), the field on
     * that level, and the rest walked through references ("material.masterid").
     */
    static Object[] locate(MainEntityType main, String path) {
        String[] seg = path.trim().split("\\.");
        EntityType level = main;
        int i = 0;
        while (i < seg.length - 1 && level.getEntries().containsKey(seg[i])) {
            level = level.getEntries().get(seg[i]);
            i++;
        }
        if (!level.getFields().containsKey(seg[i])) {
            IDataEntityProperty prop = i == 0 ? main.findProperty(seg[i]) : null;
            if (prop == null) {
                throw new KDException("entity " + main.getName() + " has no field " + path);
            }
            level = (EntityType) prop.getParent();
        }
        return new Object[] {level, seg[i], String.join(".", Arrays.copyOfRange(seg, i + 1, seg.length))};
    }

    /** A field's value as a query reads it: basedata gives its id, a rest walks the reference. */
    static Object value(DynamicObject object, String field, String rest) {
        if (object == null) {
            return null;
        }
        Object raw = object.getRaw(field);
        if (rest.isEmpty() || raw == null) {
            return raw;
        }
        FieldProp prop = object.getDataEntityType().getFields().get(field);
        if (!(prop instanceof BasedataProp)) {
            throw new KDException(field + " is not a reference");
        }
        if ("id".equals(rest)) {
            return raw;
        }
        DynamicObject ref = Store.find(((BasedataProp) prop).getBaseEntityId(), raw);
        if (ref == null) {
            return null;
        }
        Object[] loc = locate((MainEntityType) ref.getDataEntityType(), rest);
        return value(ref, (String) loc[1], (String) loc[2]);
    }

    /** Reads names on the object of their level among the given chain (a row and its parents). */
    public static Function<String, Object> resolver(MainEntityType main, List<DynamicObject> chain) {
        return name -> {
            Object[] loc = locate(main, name);
            for (DynamicObject object : chain) {
                if (object != null && object.getDataEntityType() == loc[0]) {
                    return value(object, (String) loc[1], (String) loc[2]);
                }
            }
            return null;
        };
    }

    private static int depth(IDataEntityType type) {
        int depth = 0;
        for (IDataEntityType t = type.getParent(); t != null; t = t.getParent()) {
            depth++;
        }
        return depth;
    }

    private static EntityType deepest(MainEntityType main, Collection<String> names) {
        EntityType deepest = main;
        for (String name : names) {
            EntityType level = (EntityType) locate(main, name)[0];
            if (depth(level) > depth(deepest)) {
                deepest = level;
            }
        }
        return deepest;
    }

    /** One chain (header, entry row, sub-entry row) per row of the deepest level; a header without such rows gives one. */
    private static void flatten(DynamicObject object, List<EntityType> path, int index, List<DynamicObject> chain,
        List<List<DynamicObject>> out) {
        if (index == path.size()) {
            out.add(chain);
            return;
        }
        List<DynamicObject> rows = object == null ? new ArrayList<>()
            : object.getDynamicObjectCollection(path.get(index).getName());
        if (rows.isEmpty()) {
            List<DynamicObject> next = new ArrayList<>(chain);
            next.add(null);
            flatten(null, path, index + 1, next, out);
        }
        for (DynamicObject row : rows) {
            List<DynamicObject> next = new ArrayList<>(chain);
            next.add(row);
            flatten(row, path, index + 1, next, out);
        }
    }

    private static List<List<DynamicObject>> chains(DynamicObject header, EntityType deepest) {
        List<EntityType> path = new ArrayList<>();
        for (IDataEntityType t = deepest; t.getParent() != null; t = t.getParent()) {
            path.add(0, (EntityType) t);
        }
        List<List<DynamicObject>> out = new ArrayList<>();
        List<DynamicObject> chain = new ArrayList<>();
        chain.add(header);
        flatten(header, path, 0, chain, out);
        return out;
    }

    private static boolean test(QFilter[] filters, Function<String, Object> names) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(names)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> filterNames(QFilter[] filters) {
        List<String> names = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.names(names);
            }
        }
        return names;
    }

    private static void sort(List<?> items, List<Object> keys) {
        Integer[] order = new Integer[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> {
            Object x = keys.get(a);
            Object y = keys.get(b);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : Conv.compare(x, y);
        });
        List<Object> sorted = new ArrayList<>();
        for (Integer i : order) {
            sorted.add(items.get(i));
        }
        ((List<Object>) items).clear();
        ((List<Object>) items).addAll(sorted);
    }

    /** The stored headers with at least one row matching every filter, in order of one field ascending. */
    public static List<DynamicObject> loadHeaders(String entity, QFilter[] filters, String orderBy) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        EntityType deepest = deepest(main, filterNames(filters));
        List<DynamicObject> result = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (DynamicObject header : Store.headers(entity)) {
            for (List<DynamicObject> chain : chains(header, deepest)) {
                if (test(filters, resolver(main, chain))) {
                    result.add(header);
                    // The order here is one field name, sorted ascending with null keys first; the
                    // platform's order-by text also takes "desc" and several comma-separated
                    // fields, which this stub does not handle.
                    keys.add(orderBy == null || orderBy.trim().isEmpty() ? null : resolver(main, chain).apply(orderBy.trim()));
                    break;
                }
            }
        }
        sort(result, keys);
        return result;
    }

    /** Splits a select list at top-level commas into [expression, name] pairs; "x as y" names it y, else by its text. */
    static List<String[]> selectItems(String select) {
        List<String[]> items = new ArrayList<>();
        int level = 0;
        int start = 0;
        for (int i = 0; i <= select.length(); i++) {
            char c = i < select.length() ? select.charAt(i) : ',';
            if (c == '(') {
                level++;
            } else if (c == ')') {
                level--;
            } else if (c == ',' && level == 0) {
                String item = select.substring(start, i).trim();
                start = i + 1;
                if (item.isEmpty()) {
                    continue;
                }
                String[] parts = item.split("(?i)\\s+as\\s+");
                String alias = parts.length > 1 ? parts[parts.length - 1].trim() : item;
                String expr = parts.length > 1 ? item.substring(0, item.length() - alias.length()).trim()
                    .replaceAll("(?i)\\s+as$", "") : item;
                items.add(new String[] {expr, alias});
            }
        }
        return items;
    }

    public static DataSet query(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = selectItems(select);
        List<Expr> exprs = new ArrayList<>();
        List<String> names = filterNames(filters);
        String[] fields = new String[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Expr expr = Expr.parse(items.get(i)[0]);
            expr.names(names);
            exprs.add(expr);
            fields[i] = items.get(i)[1];
        }
        // As in loadHeaders, the order is a single expression sorted ascending, with no "desc" and
        // no list of fields as the platform's order-by text allows.
        Expr order = orderBy == null || orderBy.trim().isEmpty() ? null : Expr.parse(orderBy);
        if (order != null) {
            order.names(names);
        }
        EntityType deepest = deepest(main, names);
        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (DynamicObject header : Store.headers(entity)) {
            for (List<DynamicObject> chain : chains(header, deepest)) {
                Function<String, Object> resolver = resolver(main, chain);
                if (test(filters, resolver)) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = exprs.get(i).eval(resolver);
                    }
                    rows.add(row);
                    keys.add(order == null ? null : order.eval(resolver));
                }
            }
        }
        sort(rows, keys);
        return new DataSet(fields, rows);
    }
}
