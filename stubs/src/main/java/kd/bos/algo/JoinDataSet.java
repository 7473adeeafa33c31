// Stand-in for the platform: an inner join of two DataSets on pairs of columns equal by value.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.KDException;
import kd.bos.host.Conv;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftNames;
    private String[] rightNames;

    /**
     * The join type is not kept, so finish always makes an inner join; the platform's JoinType
     * also has outer kinds such as LEFT, which this stub cannot express.
     */
    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** Each name is taken from the left side first, then the right. */
    public JoinDataSet select(String[] names) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        List<String> leftFields = Arrays.asList(left.getRowMeta().getFieldNames());
        List<String> rightFields = Arrays.asList(right.getRowMeta().getFieldNames());
        for (String name : names) {
            if (leftFields.contains(name)) {
                l.add(name);
            } else if (rightFields.contains(name)) {
                r.add(name);
            } else {
                throw new KDException("no field " + name + " on either side of the join");
            }
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        this.leftNames = leftNames;
        this.rightNames = rightNames;
        return this;
    }

    public DataSet finish() {
        String[] lf = left.getRowMeta().getFieldNames();
        String[] rf = right.getRowMeta().getFieldNames();
        int[] li = indexes(lf, leftNames);
        int[] ri = indexes(rf, rightNames);
        int[][] ki = new int[keys.size()][];
        for (int k = 0; k < keys.size(); k++) {
            ki[k] = new int[] {indexes(lf, new String[] {keys.get(k)[0]})[0], indexes(rf, new String[] {keys.get(k)[1]})[0]};
        }
        String[] fields = new String[li.length + ri.length];
        System.arraycopy(leftNames, 0, fields, 0, li.length);
        System.arraycopy(rightNames, 0, fields, li.length, ri.length);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows()) {
            for (Object[] r : right.rows()) {
                boolean match = true;
                for (int[] k : ki) {
                    String key = Conv.key(l[k[0]]);
                    match = match && key != null && Objects.equals(key, Conv.key(r[k[1]]));
                }
                if (match) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < li.length; i++) {
                        row[i] = l[li[i]];
                    }
                    for (int i = 0; i < ri.length; i++) {
                        row[li.length + i] = r[ri[i]];
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(fields, rows);
    }

    private static int[] indexes(String[] fields, String[] names) {
        int[] result = new int[names.length];
        for (int n = 0; n < names.length; n++) {
            result[n] = Arrays.asList(fields).indexOf(names[n]);
            if (result[n] < 0) {
                throw new KDException("no field " + names[n] + " in data set");
            }
        }
        return result;
    }
}
