/*
 * Drives BizGroupRecordCreater against the example store, starting from source bills and from
 * target bills. It checks which bills the creater returns, how it merges into stored records, how
 * setting priority keeps a source bill in one group, and how a flagged target row is taken back.
 * Bills come from bill(), settings from saveSettings(), and records are read back through record()
 * and rows().
 */
package kd.scmc.im.cal.business.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Store;
import kd.scmc.im.cal.StoreFixture;

public class BizGroupRecordCreaterTest {

    /** A transfer bill with one row (id * 10 + 1) of main bill row, material and quantity. */
    static String bill(long id, String status, long main, long material, int qty) {
        // Builds JSON for a bill whose only row has id id * 10 + 1, e.g. 3206 gives row 32061. The
        // row carries owner 602 and outowner 601, so tests can tell which owner field each side
        // uses.
        return "{'id': " + id + ", 'billno': 'B-" + id + "', 'billstatus': '" + status + "', 'bookdate': '2026-11-10',"
            + " 'biztime': '2026-11-10', 'billentry': [{'id': " + (id * 10 + 1) + ", 'material': " + material
            + ", 'materialmasterid': " + material + ", 'owner': 602, 'outowner': 601, 'baseqty': " + qty
            + ", 'mainbillentryid': " + main + "}]}";
    }

    /**
     * Through the save operation: stubs/examples/setting-transfer.json as 3003 (priority 3), and over the stored
     * 3001 (stored first) the same with priority 4 and a relation on the material only.
     */
    static void saveSettings() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/examples/setting-transfer.json")), StandardCharsets.UTF_8);
        // Replacing every "3001" in the text saves a copy of the example setting under id 3003,
        // with the file's priority 3.
        HostRunner.save("im_bizgroupsetting", Store.read("im_bizgroupsetting", JsonParser.parseString(json.replace("3001", "3003"))));
        // These replacements need the file's exact text; if the spacing differs, String.replace
        // changes nothing and 3001 keeps its mainbillentryid relation without any error.
        json = json.replace("\"priority\": 3", "\"priority\": 4")
            .replace("{\"fieldkey0\": \"mainbillentryid\", \"fieldkey1\": \"mainbillentryid\"}, ", "");
        HostRunner.save("im_bizgroupsetting", Store.read("im_bizgroupsetting", JsonParser.parseString(json)));
    }

    static DynamicObject record(long setting, String groupValue) {
        // Linear scan of all stored record headers; returns null when no record of that setting
        // has the group value.
        for (DynamicObject record : Store.headers("im_bgrecord")) {
            if (record.getLong("bgsetting.id") == setting && groupValue.equals(record.getString("groupvalue"))) {
                return record;
            }
        }
        return null;
    }

    /** Rows as "type:bizentryid", with "x" for a flagged row. */
    static String rows(DynamicObject record) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            // A row flagged isdel gets a trailing x, e.g. 0:31011x.
            rows.add(row.getString("type") + ":" + row.getLong("bizentryid") + (row.getBoolean("isdel") ? "x" : ""));
        }
        return String.join(",", rows);
    }

    static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void createsBySourceBills() throws Exception {
        // 9101: the stored record of 3003 for 77001#502, its source row flagged; its row id equals the
        // business row id of its target row. 9201: same group value under another setting, holding 32051.
        StoreFixture.example("{'im_transoutbill': [" + bill(3102, "C", 77002, 501, 1) + ", " + bill(3103, "C", 77003, 502, 2)
            + ", " + bill(3104, "A", 77001, 502, 9) + "], 'im_transinbill': [" + bill(3202, "C", 77001, 502, 3) + ", "
            + bill(3203, "A", 77001, 502, 4) + ", " + bill(3204, "C", 77001, 501, 4) + ", " + bill(3205, "C", 77002, 501, 1)
            + ", " + bill(3206, "C", 77009, 502, 6) + "], 'im_bgrecord': [{'id': 9101, 'bgsetting': 3003, 'groupvalue': '77001#502', 'entryentity': ["
            + "{'id': 32011, 'type': '0', 'formid': 'im_transoutbill', 'bizbillid': 3101, 'bizentryid': 31011, 'baseqty': 8, 'isdel': true},"
            + "{'id': 9103, 'type': '1', 'formid': 'im_transinbill', 'bizbillid': 3201, 'bizentryid': 32011, 'baseqty': 5, 'isdel': false}]},"
            + "{'id': 9201, 'bgsetting': 3002, 'groupvalue': '77001#502', 'entryentity': ["
            + "{'id': 9202, 'type': '1', 'formid': 'im_transinbill', 'bizbillid': 3205, 'bizentryid': 32051, 'baseqty': 1}]}]}");
        // Settings are saved after the store is loaded, because example() resets the store.
        saveSettings();

        // The third argument false means the ids are source bills of im_transoutbill.
        Set<Long> done = new BizGroupRecordCreater(ids(3101L, 3102L, 3103L, 3104L), "im_transoutbill", false).createRecord();

        assertTrue(done.containsAll(ids(3101L, 3103L, 3202L, 3206L)), done.toString());
        // 3104 and 3203 are in status A, and 3204's 77001#501 pairs with no source bill; none of
        // these is returned.
        assertFalse(done.contains(3104L) || done.contains(3203L) || done.contains(3204L), done.toString());
        // merged: flagged row dropped, stored target kept once, fresh source row and new target added
        DynamicObject merged = StoreFixture.find("im_bgrecord", 9101);
        // Stored target 32011 stays first and appears once, the flagged source row is dropped, and
        // the fresh source 31011 and the new target 32021 follow it.
        assertEquals("1:32011,0:31011,1:32021", rows(merged));
        // The kept target is the stored row 9103, not the dropped row whose id was 32011.
        assertEquals(9103L, merged.getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        assertTrue(merged.getBoolean("iscompleted"));
        // The record of setting 3002 is left as it was.
        assertEquals("1:32051", rows(StoreFixture.find("im_bgrecord", 9201)));
        // 77002#501 only reaches the target stored in 9201: not saved
        assertEquals(3, Store.headers("im_bgrecord").size());
        // 3101 claimed by 3003 (priority 3) is not grouped again by 3001 (priority 4, material only)
        DynamicObject byMaterial = record(3001, "502");
        // 3103 (qty 2) is grouped with 3206 (qty 6); 3101 and 3202, already in 3003's group, are
        // not grouped here.
        assertEquals("0:31031,1:32061", rows(byMaterial));
        DynamicObject target = byMaterial.getDynamicObjectCollection("entryentity").get(1);
        // Target rows take the bill number, bill id, form and owner of their business bill, using
        // owner 602 rather than outowner 601.
        assertEquals("B-3206 3206 im_transinbill 602 6", target.getString("billno") + " " + target.getLong("bizbillid") + " "
            + target.getString("formid.id") + " " + target.getLong("owner.id") + " " + target.getBigDecimal("baseqty").intValue());
        // The target's 6 against the source's 2 completes the record.
        assertTrue(byMaterial.getBoolean("iscompleted"));
    }

    @Test
    public void createsByTargetBills() throws Exception {
        StoreFixture.example("{'im_transoutbill': [" + bill(3102, "A", 77001, 502, 2) + "]}");

        // true means 3201 is a target bill of im_transinbill, and the creater looks up its source.
        Set<Long> done = new BizGroupRecordCreater(Collections.singleton(3201L), "im_transinbill", true).createRecord();

        // 3102 also points at 77001 and material 502 but is in status A, so only 3101 joins 3201.
        assertEquals(ids(3101L, 3201L), done);
        DynamicObject created = record(3001, "77001#502");
        assertEquals("0:31011,1:32011", rows(created));
        // The source row takes outowner 601 rather than owner 602.
        assertEquals(601L, created.getDynamicObjectCollection("entryentity").get(0).getLong("owner.id"));
        assertFalse(created.getBoolean("iscompleted"));
    }

    @Test
    public void addsFlaggedTargetRowAgain() throws Exception {
        // 9301: the stored record of 3001 for 77001#502, its target row 32011 flagged deleted
        StoreFixture.example("{'im_bgrecord': [{'id': 9301, 'bgsetting': 3001, 'groupvalue': '77001#502', 'entryentity': ["
            + "{'id': 9302, 'type': '0', 'formid': 'im_transoutbill', 'bizbillid': 3101, 'bizentryid': 31011, 'baseqty': 8},"
            + "{'id': 9303, 'type': '1', 'formid': 'im_transinbill', 'bizbillid': 3201, 'bizentryid': 32011, 'isdel': true}]}]}");

        // Before this run, 3201's target row is flagged deleted in 9301.
        new BizGroupRecordCreater(Collections.singleton(3201L), "im_transinbill", true).createRecord();

        // No second record is created for 77001#502; the stored one is reused.
        assertEquals(1, Store.headers("im_bgrecord").size());
        // The target appears once and without the x, so the flagged row is not left beside a fresh
        // one.
        assertEquals("0:31011,1:32011", rows(StoreFixture.find("im_bgrecord", 9301)));
    }
}
