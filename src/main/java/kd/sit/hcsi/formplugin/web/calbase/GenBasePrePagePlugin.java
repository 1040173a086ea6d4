/*
 * Drives a form where the user picks which social-insurance files to recalculate, either by payer
 * unit or by individual file, along with a calculation type, a standard and insurance types, and
 * then starts a base calculation. Field visibility and required flags follow the range and
 * calculation-type choices, and each lookup is narrowed by permission, status or the chosen
 * standard. The calculation operation groups file ids by payer and keeps only payers that have a
 * rule valid on the base effective date. It then creates a calculation record, publishes the files
 * in batches of 2000, and opens a modal progress form on the parent view. A page-cache flag lets
 * the form close without the unsaved-changes prompt.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.mq.BatchSocialBaseCalPublisher;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 基数生成前置界面
 *
 */
public class GenBasePrePagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /*
     * 适用范围：按参保单位
     */
    public static final String RANGE_COMPANY = "bycompany";
    /*
     * 参保单位字段标识
     */
    public static final String KEY_WELFAREPAYERS = "welfarepayers";
    /*
     * 参保信息字段标识
     */
    public static final String KEY_SINSURFILES = "sinsurfiles";
    /*
     * 基数生成方式:新标准
     */
    public static final String NEW_OR_CHANGGE_STD = "0";
    /*
     * 参保标准字段标识
     */
    public static final String KEY_SINSURSTD = "sinsurstd";
    /*
     * 计算操作标识
     */
    public static final String DONOTHING_CAL = "donothing_cal";
    /*
     * 继续关闭回调标识
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "continue_close";

    /*
     * 基数生成方式字段标识
     */
    public static final String KEY_CALTYPE = "caltype";
    /*
     * 适用范围字段标识
     */
    public static final String KEY_RANGETYPE = "rangetype";
    /*
     * 险种字段标识
     */
    public static final String KEY_SINSURTYPES = "sinsurtypes";

    /**
     * Registers this plugin as the pre-select handler on the four lookup fields, so beforeF7Select
     * runs for every lookup opened on them. The controls are used without a null check, so each of
     * these keys must exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit edit = this.getView().getControl(KEY_WELFAREPAYERS);
        edit.addBeforeF7SelectListener(this);
        MulBasedataEdit fileMulBasedataEdit = this.getView().getControl(KEY_SINSURFILES);
        fileMulBasedataEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit sinsurtypeEdit = this.getView().getControl(KEY_SINSURTYPES);
        sinsurtypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit sinsurstdEdit = this.getView().getControl(KEY_SINSURSTD);
        sinsurstdEdit.addBeforeF7SelectListener(this);

    }

    /**
     * Applies the visibility and required flags from the initial rangetype and caltype values
     * before the first binding. propertyChanged reapplies them whenever either field changes.
     */
    @Override
    public void beforeBindData(EventObject e) {
        setRangetypeVisible();
        setSinsurStdVisible();
    }

    /**
     * The standard field is shown and required only for the new-standard calculation type. For any
     * other caltype it is hidden and optional.
     */
    private void setSinsurStdVisible() {
        boolean isChangeStd = isChangeStd();
        BasedataEdit sinsurstdControl = this.getControl(KEY_SINSURSTD);
        sinsurstdControl.setMustInput(isChangeStd);
        this.getView().setVisible(isChangeStd, new String[]{KEY_SINSURSTD});
    }

    /**
     * True only when caltype equals "0". An empty or null caltype therefore counts as the
     * old-standard mode.
     */
    private boolean isChangeStd() {
        String caltype = this.getModel().getDataEntity().getString(KEY_CALTYPE);
        return SITStringUtils.equals(NEW_OR_CHANGGE_STD, caltype);
    }

    /**
     * Makes the two range fields mutually exclusive. In by-payer mode payers are shown and
     * required while files are hidden; any other rangetype, including an empty one, reverses both.
     */
    private void setRangetypeVisible() {
        boolean isByCompany = isByCompany();
        MulBasedataEdit welfarepayerControl = this.getControl(KEY_WELFAREPAYERS);
        MulBasedataEdit sinsurfileControl = this.getControl(KEY_SINSURFILES);
        welfarepayerControl.setMustInput(isByCompany);
        sinsurfileControl.setMustInput( !isByCompany);
        this.getView().setVisible(isByCompany, new String[]{KEY_WELFAREPAYERS});
        this.getView().setVisible(!isByCompany, new String[]{KEY_SINSURFILES});
    }

    private boolean isByCompany() {
        String rangetype = this.getModel().getDataEntity().getString(KEY_RANGETYPE);
        return SITStringUtils.equals(RANGE_COMPANY, rangetype);
    }

    /*
     * 过滤F7数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name of the lookup being opened selects which filters are added. Filters
        // added to customQFilters reach the lookup query.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        switch (fieldKey){
            // 选择参保单位
            case KEY_WELFAREPAYERS:
                // 按基数计算规则过滤
                customQFilters.add(new QFilter("basecalrule.id", "is not null", ""));
                // Together with the not-null clause above, this excludes payers whose rule
                // reference is empty, whether it is stored as null or as 0.
                customQFilters.add(new QFilter("basecalrule.id", "!=", 0L));

                // 如果不是超级管理员，进行权限控制
                if(!SITPermissionServiceHelper.isSuperUser()){
                    // 是否分配了查看参保单位行级数据权限
                    QFilter dataRuleForBdProp = SITPermissionServiceHelper.getDataRuleForBdProp(
                            RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurfile",
                            "welfarepayer", "4==10P+LJ/DJ");
                    // 获取当前用户有权限的业务单元
                    HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77",
                            "hcsi_sinsurfile", "4==10P+LJ/DJ");
                    // Users without access to every org see only payers in their permitted orgs.
                    // With full-org access no org clause is added.
                    if (!hasPermOrgResult.hasAllOrgPerm()){
                        customQFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
                    }
                    // 排除被行级数据拦截的参保单位
                    if (dataRuleForBdProp != null){
                        customQFilters.add(dataRuleForBdProp);
                    }
                }

                break;
            // 选择参保信息
            case KEY_SINSURFILES:
                // Only current file versions are offered. The status clauses below are joined onto
                // this same instance rather than added as separate filters.
                QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
                // 如果选择参保标准：可选“新增”、“停保”状态
                if (isChangeStd()){
                    // The new-standard mode accepts status A or C and passes f7type "1" to the
                    // lookup form as a custom parameter.
                    qFilter.and("status", "in", Arrays.asList("A", "C"));
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7type", "1");
                }else{
                    // 如果是旧标准：只能选择新增状态的
                    qFilter.and("status", "=", "C");
                }
                customQFilters.add(qFilter);
                // The permission clauses are joined onto the qFilter instance that was already
                // added to the list, so they apply to the same lookup query.
                addFileAuthorFilter(qFilter);

                break;
            // 选择险种
            case KEY_SINSURTYPES:
                // Only in new-standard mode are insurance types restricted, to those listed in the
                // chosen standard's entries. That is why the standard has to be picked first.
                if (isChangeStd()){
                    DynamicObject sinsurstd = this.getModel().getDataEntity().getDynamicObject(KEY_SINSURSTD);
                    if (sinsurstd == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请先维护参保标准再选择险种。", "GenBasePrePagePlugin_2",
                                "sit-hcsi-formplugin",
                                new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return ;
                    }
                    DynamicObjectCollection stdentryentity = sinsurstd.getDynamicObjectCollection("stdentryentity");
                    // 遍历险种分录生成险种过滤器
                    List<Long> insurtypeIds = stdentryentity.stream()
                            .map(o -> o.getLong("insurtype.id")).collect(Collectors.toList());
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in",insurtypeIds));
                }
                // This cast assumes the insurance-type lookup opens a list form. The two display
                // settings apply whatever the calculation type.
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setShowApproved(false);
                showParameter.setShowUsed(false);
                break;
            // 选择参保标准
            case KEY_SINSURSTD:
                // Standards are narrowed only in by-payer mode. In by-file mode this handler adds
                // no filter to the standard lookup.
                if (isByCompany()){
                    // 获取所有参保单位
                    DynamicObjectCollection welfarepayers = this.getModel().getDataEntity().getDynamicObjectCollection(KEY_WELFAREPAYERS);
                    // 获取基数生效日期
                    Date bsed = this.getModel().getDataEntity().getDate("bsed");

                    // 如果没有维护 参保单位 和 基数生效日期 给出提示 禁止录入参保标准
                    if (welfarepayers == null || welfarepayers.isEmpty() || bsed == null){
                        this.getView().showTipNotification(ResManager.loadKDString("请先维护参保单位、基数生效日期再选择参保标准。",
                                "GenBasePrePagePlugin_3", "sit-hcsi-formplugin",
                                new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return ;
                    }

                    filterStd(beforeF7SelectEvent, welfarepayers, bsed);
                }
                break;
            default:
                break;
        }
    }

    // 根据参保单位和基数生效日期过滤参保标准
    private void filterStd(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObjectCollection welfarepayers, Date bsed) {
        // 根据参保单位和基数生效日期筛选有效的参保标准
        Set<Long> stdIds  = new HashSet<>(16);

        HRBaseServiceHelper companyStdRefHelper = new HRBaseServiceHelper("sitbs_coanddimref");

        // Collects standard ids from payer reference rows whose validity window contains the base
        // effective date. For example, a row valid from the 1st to the 30th matches an effective
        // date of the 15th, but not the 31st.
        QFilter filter = new QFilter("welfarepayer", "in", welfarepayers.stream().map(o -> o.getLong("fbasedataid.id"))
                .collect(Collectors.toList()));

        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);

        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("datastatus", "in", Arrays.asList("1", "2", "0"));


        DynamicObject[] refs = companyStdRefHelper.query("welfarepayer.id,mulsinsurstd", filter.toArray());
        // The set removes duplicate standard ids shared by several payers. If no rows match,
        // stdIds is empty and the id filter is built from an empty set.
        if (refs != null){
            for (DynamicObject ref : refs) {
                DynamicObjectCollection mulStdDys = ref.getDynamicObjectCollection("mulsinsurstd");
                mulStdDys.forEach(o -> {
                    stdIds.add(o.getLong("fbasedataid.id"));
                });
            }
        }
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", stdIds));
    }

    // 增加档案权限过滤器
    private void addFileAuthorFilter(QFilter filter){
        // Narrows the given filter in place, first with the file data rules for the genbasebyrule
        // operation and then with the permitted orgs. A null rule list is treated as having no
        // permission.
        List<QFilter> authorFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(
                "2AXKDRPJUQ77", "hcsi_sinsurfile", "donothing_genbasebyrule");
        // 没有数据权限
        if (authorFilters == null){
            // 不返回任何数据
            filter.and(new QFilter("1","=",2));
        }else{
            authorFilters.forEach(filter::and);
        }

        // 按有权限的业务单元过滤
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31",
                "2AXKDRPJUQ77", "hcsi_sinsurfile", "4==10P+LJ/DJ");
        // If the org result is null or grants every org, no org clause is added.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()){
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            filter.and(new QFilter("org","in",hasPermOrgs));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String  key = e.getProperty().getName();
        // caltype and rangetype changes rerun the matching visibility setup. Changes to the three
        // multi-select lookups are recorded with BizChangedHelper under their own key.
        DynamicObject obj = this.getModel().getDataEntity(true);
        switch (key) {
            case KEY_CALTYPE:
                setSinsurStdVisible();
                break;
            case KEY_RANGETYPE:
                setRangetypeVisible();
                break;
            case KEY_SINSURTYPES:
            case KEY_WELFAREPAYERS:
            case KEY_SINSURFILES:
                BizChangedHelper.operateBizChangedSet(obj, Collections.singletonList(key), BizChangedHelper.OperateEnum.ADD);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answer to the prompt raised by beforeClosed. On Yes, the flag is cached
        // before close() so that beforeClosed lets this second close through instead of prompting
        // again.
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes &&
                CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A close is blocked only while the flag is unset and the model reports changes. The
        // confirmation shows the change description and returns through confirmCallBack with this
        // callback id.
        if (SITStringUtils.isEmpty(this.getPageCache().get(CALLBACKID_CONTINUE_CLOSE))
                && this.getModel().getDataChanged()) {
            e.setCancel(true);
            BizChangedHelper.showConfirm(this, this.getModel().getChangeDesc(),
                    CALLBACKID_CONTINUE_CLOSE, null);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case DONOTHING_CAL:
                // 校验数据和功能权限，无权限时中断
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)){
                    return ;
                }
                // 基数生效日期
                Date bsed = this.getModel().getDataEntity().getDate("bsed");
                // 参保档案对应的参保单位
                Map<Long, List<Long>> welfarepayerFileMap = new HashMap<>(16);
                // 按参保单位录入，需校验参保单位是否有可用的基数计算规则
                if (isByCompany()){
                    DynamicObjectCollection welfarepayers = this.getModel().getDataEntity().getDynamicObjectCollection(KEY_WELFAREPAYERS);
                    List<Long> welfarepayerIds = new ArrayList<Long>(welfarepayers.size());
                    for (DynamicObject welfarepayer : welfarepayers) {
                        welfarepayerIds.add(welfarepayer.getLong("fbasedataid_id"));
                    }
                    // Maps each payer that has a rule usable on bsed. Only the keys and the size
                    // are used here. If no payer has a rule, an error is shown and the method
                    // stops; if some payers lack one, a tip is shown. For example, with 3 payers
                    // selected and 2 having rules, a tip is shown and the third payer's files are
                    // never queried.
                    Map<Long, Long> welfarepayerRulevRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(welfarepayerIds, bsed);
                    // 一个都没有
                    if (welfarepayerRulevRel.size() == 0){
                        this.getView().showErrorNotification(ResManager.loadKDString("所选参保单位找不到可用的基数计算规则", "GenBasePrePagePlugin_0",
                                "sit-hcsi-formplugin", new Object[0]));
                        return ;
                    }
                    // 部分参保单位没有基数计算规则
                    if (welfarepayerRulevRel.size() < welfarepayerIds.size()){
                        this.getView().showTipNotification(ResManager.loadKDString("已自动排除找不到基数计算规则的参保单位/人员社保档案", "GenBasePrePagePlugin_1",
                                "sit-hcsi-formplugin", new Object[0]));
                    }
                    // 获取有基数计算规则的参保单位下的参保档案
                    QFilter qFilter = new QFilter("welfarepayer.id", "in", welfarepayerRulevRel.keySet());
                    // 添加历史当前版本过滤和档案权限过滤
                    BaseDataHisHelper.addHisCurrFilter(qFilter);
                    // The history current-version clause and the permission clauses are joined
                    // onto the same filter before the status clause is added.
                    addFileAuthorFilter(qFilter);
                    // 新标准：可以是新增和停保状态的档案
                    if (isChangeStd()){
                        // New-standard mode also accepts status A, the same pair of statuses the
                        // file lookup offers in that mode.
                        qFilter.and("status", "in", Arrays.asList("C", "A"));
                    }else{
                        // 旧标准，查询新增状态的档案
                        qFilter.and("status", "=", "C");
                    }
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
                    // 查询符合条件的档案
                    DynamicObjectCollection files = helper.queryOriginalCollection("id,welfarepayer.id", qFilter.toArray());

                    // 根据参保单位分组档案
                    for (DynamicObject file : files) {
                        // Files with payer id 0 are skipped. The remaining file ids are grouped
                        // into one list per payer.
                        long welfarepayerId = file.getLong("welfarepayer.id");
                        if (welfarepayerId != 0) {
                            List<Long> filegroup = welfarepayerFileMap.computeIfAbsent(welfarepayerId, key -> new ArrayList<>(10));
                            filegroup.add(file.getLong("id"));
                        }
                    }
                }else{
                    // 按参保档案录入
                    DynamicObjectCollection sinsurfiles = this.getModel().getDataEntity().getDynamicObjectCollection(KEY_SINSURFILES);
                    // In by-file mode, the files are loaded only by the selected ids, and the
                    // payers are taken from those files.
                    List<Long> fileIds = new ArrayList<>(sinsurfiles.size());
                    for (DynamicObject sinsurfile : sinsurfiles) {
                        fileIds.add(sinsurfile.getLong("fbasedataid_id"));
                    }
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
                    QFilter qFilter = new QFilter("id", "in", fileIds);
                    // 查询符合条件的档案
                    DynamicObjectCollection files = helper.queryOriginalCollection("id,welfarepayer.id", qFilter.toArray());
                    welfarepayerFileMap = new HashMap<Long, List<Long>>(16);
                    // 根据参保单位分组档案
                    for (DynamicObject file : files) {
                        long welfarepayerId = file.getLong("welfarepayer.id");
                        if (welfarepayerId != 0) {
                            List<Long> filegroup = welfarepayerFileMap.computeIfAbsent(welfarepayerId, key -> new ArrayList<>(10));
                            filegroup.add(file.getLong("id"));
                        }
                    }
                    // The rule lookup runs after grouping, so it covers only payers that own at
                    // least one of the selected files.
                    Map<Long, Long> welfarepayerRulevRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(welfarepayerFileMap.keySet(), bsed);
                    // 一个都没有
                    if (welfarepayerRulevRel.size() == 0){
                        this.getView().showErrorNotification(ResManager.loadKDString("所选参保单位找不到可用的基数计算规则", "GenBasePrePagePlugin_0",
                                "sit-hcsi-formplugin", new Object[0]));
                        return ;
                    }
                    // 部分参保单位没有基数计算规则
                    if (welfarepayerRulevRel.size() < welfarepayerFileMap.size()){
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("已自动排除找不到基数计算规则的参保单位/人员社保档案", "GenBasePrePagePlugin_1",
                                "sit-hcsi-formplugin", new Object[0]));
                    }

                    // 排除没有基数计算规则的参保单位
                    Set<Long> noRuleWelfareIds = new HashSet<>(welfarepayerFileMap.size());
                    // noRuleWelfareIds gathers the payers that have no rule. They are removed
                    // after the loop, because removing from the map while iterating its keySet
                    // would throw ConcurrentModificationException.
                    for (Long welfarepayerId : welfarepayerFileMap.keySet()) {
                        if (!welfarepayerRulevRel.containsKey(welfarepayerId)){
                            noRuleWelfareIds.add(welfarepayerId);
                        }
                    }
                    // For example, if the selected files belong to payers 1 and 2 and only payer 1
                    // has a rule, payer 2's files are removed before the count below.
                    noRuleWelfareIds.forEach(welfarepayerFileMap::remove);
                }

                // 获取基数生成方式
                String caltype = this.getModel().getDataEntity().getString(KEY_CALTYPE);
                // 确定处理的个数
                int size = welfarepayerFileMap.values().stream().mapToInt(List::size).sum();

                // The size is the total number of files left across all payers after the
                // exclusions. If it is zero, no record is created and nothing is published.
                if (size == 0){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前选择范围下无可计算的社保人员档案。", "GenBasePrePagePlugin_4",
                            "sit-hcsi-formplugin", new Object[0]));
                    return ;
                }

                // The record is created before any batch is published. Its id goes into every
                // batch message and, as recordId, into the progress form.
                long baseCalRecordId = BaseCalHelper.createBaseCalRecord(welfarepayerFileMap, bsed, caltype);
                // 准备启动计算任务
                DynamicObjectCollection sinsurtypes = this.getModel().getDataEntity().getDynamicObjectCollection(KEY_SINSURTYPES);
                // The same list of insurance type ids is placed in every message. It is empty when
                // no types are chosen.
                List<Long> sinsurtypeIds = new ArrayList<>(10);
                for (DynamicObject sinsurtype : sinsurtypes) {
                    sinsurtypeIds.add(sinsurtype.getLong("fbasedataid_id"));
                }
                // Read in both calculation modes, including when the standard field is hidden.
                long sinsurstdId = this.getModel().getDataEntity().getLong(KEY_SINSURSTD + ".id");

                for (Map.Entry<Long, List<Long>> entry : welfarepayerFileMap.entrySet()) {
                    Long welfarepayerId = entry.getKey();
                    List<Long> fileIds = entry.getValue();
                    // 分批次
                    List<List<Long>> batchList = Lists.partition(fileIds, 2000);
                    for (List<Long> subList : batchList) {
                        Map<String, Object> params = new HashMap<>(16);
                        params.put("baseCalRecordId", baseCalRecordId);
                        params.put("fileIds", subList);
                        params.put("welfarepayerId", welfarepayerId);
                        params.put("sinsurtypeIds",sinsurtypeIds);
                        params.put("sinsurstdId",sinsurstdId);
                        BatchSocialBaseCalPublisher.publish(params);
                    }
                }
                // 添加计算日志
                BaseCalHelper.addCalLog();

                // 展示进度页面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hcsi_basecalprogress");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("recordId", baseCalRecordId);
                // The flag is set before close() so that beforeClosed does not prompt over the
                // data just submitted.
                this.getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
                // The progress form opens on the parent view because this view closes right after.
                // sendFormAction pushes that pending action to the parent.
                this.getView().getParentView().showForm(showParameter);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            default:break;
        }

    }
}
