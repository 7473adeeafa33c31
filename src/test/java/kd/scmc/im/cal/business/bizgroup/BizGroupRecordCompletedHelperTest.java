package kd.scmc.im.cal.business.bizgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.scmc.im.cal.StoreFixture;

public class BizGroupRecordCompletedHelperTest {

    private static final String TRANSFER_RECORD = "{'im_bgrecord': [{'id': 9001, 'bgsetting': 3002, 'groupvalue': '77001#502',"
        + " 'iscompleted': true, 'entryentity': ["
        + "{'id': 9002, 'type': '0', 'formid': 'im_transoutbill', 'bizbillid': 3101, 'bizentryid': 31011, 'baseqty': 8},"
        + "{'id': 9003, 'type': '1', 'formid': 'im_transinbill', 'bizbillid': 3201, 'bizentryid': 32011, 'baseqty': 8}]}]}";

    @Test
    public void chargedOffTransferInTargetLeavesRecordIncompleteUntilCleared() throws Exception {
        StoreFixture.example(TRANSFER_RECORD);

        BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(Collections.singleton(3201L), null);
        assertTrue(StoreFixture.find("im_bgrecord", 9001).getDynamicObjectCollection("entryentity").get(1).getBoolean("ischargeoffed"));
        assertFalse(StoreFixture.find("im_bgrecord", 9001).getBoolean("iscompleted"));

        BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(null, Collections.singleton(3201L));
        assertTrue(StoreFixture.find("im_bgrecord", 9001).getBoolean("iscompleted"));
    }
}
