/*
 * Drives the im_bizgroupsetting list plugin through HostRunner.list, which plays one event against
 * the selected ids and returns the effects as text lines. The tests cover button visibility on
 * open, the manual-create dialog and its background job, the upgrade confirmation and its job,
 * copy refusal by group type, and the disable guard on one setting. Each test starts from a
 * freshly loaded example store.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.scmc.im.cal.StoreFixture;

public class BizGroupSettingListPluginTest {

    private static final String ENTITY = "im_bizgroupsetting";
    private static final Object[] NONE = new Object[0];
    /**
     * The setting whose disable is cancelled; the tip names it by its code, CZ-YS-101.
     */
    private static final long BUILT_IN = 2276807781145259008L;

    @BeforeEach
    public void store() throws Exception {
        StoreFixture.example();
    }

    /**
     * Event arguments follow the event name: a control key, then returned data or a dialog answer.
     */
    private static List<String> list(Object[] selected, String... event) throws Exception {
        return HostRunner.list(ENTITY, selected, event);
    }

    @Test
    public void debugModelShowsOrHidesButtons() throws Exception {
        // With the example store as loaded, the three buttons are shown.
        assertEquals(Collections.singletonList("visible true: manualcreate,bar_updatebiz,tblnew"), list(NONE, "open"));

        // Reloading with cal_debug_model set to "false" hides the buttons.
        StoreFixture.example("{'cal_dbparam': [{'id': 701, 'key': 'cal_debug_model', 'value': 'false'}]}");
        assertEquals(Collections.singletonList("visible false: manualcreate,bar_updatebiz,tblnew"), list(NONE, "open"));
    }

    @Test
    public void manualCreateOpensDialogAndDispatchesOnlyWithData() throws Exception {
        // Clicking opens a modal cal_billgroupstartdate form with showentity=true, whose close
        // comes back under the manualcreate callback.
        assertEquals(Collections.singletonList("form cal_billgroupstartdate Modal params {showentity=true} callback manualcreate"),
            list(NONE, "click", "manualcreate"));

        // Closing with an empty map shows nothing and queues no job.
        assertEquals(Collections.emptyList(), list(NONE, "closed", "manualcreate", "{}"));
        assertEquals(0, JobClient.getDispatched().size());

        // 150 characters, which is longer than the 100 that the job name keeps.
        String note = String.join("", Collections.nCopies(150, "x"));
        assertEquals(Collections.singletonList("message: 手工生成正在后台处理中，结果请前往后台“监控>业务成组关系”记录中查看。"),
            list(NONE, "closed", "manualcreate", "{\"startdate\":\"2026-11-01\",\"note\":\"" + note + "\"}"));
        List<JobInfo> jobs = JobClient.getDispatched();
        assertEquals(1, jobs.size());
        // The name ends after the note's first 100 characters, while the params keep the whole
        // note and the start date.
        assertEquals("存货核算单据成组关系-手工生成成组关系,单据业务日期:{startdate=2026-11-01, note=" + note.substring(0, 100),
            jobs.get(0).getName());
        assertEquals("2026-11-01", jobs.get(0).getParams().get("startdate"));
        assertEquals(note, jobs.get(0).getParams().get("note"));
        assertEquals("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask", jobs.get(0).getTaskClassname());
    }

    @Test
    public void upgradeAsksAndDispatchesOnlyOnYes() throws Exception {
        assertEquals(Collections.singletonList("confirm [bar_updatebiz]: 目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，"
            + "如果已经和研发人员确认升级请点击“确定”，否则退出升级。"), list(NONE, "click", "bar_updatebiz"));

        // Answering No to the confirmation tied to bar_updatebiz dispatches nothing.
        assertEquals(Collections.emptyList(), list(NONE, "confirm", "bar_updatebiz", "No"));
        assertEquals(0, JobClient.getDispatched().size());

        // Only Yes shows the success tip and dispatches the upgrade task.
        assertEquals(Collections.singletonList("success: 请进入“系统管理>运行日志”查询“升级业务成组关系”，查看升级任务运行状态。"),
            list(NONE, "confirm", "bar_updatebiz", "Yes"));
        List<JobInfo> jobs = JobClient.getDispatched();
        assertEquals(1, jobs.size());
        assertEquals("升级业务成组关系", jobs.get(0).getName());
        assertEquals("kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordUpdateTask", jobs.get(0).getTaskClassname());
    }

    @Test
    public void copyIsRefusedUnlessGroupTypeA() throws Exception {
        // 3002 has a group type other than A, so copy throws before anything is shown.
        KDBizException refused = assertThrows(KDBizException.class, () -> list(new Object[] {3002L}, "click", "tblcopy"));
        assertEquals("成组类型为“一单双方向”或者“冲销”不允许复制。", refused.getMessage());

        // This setting's group type is A, so copy goes ahead with no output.
        assertEquals(Collections.emptyList(), list(new Object[] {1701657031800350720L}, "click", "tblcopy"));
    }

    @Test
    public void disableIsCancelledForBuiltInOnly() throws Exception {
        // Disabling this setting shows a tip and cancels the operation, leaving enable at "1".
        assertEquals(Arrays.asList("tip: 编码为“CZ-YS-101”的业务成组关系配置不允许禁用。", "operation disable cancelled"),
            list(new Object[] {BUILT_IN}, "operate", "disable"));
        assertEquals("1", StoreFixture.find(ENTITY, BUILT_IN).getString("enable"));

        // Setting 3002 disables normally, and enable becomes "0".
        assertEquals(Collections.singletonList("operation disable done"), list(new Object[] {3002L}, "operate", "disable"));
        assertEquals("0", StoreFixture.find(ENTITY, 3002).getString("enable"));
    }
}
