/*
 * Customizes the social-insurance file list. It replaces the standard new and change-status
 * operations with its own forms, sets batch sizes for audit and delete, and narrows the filter
 * when the list is opened as an F7 picker. Employee-group filters are limited to groups the hcsi
 * app allows. New files open in a modal whose close callback, keyed addnew, reopens the saved file
 * through doShowFile, the same path a number link click takes. After audit, a marker in the
 * operation message becomes a success notice, and picking rows for the base generator or base
 * import is capped at 5000.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 人员社保档案列表插件
 *
 */
public class SinsurFileList extends AbstractListPlugin implements SinsurFileConstants {

    /**
     * Listed in beforeDoOperation only to fall through to the default no-op case.
     */
    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";
    private static final Log LOGGER = LogFactory.getLog(SinsurFileList.class);
    private static final String BTNOK = "btnok";// 人员导入-选择人员
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        // Registering btnok is what routes its clicks through beforeClick, where the 5000-row
        // limit is checked.
        this.addClickListeners(new String[] {BTNOK});
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These three controls are hidden each time list columns are built, before any data is
        // bound.
        getView().setVisible(Boolean.FALSE,
            "deletehisbtn",
            "confirmchange",
            "listoperatecol");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();

        switch (operKey) {
            case "new": {
                // 打开新增档案页面
                args.setCancel(true);
                this.openAddNewFile();
                break;
            }
            case "audit":
            case "donothing_delete": {
                // 设置批量操作的分批大小
                setBatchSize(formOperate);
                break;
            }
            case "do_changesinsurstatus": {
                // Cancelled the same way: the change-status form is opened instead of running the
                // operation.
                args.setCancel(true);
                this.openFileChangeStatusPage();
                break;
            }
            case OP_DONOTHING_SALARYFILEHIS:
            default:
                break;
        }
    }

    private void openFileChangeStatusPage() {
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        String sinsurStatus = null;
        boolean mixedStatus = false;
        Date bsed = null;
        DynamicObject checkedFile = null;
        // ids first holds every selected primary key for the query, then is cleared and reused for
        // the audited files only.
        List<Long> ids = new ArrayList<>(10);

        for (ListSelectedRow row : selectedRows) {
            // Keys are converted to Long through their string form, so a key whose text is not a
            // long number throws NumberFormatException.
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        DynamicObject[] fileDys = SinsurFileServiceHelper.queryFile(ids);
        ids.clear();

        // sinsurstatus is compared across every queried file, audited or not. Example: F1 (status
        // C, sinsurstatus X), F2 (another status, X) and F3 (status C, Y) give ids [F1, F3] and a
        // null status, because Y differs and mixedStatus then keeps it null. With only F1 and F2,
        // the status stays X and ids is [F1].
        for (DynamicObject fileDy : fileDys) {
            if ("C".equals(fileDy.getString("status"))) {
                // 已审核状态数据可变更参保状态
                ids.add(fileDy.getLong("id"));
                // checkedFile ends as the last audited file in query order; it is read only when
                // exactly one file is audited.
                checkedFile = fileDy;
            }
            if (sinsurStatus == null && !mixedStatus) {
                sinsurStatus = fileDy.getString("sinsurstatus");
            }
            if (sinsurStatus != null && !sinsurStatus.equals(fileDy.getString("sinsurstatus"))) {
                // 参保状态不一致时不带出参保状态
                sinsurStatus = null;
                mixedStatus = true;
            }
        }
        if (ids.size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("只有已审核的数据才能批量进行参保状态变更。", "SinsurFileList_0", "sit-hcsi-formplugin", new Object[0]));
            return;
        }
        // The begin date is sent only for a single audited file; with two or more, it stays null.
        if (ids.size() == 1) {
            bsed = checkedFile.getDate("bsed");
        }
        openFileChangeStatusPageCore(sinsurStatus, bsed, ids);
    }

    private void openFileChangeStatusPageCore(String sinsurStatus, Date bsed, List<Long> ids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_filechangestatus");
        showParameter.setHasRight(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("sinsurstatus", sinsurStatus);
        // The date is sent as a yyyy-MM-dd string and the id list as a JSON array string, so the
        // opened form receives only strings or null.
        showParameter.setCustomParam("bsed",
            bsed != null ? SITDateTimeUtils.format(bsed, "yyyy-MM-dd") : null);
        showParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        this.getView().showForm(showParameter);
    }

    /**
     * 设置批量操作的分批大小
     *
     * @param formOperate
     */
    private void setBatchSize(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        // Called from beforeDoOperation, so the option is set before audit or delete actually
        // runs.
        option.setVariableValue("batchop_batchsize", "1000");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<Long> empgroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        LOGGER.info("------------SinsurFileList.setFilter-----------------setFilterEvent.getQFilters：{}",
            setFilterEvent.getQFilters());
        LOGGER.info("------------SinsurFileList.setFilter-----------------empgroupIds：{}", empgroupIds);

        // 移除默认的HR过滤条件
        BaseDataHisHelper.removeDefaultHRQFilter(this.getView(), setFilterEvent.getQFilters());

        ListShowParameter showParameter = (ListShowParameter)getView().getFormShowParameter();
        String type = (String)showParameter.getCustomParam("f7type");

        // Only a non-empty f7type custom parameter changes the filters; a plain list keeps its
        // filters, apart from the removed HR default.
        if (SITStringUtils.isNotEmpty(type)) {
            // Removes status filters with any compare operator other than in, and every datastatus
            // filter, so the conditions added below replace them rather than combining with them.
            setFilterEvent.getQFilters().removeIf((filter) -> {
                return filter != null && ("status".equals(filter.getProperty()) && !SITStringUtils.equals(filter.getCP(), "in")
                        || "datastatus".equals(filter.getProperty()));
            });
            // f7type 1 excludes statuses B and E; any other non-empty value keeps only status C,
            // which the change-status code treats as audited.
            if (SITStringUtils.equals("1", type)) {
                setFilterEvent.getQFilters().add(new QFilter("status", "not in", Arrays.asList("B", "E")));
            } else {
                setFilterEvent.getQFilters().add(new QFilter("status", "=", "C"));
            }
            setFilterEvent.getQFilters().add(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2", "-3")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = args.getOperateKey();
        switch (operKey) {
            case "donothing_delete": {
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                }
                ((IEntityOperate)formOperate).setCancelRefresh(false);
                break;
            }
            case "audit":
                OperationResult operationResult = args.getOperationResult();
                // 审核前校验警告结果
                String message = operationResult.getMessage();
                // The marker is searched for in the whole message; if present, it is stripped and
                // the rest is shown as a success notice, e.g. a message sinsurfilecertwarnABC
                // shows ABC.
                if (SITStringUtils.isNotEmpty(message) && message.contains("sinsurfilecertwarn")) {

                    ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
                    // 不显示审核结束后的默认提示message
                    if (validateResult.isSuccess()) {
                        operationResult.setShowMessage(false);
                    }
                    String result = message.replace("sinsurfilecertwarn", "");
                    this.getView().showSuccessNotification(result);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    /**
     * 打开社保档案单据，新增状态
     */
    private void openAddNewFile() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcsi_sinsurfile");
        StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("550px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        // The addnew action id ties this form's close to the addnew case in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        switch (colKey) {
            case "number":
                LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                // 非F7联查过来的链接点击时跳转到查看页面
                if (!listShowParameter.isLookUp()) {
                    LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...2");
                    this.openSinsurFileFormView(args);
                }
                break;
        }
    }

    /**
     * 打开社保档案查看页面
     *
     * @param hyperLinkClickArgs
     */
    private void openSinsurFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // Cancelling first keeps the default link action from running alongside the file view
        // opened below.
        hyperLinkClickArgs.setCancel(true);

        BillList list = (BillList)hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        // 取出当前选中行数据的主键id
        Long pkId = (Long)list.getFocusRowPkId();
        this.doShowFile(pkId);
    }

    private void doShowFile(Long fileId) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", fileId);
        // The record is loaded by an id filter and passed to openFileBase with the same false flag
        // the base-data field's detail view uses.
        DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
        SinsurFileServiceHelper.openFileBase(fileDyObj, getView(), false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case "addnew": {
                Long pkId = (Long)closedCallBackEvent.getReturnData();
                // A null or 0 return value is treated as no file, so nothing opens; any other id
                // is shown through doShowFile.
                if (null == pkId || pkId == 0) {
                    break;
                }
                this.doShowFile(pkId);
                break;
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.name":
            // The name and id filter fields both get the same restriction: the F7 lists only
            // employee groups whose ids the hcsi app permits.
            case "empgroup.id": {
                // 只显示有权限的人员组织
                List<QFilter> empGroupFilters = args.getQfilters();
                List<Long> empgroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgroupIds);
                // 添加过滤条件
                empGroupFilters.add(empGroupFilter);
                break;
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // Only the name column is restricted here, unlike the container F7, which also handles
            // empgroup.id.
            case "empgroup.name": {
                // 只显示有权限的人员组织
                List<QFilter> empGroupFilters = args.getQFilters();
                List<Long> empgroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgroupIds);
                // 添加过滤条件
                empGroupFilters.add(empGroupFilter);
                break;
            }
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Button bt = (Button)evt.getSource();
        final String key = bt.getKey();
        final String parentFormId = getView().getFormShowParameter().getParentFormId();
        // The limit applies only to btnok, and only when this list was opened from hcsi_genbasepre
        // or hcsi_surbaseimport; other parents or buttons pass unchecked.
        if ((BTNOK.equals(key)) && (SITStringUtils.isNotEmpty(parentFormId))
            && ("hcsi_genbasepre".equals(parentFormId) || "hcsi_surbaseimport".equals(parentFormId))) {
            final BillList bill = getView().getControl(BILLLISTAP);
            final ListSelectedRowCollection selectedRows = bill.getSelectedRows();
            // Exactly 5000 rows pass; 5001 cancels the click and shows the tip.
            if (selectedRows != null && selectedRows.size() > 5000) {
                evt.setCancel(true);
                getView().showTipNotification(
                    ResManager.loadKDString("最多选择5000条数据。", "SinsurFileList_1", "sit-hcsi-formplugin", new Object[0]));
            }

        }
    }

}
