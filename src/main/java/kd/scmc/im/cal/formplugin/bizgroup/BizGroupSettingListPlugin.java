/*
 * Drives the business-group configuration list: shows three toolbar items only when
 * CalDebugModelHelper.isDebugModel is true, guards copy and disable, and turns two toolbar actions
 * into background realtime jobs. Manual creation opens a modal form whose returned map becomes the
 * job parameters in closedCallBack; the upgrade action first asks for confirmation and dispatches
 * its job in confirmCallBack. Jobs are not awaited; the user is only told where to read results.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.cal.common.helper.CalDebugModelHelper;

public class BizGroupSettingListPlugin extends AbstractListPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks reach beforeItemClick only because of this registration.
        this.addItemClickListeners("_toolbar_");
        super.registerListener(e);
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (CalDebugModelHelper.isDebugModel()){
            getView().setVisible(true,"manualcreate","bar_updatebiz","tblnew");
        }else {
            getView().setVisible(false,"manualcreate","bar_updatebiz","tblnew");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("manualcreate".equals(key)) {
            clickManualCreate();
        } else if ("bar_updatebiz".equals(key)) {
            // This callback id must match the key checked in confirmCallBack, or the upgrade job
            // never starts.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_updatebiz", this);
            getView().showConfirm(ResManager.loadKDString("目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，如果已经和研发人员确认升级请点击“确定”，否则退出升级。", "BizGroupSettingListPlugin_0", "scmc-im-cal", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }else if ("tblcopy".equals(key)){
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selected row nothing is checked and copy is not blocked here.
            if (selectedRows.isEmpty()) return;
            Object[]ids = selectedRows.getPrimaryKeyValues();
            DynamicObject info = QueryServiceHelper.queryOne("im_bizgroupsetting","grouptype",new QFilter("id", "in",ids).toArray());
            String MULBILL_TYPE = "A";
            // Copy passes only when grouptype is exactly "A"; any other value throws, which stops
            // the click handling with the localized message.
            if (!MULBILL_TYPE.equals(info.getString("grouptype"))){
                throw new KDBizException(ResManager.loadKDString("成组类型为“一单双方向”或者“冲销”不允许复制。", "BizGroupSettingListPlugin_5", "scmc-im-cal", new Object[0]));
            }
        }
    }
    private void clickManualCreate() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_billgroupstartdate");
        showParameter.getCustomParams().put("showentity", "true");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "manualcreate" ties the form's closing back to the matching branch in
        // closedCallBack.
        CloseCallBack callBack = new CloseCallBack(this, "manualcreate");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("manualcreate".equals(sourceFldKey)){
            Map<String,Object> returnMap = (Map<String, Object>) returnData;
            // A null or empty map means the form was cancelled, so no job starts.
            if (returnMap != null && !returnMap.isEmpty()) {//如果参数为空则为取消
                JobInfo job = new JobInfo();
                // The map text is cut to at most 128 characters for the job name; a 200-character
                // map string keeps its first 128, a 40-character one stays whole.
                String content = String.format( ResManager.loadKDString("存货核算单据成组关系-手工生成成组关系,单据业务日期:%1$s", "BizGroupSettingListPlugin_1", "scmc-im-cal", new Object[0]),returnMap.toString().substring(0,Math.min(128,returnMap.toString().length())));
                job.setName(content);
                job.setTaskDefineId("2TEENXPOQMPO");
                job.setJobType(JobType.REALTIME);
                // The returned map is passed on as the job's parameters.
                job.setParams(returnMap);
                job.setAppId("cal");
                job.setTaskClassname("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask");
                JobClient.dispatch(job);
                this.getView().showMessage(ResManager.loadKDString("手工生成正在后台处理中，结果请前往后台“监控>业务成组关系”记录中查看。", "BizGroupSettingListPlugin_2", "scmc-im-cal", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String value =  e.getResultValue();
        // Only a Yes result starts the upgrade; any other answer does nothing.
        if (MessageBoxResult.Yes.name().equals(value)) {
            String key = e.getCallBackId();
            if ("bar_updatebiz".equals(key)) {
                JobInfo job = new JobInfo();
                job.setName(ResManager.loadKDString("升级业务成组关系", "BizGroupSettingListPlugin_4", "scmc-im-cal", new Object[0]));
                job.setJobType(JobType.REALTIME);
                job.setAppId("cal");
                job.setTaskClassname("kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordUpdateTask");
                JobClient.dispatch(job);
                getView().showSuccessNotification(ResManager.loadKDString("请进入“系统管理>运行日志”查询“升级业务成组关系”，查看升级任务运行状态。", "BizGroupSettingListPlugin_3", "scmc-im-cal", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Disable is cancelled for the whole selection, with a tip shown, if any selected id
        // equals one fixed id; other operations pass through untouched.
        if ("disable".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object[] ids = selectedRows.getPrimaryKeyValues();
            for (Object id : ids) {//冲销成组关系禁用时
                // The literal is boxed to Long, so equals matches only when the primary key value
                // is itself a Long with this value.
                if (id.equals(2276807781145259008L)) {
                    getView().showTipNotification(ResManager.loadKDString("编码为“CZ-YS-101”的业务成组关系配置不允许禁用。", "BizGroupSettingSaveOp_11", "scmc-im-cal", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
        }
    }
}
