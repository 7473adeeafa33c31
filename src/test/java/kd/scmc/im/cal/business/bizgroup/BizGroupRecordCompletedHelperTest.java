/*
 * Checks how group records decide completion. The helper's static methods set charge-off and
 * last-row flags on a stored transfer record, and a table of rows is run through
 * resolveGroupRecordComplted on records built in memory. The stored record 9001 pairs transfer-out
 * row 31011 with transfer-in row 32011, 8 against 8, and starts completed.
 */
package kd.scmc.im.cal.business.bizgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.cal.StoreFixture;

public class BizGroupRecordCompletedHelperTest {

    /**
     * Row index 0 is the source (type 0) and index 1 is the target (type 1); the assertions below
     * reach the rows by that position.
     */
    private static final String TRANSFER_RECORD = "{'im_bgrecord': [{'id': 9001, 'bgsetting': 3002, 'groupvalue': '77001#502',"
        + " 'iscompleted': true, 'entryentity': ["
        + "{'id': 9002, 'type': '0', 'formid': 'im_transoutbill', 'bizbillid': 3101, 'bizentryid': 31011, 'baseqty': 8},"
        + "{'id': 9003, 'type': '1', 'formid': 'im_transinbill', 'bizbillid': 3201, 'bizentryid': 32011, 'baseqty': 8}]}]}";

    @Test
    public void chargedOffTransferInTargetLeavesRecordIncompleteUntilCleared() throws Exception {
        StoreFixture.example(TRANSFER_RECORD);

        // The first argument marks rows of the given bills as charged off. The charged-off
        // transfer-in target then leaves the record incomplete, even though its 8 matches the
        // source's 8.
        BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(Collections.singleton(3201L), null);
        assertTrue(StoreFixture.find("im_bgrecord", 9001).getDynamicObjectCollection("entryentity").get(1).getBoolean("ischargeoffed"));
        assertFalse(StoreFixture.find("im_bgrecord", 9001).getBoolean("iscompleted"));

        // The second argument clears the mark, and with 8 against 8 again the record is completed.
        BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(null, Collections.singleton(3201L));
        assertTrue(StoreFixture.find("im_bgrecord", 9001).getBoolean("iscompleted"));
    }

    @Test
    public void lastEntryTrueAndFalseSetsRecomputeCompletion() throws Exception {
        // The target's quantity is cut to 5, so by quantity alone the record cannot complete
        // against the source's 8.
        StoreFixture.example(TRANSFER_RECORD.replace("32011, 'baseqty': 8", "32011, 'baseqty': 5"));
        // only transfer-in rows are marked
        BizGroupRecordCompletedHelper.setBizGroupCompleted(Collections.singleton(3101L), Collections.singleton(31011L), null);
        DynamicObject record = StoreFixture.find("im_bgrecord", 9001);
        assertFalse(record.getDynamicObjectCollection("entryentity").get(0).getBoolean("islastentry"));

        // Naming 32011 in the second set sets islastentry on the target, which completes the
        // record despite 5 < 8.
        BizGroupRecordCompletedHelper.setBizGroupCompleted(Collections.singleton(3201L), Collections.singleton(32011L), null);
        record = StoreFixture.find("im_bgrecord", 9001);
        assertTrue(record.getDynamicObjectCollection("entryentity").get(1).getBoolean("islastentry"));
        assertTrue(record.getBoolean("iscompleted"));

        // Naming it in the third set clears the flag, so completion falls back to the quantity
        // rule, which fails.
        BizGroupRecordCompletedHelper.setBizGroupCompleted(Collections.singleton(3201L), null, Collections.singleton(32011L));
        record = StoreFixture.find("im_bgrecord", 9001);
        assertFalse(record.getDynamicObjectCollection("entryentity").get(1).getBoolean("islastentry"));
        assertFalse(record.getBoolean("iscompleted"));
    }

    /** Rows as "type form qty" with flags L (islastentry), C (charged off), D (isdel); returns iscompleted. */
    private static boolean completed(long setting, String... rows) {
        // The record is built but never saved; only the iscompleted value that the helper writes
        // onto it is read back.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
        record.set("bgsetting", setting);
        for (String text : rows) {
            String[] cell = text.split(" ");
            DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
            row.set("type", cell[0]);
            row.set("formid", cell[1]);
            row.set("baseqty", cell[2]);
            String flags = cell.length > 3 ? cell[3] : "";
            row.set("islastentry", flags.contains("L"));
            row.set("ischargeoffed", flags.contains("C"));
            row.set("isdel", flags.contains("D"));
        }
        BizGroupRecordCompletedHelper.resolveGroupRecordComplted(record);
        return record.getBoolean("iscompleted");
    }

    @Test
    public void completionRules() throws Exception {
        // Loads setting 1668142027407135744 so the helper can read its group type; the assertions
        // show that its rules differ from those of setting 3002.
        StoreFixture.example("{'im_bizgroupsetting': [{'id': 1668142027407135744, 'number': 'S', 'enable': '1', 'grouptype': 'A'}]}");
        // quantity: the targets' total must reach the source's, by absolute value; flagged rows count for nothing
        assertTrue(completed(3002, "0 im_transoutbill 8", "1 im_transinbill 5", "1 im_transinbill 3"));
        // The -5 and a flagged -3 leave 5 by absolute value, which is short of 8.
        assertFalse(completed(3002, "0 im_transoutbill -8", "1 im_transinbill -5", "1 im_transinbill -3 D"));
        // islastentry completes a short record, unless its row is flagged
        assertTrue(completed(3002, "0 im_transoutbill 8", "1 im_transinbill 5 L"));
        assertFalse(completed(3002, "0 im_transoutbill 8", "1 im_transinbill 5", "1 im_transinbill 0 LD"));
        // targets of both signs never complete
        assertFalse(completed(3002, "0 im_saloutbill 8", "1 im_purinbill 10 L", "1 im_purinbill -1"));
        // setting 1668142027407135744: same-form targets count negated, only the quantity decides
        assertTrue(completed(1668142027407135744L, "0 im_saloutbill 10", "1 im_saloutbill -4", "1 im_purinbill 6"));
        assertFalse(completed(3002, "0 im_saloutbill 10", "1 im_saloutbill -4", "1 im_purinbill 6"));
        // Under this setting islastentry does not rescue 4 against 10.
        assertFalse(completed(1668142027407135744L, "0 im_transoutbill 10", "1 im_transinbill 4 L"));
        // a charged-off transfer-in target blocks; another form's is only left out of the quantity
        assertFalse(completed(3002, "0 im_transoutbill 8", "1 im_transinbill 8 C"));
        assertTrue(completed(3002, "0 im_saloutbill 10", "1 im_purinbill 10", "1 im_purinbill 5 C"));
        // The charged-off 6 is left out, so 4 falls short of 10; in the case above, 10 reaches 10
        // without the flagged 5.
        assertFalse(completed(3002, "0 im_saloutbill 10", "1 im_purinbill 4", "1 im_purinbill 6 C"));
    }
}
