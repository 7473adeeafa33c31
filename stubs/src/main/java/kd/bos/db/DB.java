// Stand-in for the platform: direct database access; the single-process store needs no row locks.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

public class DB {

    private DB() {
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] result = new int[params.size()];
        Arrays.fill(result, 1);
        return result;
    }
}
