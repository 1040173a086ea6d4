/*
 * List of base-calculation records where the success and fail count hyperlinks open drill-down
 * views instead of the default link action. A success click queries the focused record's detail
 * rows with calstatus "1", collects their social-insurance file ids and opens the base list
 * filtered to those files. A fail click opens hcsi_baserecodeview for the focused record,
 * read-only, in a new main tab.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 基数计算记录列表页
 */
public class BaseCalRecordList extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling first stops the default hyperlink handling for every column. Columns other
		// than success and fail then do nothing.
		args.setCancel(true);
		String fieldName = args.getFieldName();
		Object focusRowPkId = getFocusRowPkId();
		if (SITStringUtils.equals(fieldName, "success")) {
			// 查询计算成功的社保档案，打开社保基数列表
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_basecaldetail");
			QFilter filter = new QFilter("record", "=", focusRowPkId);
			filter.and("calstatus", "=", "1");
			DynamicObjectCollection details = helper.queryOriginalCollection("sinsurfile.id",
					filter.toArray());
			// A file id is collected once per matching detail row, duplicates included.
			List<Long> fileIds = details.stream().map(o -> o.getLong("sinsurfile.id"))
					.collect(Collectors.toList());

			ListShowParameter sinSurBaseListForm = SinSurFileStdServiceHelper.getSinSurBaseListForm();
			sinSurBaseListForm.getListFilterParameter().setFilter(new QFilter("sinsurfile", "in", fileIds));
			getView().showForm(sinSurBaseListForm);
		} else if (SITStringUtils.equals(fieldName, "fail")) {
			// 打开详情页
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId("hcsi_baserecodeview");
			baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			baseShowParameter.setStatus(OperationStatus.VIEW);
			// The record's own primary key is passed, so the view form loads that record.
			baseShowParameter.setPkId(focusRowPkId);
			getView().showForm(baseShowParameter);
		}

	}

}
