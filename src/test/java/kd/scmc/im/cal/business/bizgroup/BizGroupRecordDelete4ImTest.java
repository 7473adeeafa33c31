/*
 * Checks BizGroupRecordDelete4Im.deleteRecord, which takes bill ids per form and returns the ids
 * of every bill in each record it touches. With false it flags the matching rows as deleted. With
 * true it removes them and deletes any record left with only sources or only targets.
 */
package kd.scmc.im.cal.business.bizgroup;

import static kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreaterTest.ids;
import static kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreaterTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.cal.StoreFixture;

public class BizGroupRecordDelete4ImTest {

    private static String row(String type, long bill, int qty) {
        // Business row ids follow bill * 10 + 1, as in the bill JSON of the creater test.
        return "{'type': '" + type + "', 'bizbillid': " + bill + ", 'bizentryid': " + (bill * 10 + 1) + ", 'baseqty': " + qty + "}";
    }

    @Test
    public void flagsOrRemovesRowsAndDeletesRecordsLeftOneSided() throws Exception {
        StoreFixture.example("{'im_bgrecord': ["
            + "{'id': 9301, 'bgsetting': 3001, 'groupvalue': '77001#502', 'iscompleted': true, 'entryentity': ["
            + row("0", 3101, 8) + ", " + row("1", 3201, 5) + ", " + row("1", 3202, 3) + "]},"
            + "{'id': 9401, 'bgsetting': 1701657031800350720, 'groupvalue': '10021#', 'entryentity': ["
            + row("0", 1002, 5) + ", " + row("1", 1004, -2) + "]},"
            + "{'id': 9501, 'bgsetting': 2276807781145259008, 'groupvalue': '10011', 'iscompleted': true, 'entryentity': ["
            + row("0", 1001, 10) + ", " + row("1", 2001, 4) + ", " + row("1", 2002, 6) + "]}]}");

        Map<String, Set<Long>> bills = new HashMap<>();
        bills.put("im_transinbill", ids(3202L));
        // Returns all three bills of 9301, not just 3202, so callers see every bill of the
        // affected record.
        assertEquals(ids(3101L, 3201L, 3202L), BizGroupRecordDelete4Im.deleteRecord(bills, false));
        DynamicObject flagged = StoreFixture.find("im_bgrecord", 9301);
        // 32021 is flagged rather than removed, and completion is recomputed: the 5 left against 8
        // falls short.
        assertEquals("0:31011,1:32011,1:32021x", rows(flagged));
        assertFalse(flagged.getBoolean("iscompleted"));
        // 9401 holds none of the named bills and is left as it was.
        assertEquals("0:10021,1:10041", rows(StoreFixture.find("im_bgrecord", 9401)));

        bills.clear();
        bills.put("im_transoutbill", ids(3101L));
        bills.put("im_saloutbill", ids(1004L));
        bills.put("im_purinbill", ids(2002L));
        // Each of the three records loses a row, so all eight of their bills come back.
        assertEquals(ids(3101L, 3201L, 3202L, 1002L, 1004L, 1001L, 2001L, 2002L), BizGroupRecordDelete4Im.deleteRecord(bills, true));
        assertNull(StoreFixture.find("im_bgrecord", 9301));
        assertNull(StoreFixture.find("im_bgrecord", 9401));
        // 9501 still has source 10011 and target 20011. Row 20021 is removed rather than flagged,
        // and 4 against 10 leaves the record incomplete.
        DynamicObject kept = StoreFixture.find("im_bgrecord", 9501);
        assertEquals("0:10011,1:20011", rows(kept));
        assertFalse(kept.getBoolean("iscompleted"));
    }
}
