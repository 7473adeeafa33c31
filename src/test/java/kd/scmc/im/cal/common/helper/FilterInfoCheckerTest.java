/*
 * Checks FilterInfoChecker's per-bill messages for im_saloutbill: which bills fail a filter, which
 * failed condition of each row is named, and how missing bills are reported. Bills 1001, 1004 and
 * 1005 come from the example store; 1007 and 1008 come from BILLS.
 */
package kd.scmc.im.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scmc.im.cal.StoreFixture;

public class FilterInfoCheckerTest {

    private static final String FAILED = "业务单据不满足过滤条件。";
    private static final String STATUS = "“billstatus” = “C”\n";
    private static final String QTY = "“baseqty” > “0”\n";

    /** 1007 (status A): a negative row, then a positive one; 1008 (status C): one positive row. */
    private static final String BILLS = "{'im_saloutbill': ["
        + "{'id': 1007, 'billno': 'X-1007', 'billstatus': 'A', 'billentry': [{'id': 10071, 'baseqty': -1}, {'id': 10072, 'baseqty': 3}]},"
        + "{'id': 1008, 'billno': 'X-1008', 'billstatus': 'C', 'billentry': [{'id': 10081, 'baseqty': -1}, {'id': 10082, 'baseqty': 3}]}]}";

    private static FilterInfoChecker checker(String rows, Long... ids) {
        // The filter JSON is written with single quotes and turned into real JSON here; the bills
        // are loaded before any check.
        FilterInfoChecker checker = new FilterInfoChecker("im_saloutbill", new HashSet<>(Arrays.asList(ids)),
            ("{'filterRow': [" + rows + "]}").replace('\'', '"'));
        checker.loadSyncBillsByID();
        return checker;
    }

    @Test
    public void entryFilterReportsFirstFailedConditionPerRowAndDeletedBillOnce() throws Exception {
        StoreFixture.example(BILLS);
        FilterInfoChecker checker = checker("{'fieldName': 'baseqty', 'compareType': '>', 'value': '0'},"
            + " {'fieldName': 'billstatus', 'compareType': '=', 'value': 'C'}", 1001L, 1004L, 1007L, 1008L, 1999L);

        Map<Long, String> expected = new HashMap<>();
        // 1004's row fails baseqty > 0, the first condition, so only that line follows the header
        // text.
        expected.put(1004L, FAILED + QTY);
        // Row 10071 fails the quantity condition first; row 10072 passes it but fails the status
        // condition, giving one line per row.
        expected.put(1007L, FAILED + QTY + STATUS);
        expected.put(1999L, "业务单据已删除。");
        // 1008 is absent because its row 10082 meets both conditions, and one such row clears the
        // bill; 1001 passes as well.
        assertEquals(expected, checker.doCheckErrorInfo());
        expected.remove(1999L);
        // A second call no longer reports the missing 1999, so that message is given only once.
        assertEquals(expected, checker.doCheckErrorInfo());
    }

    @Test
    public void headerFilterReportsOncePerBillAndEmptyConditionNothing() throws Exception {
        StoreFixture.example(BILLS);
        Map<Long, String> expected = new HashMap<>();
        // 1005 fails the header condition.
        expected.put(1005L, FAILED + STATUS);
        // 1007 is named once, although both of its rows are in status A.
        expected.put(1007L, FAILED + STATUS);
        assertEquals(expected, checker("{'fieldName': 'billstatus', 'compareType': '=', 'value': 'C'}", 1001L, 1005L, 1007L)
            .doCheckErrorInfo());

        // An empty filterRow list reports nothing, even for the missing 1999.
        assertTrue(checker("", 1005L, 1999L).doCheckErrorInfo().isEmpty());
    }
}
