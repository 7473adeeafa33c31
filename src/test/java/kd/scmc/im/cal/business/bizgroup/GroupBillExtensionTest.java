/*
 * Checks grouping by the RETURN_APPLY and ACTUAL_PRICE settings. The first pairs a sales-out bill
 * with its sales return, starting from either bill. The second pairs sales-out rows with
 * purchase-in rows through settlement data. Each run starts from a freshly loaded example store,
 * and records are found by setting and group value.
 */
package kd.scmc.im.cal.business.bizgroup;

import static kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreaterTest.ids;
import static kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreaterTest.record;
import static kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreaterTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scmc.im.cal.StoreFixture;

public class GroupBillExtensionTest {

    private static final long RETURN_APPLY = 1701657031800350720L;
    private static final long ACTUAL_PRICE = 2276807781145259008L;

    /** A second return 1006 made from the same apply row, not yet audited. */
    private static final String DRAFT_RETURN = "{'im_saloutbill': [{'id': 1006, 'billno': 'XSTH-1006', 'billstatus': 'A',"
        + " 'billentry': [{'id': 10061, 'material': 502, 'baseqty': -1, 'srcbillentity': 'sm_returnapply', 'srcbillid': 4001,"
        + " 'srcbillentryid': 40011}]}]}";

    @Test
    public void returnApplyGroupsSalesOutWithItsReturnFromEitherSide() throws Exception {
        StoreFixture.example(DRAFT_RETURN);
        // Started from source 1002 (false), the creater finds return 1004.
        assertEquals(ids(1002L, 1004L), new BizGroupRecordCreater(ids(1002L), "im_saloutbill", false).createRecord());
        assertReturnRecord();

        // The store is reloaded so the second run starts without the first run's record.
        StoreFixture.example(DRAFT_RETURN);
        // Started from return 1004 as a target (true), the run produces the same single record.
        assertEquals(ids(1002L, 1004L), new BizGroupRecordCreater(ids(1004L), "im_saloutbill", true).createRecord());
        assertReturnRecord();
    }

    private static void assertReturnRecord() {
        assertEquals(1, Store.headers("im_bgrecord").size());
        // The group value is 10021#, the source row id followed by #.
        DynamicObject record = record(RETURN_APPLY, "10021#");
        assertEquals("0:10021,1:10041", rows(record));
        // Both sides use im_saloutbill; the return row keeps its negative quantity -2 and the
        // record stays incomplete.
        DynamicObject ret = record.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("im_saloutbill 1004 XSTH-1004 -2", ret.getString("formid.id") + " " + ret.getLong("bizbillid") + " "
            + ret.getString("billno") + " " + ret.getBigDecimal("baseqty").intValue());
        assertFalse(record.getBoolean("iscompleted"));
    }

    @Test
    public void actualPriceGroupsThroughSettlementDetailAndSettleLog() throws Exception {
        // 10011 is also split to purchase in row 20031 by a second settlement detail
        StoreFixture.example("{'im_purinbill': [{'id': 2003, 'billno': 'CGRK-2003', 'billstatus': 'C', 'billentry': [{'id': 20031, 'baseqty': 3}]}],"
            + " 'ism_settlepricedetail': [{'id': 5005, 'srcid': 9001, 'srcentryid': 90011, 'settlepricesrc': 'acp',"
            + " 'supplierentryid': 10011, 'supplybillid': 1001, 'supplytype': 'im_saloutbill', 'demandentryid': 20031,"
            + " 'demandbillid': 2003, 'demandtype': 'im_purinbill', 'groupnumber': 'G1', 'groupseq': 2, 'pricetype': '0'}]}");

        // Started from sources 1001 and 1003, the result holds both sources and every purchase-in
        // bill reached.
        assertEquals(ids(1001L, 1003L, 2001L, 2002L, 2003L),
            new BizGroupRecordCreater(ids(1001L, 1003L), "im_saloutbill", false).createRecord());

        assertEquals(2, Store.headers("im_bgrecord").size());
        // Here the group value is the source row id alone, with no #.
        DynamicObject direct = record(ACTUAL_PRICE, "10011");
        assertEquals("0:10011,1:20011,1:20031", rows(direct));
        // mulaccounttype is a comma list with a leading and a trailing comma: ,A,C, here against
        // ,A, for 10031's record.
        assertEquals(",A,C,", direct.getString("mulaccounttype"));
        DynamicObject row = direct.getDynamicObjectCollection("entryentity").get(1);
        // The purchase-in row takes CGRK-2001 and owner 602 from its bill.
        assertEquals("im_purinbill CGRK-2001 602", row.getString("formid.id") + " " + row.getString("billno") + " "
            + row.getLong("owner.id"));
        assertTrue(direct.getBoolean("iscompleted"));
        DynamicObject byLog = record(ACTUAL_PRICE, "10031");
        // 10031 is grouped with 20021 through the settle log rather than through a settlement
        // detail.
        assertEquals("0:10031,1:20021", rows(byLog));
        assertEquals(",A,", byLog.getString("mulaccounttype"));
    }
}
