// Stand-in for the platform: a query result of named columns; iterable, copyable, joinable.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final String[] fields;
    private final List<Object[]> rows;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows));
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /**
     * Each call here restarts the rows, unlike the platform's DataSet, which can be read only
     * once.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(fields, it.next());
            }
        };
    }

    List<Object[]> rows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
