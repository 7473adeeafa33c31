/*
 * Saves im_bizgroupsetting objects through HostRunner.save and checks what the save operation
 * derives and refuses. For group type A it fills each bill row's relfield, selfield and text2long
 * from the relation rows, and refuses incomplete settings with a KDBizException. For other types
 * it sets every row's type to 2 and refuses a form given twice. Objects are read from
 * single-quoted JSON by Store.read.
 */
package kd.scmc.im.cal.opplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.host.Store;
import kd.scmc.im.cal.StoreFixture;

public class BizGroupSettingSaveOpTest {

    /**
     * The filter is itself a JSON string, so it sits in single quotes with escaped double quotes
     * inside.
     */
    private static final String FILTER = "'{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}'";
    private static final String OUT = "{'formid': 'im_transoutbill', 'type': '0', 'filterjson_tag': " + FILTER + "}";
    private static final String IN = "{'formid': 'im_transinbill', 'type': '1', 'filterjson_tag': " + FILTER + "}";
    private static final String BILLS = OUT + "," + IN;
    /**
     * Relates the two sides by mainbillentryid on each side.
     */
    private static final String REL = "{'fieldkey0': 'mainbillentryid', 'fieldkey1': 'mainbillentryid'}";
    /**
     * %1$s is the src_ or dest_ prefix, %2$s the owner expression, %3$s the form id and %4$s the
     * islastentry expression; the relation fields are appended after the trailing comma.
     */
    private static final String SELECT = "id as %1$sbizbillid,billentry.id as %1$sbizentryid,billno as %1$sbillno,"
        + "bookdate as %1$sbookdate,biztime as %1$sbizdate,billentry.materialmasterid as %1$smaterial,%2$s as %1$sowner,"
        + "billentry.baseqty as %1$sbaseqty,'%3$s' as %1$sformid,ischargeoffed as %1$sischargeoffed,%4$s as %1$sislastentry,"
        + "billentry.profitcenter as %1$sprofitcenter,";

    @BeforeEach
    public void store() throws Exception {
        StoreFixture.example();
    }

    private static String setting(long id, String grouptype, String bills, String relations) {
        return "{'id': " + id + ", 'grouptype': '" + grouptype + "', 'groupbillentry': [" + bills + "], 'relationentry': ["
            + relations + "]}";
    }

    /**
     * Returns the same array that was passed to the save, so tests read the fields the operation
     * wrote onto it.
     */
    private static DynamicObject[] save(String json) throws Exception {
        DynamicObject[] objects = Store.read("im_bizgroupsetting", JsonParser.parseString(json));
        HostRunner.save("im_bizgroupsetting", objects);
        return objects;
    }

    private static String refused(String json) {
        // Returns the message of the KDBizException that the save must throw.
        return assertThrows(KDBizException.class, () -> save(json)).getMessage();
    }

    private static DynamicObject row(DynamicObject setting, int index) {
        return setting.getDynamicObjectCollection("groupbillentry").get(index);
    }

    @Test
    public void typeADerivesSelectRelationAndText2LongForSourceAndTarget() throws Exception {
        // The source's mainbillentryid is paired with the target's mainbillnumber.
        DynamicObject setting = save(setting(3001, "A", BILLS, "{'fieldkey0': 'mainbillentryid', 'fieldkey1': 'mainbillnumber'},"
            + "{'fieldkey0': 'material', 'fieldkey1': 'material'}"))[0];

        DynamicObject src = row(setting, 0);
        assertEquals("billentry.mainbillentryid,billentry.material", src.getString("relfield"));
        // The source owner is outowner when that is set and non-zero, otherwise owner; the
        // source's islastentry is the constant '0'.
        assertEquals(String.format(SELECT, "src_", " case when billentry.outowner is not null and billentry.outowner <> 0L"
            + " then billentry.outowner else billentry.owner end ", "im_transoutbill", "'0'")
            + "TOCHAR(billentry.mainbillentryid) as billentry.mainbillentryid,billentry.material", src.getString("selfield"));
        // Only the source's mainbillentryid, paired with a different field, is wrapped in TOCHAR
        // and named in text2long; the material pair matches and is left alone.
        assertEquals("billentry.mainbillentryid", src.getString("text2long"));

        DynamicObject dest = row(setting, 1);
        assertEquals("billentry.mainbillnumber,billentry.material", dest.getString("relfield"));
        // The target uses owner directly and billentry.isovertrans for islastentry.
        assertEquals(String.format(SELECT, "dest_", "billentry.owner", "im_transinbill", "billentry.isovertrans")
            + "billentry.mainbillnumber,billentry.material", dest.getString("selfield"));
        // text2long is empty, not null, on a side with no converted field.
        assertEquals("", dest.getString("text2long"));
    }

    @Test
    public void typeARefusesIncompleteSettings() {
        // Each case breaks one rule and keeps the rest valid, so each message belongs to that
        // rule.
        assertEquals("成组单据不允许为空。", refused(setting(3001, "A", "", REL)));
        // This id is refused even when the setting is otherwise valid.
        assertEquals("编码为“CZ-YS-101”的业务成组关系配置不允许修改。", refused(setting(2276807781145259008L, "A", BILLS, REL)));
        assertEquals("源单不允许有多行，请检查。", refused(setting(3001, "A", OUT + "," + BILLS, REL)));
        assertEquals("必须有源单和目标单。", refused(setting(3001, "A", OUT, REL)));
        // A target row with no filter and one with an empty filterRow list get the same message.
        assertEquals("过滤条件不能为空，请检查。", refused(setting(3001, "A", OUT + ",{'formid': 'im_transinbill', 'type': '1'}", REL)));
        assertEquals("过滤条件不能为空，请检查。", refused(setting(3001, "A", OUT + ",{'formid': 'im_transinbill', 'type': '1',"
            + " 'filterjson_tag': '{\"filterRow\":[]}'}", REL)));
        assertEquals("请维护关联关系。", refused(setting(3001, "A", BILLS, "")));
        assertEquals("请配置关联关系字段，或者删掉空白的关联关系行。",
            refused(setting(3001, "A", BILLS, REL + ",{'fieldkey0': 'material', 'fieldkey1': ''}")));
    }

    @Test
    public void typeAChecksEachSettingOfOneOperationOnItsOwn() throws Exception {
        // Both settings in one save get their fields derived.
        DynamicObject[] saved = save("[" + setting(3001, "A", BILLS, REL) + "," + setting(3004, "A", BILLS, REL) + "]");
        assertEquals("billentry.mainbillentryid", row(saved[0], 0).getString("relfield"));
        assertEquals("billentry.mainbillentryid", row(saved[1], 1).getString("relfield"));

        // The valid first setting does not carry the second, which has only a target row, and the
        // save throws.
        assertEquals("必须有源单和目标单。", refused("[" + setting(3001, "A", BILLS, REL) + "," + setting(3005, "A", IN, REL) + "]"));
    }

    @Test
    public void otherGroupTypeTypesEveryRowTwoAndRefusesRepeatedForm() throws Exception {
        // Group type B needs no relation rows.
        DynamicObject setting = save(setting(3006, "B", "{'formid': 'im_transoutbill', 'type': '0'},"
            + "{'formid': 'im_transinbill', 'type': '1'}", ""))[0];
        // Types 0 and 1 are both overwritten with 2.
        assertEquals("2", row(setting, 0).getString("type"));
        assertEquals("2", row(setting, 1).getString("type"));

        // The repeated im_transinbill is refused by its display name, even though the two rows
        // give different types.
        assertEquals("“分步调入单”业务对象重复，请检查。", refused(setting(3007, "B", "{'formid': 'im_transinbill', 'type': '0'},"
            + "{'formid': 'im_transinbill', 'type': '1'}", "")));
    }
}
