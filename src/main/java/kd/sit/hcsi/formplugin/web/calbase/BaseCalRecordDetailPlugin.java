/*
 * After the record form binds, it embeds a search-less list of hcsi_basecaldetail rows into the
 * detailflex container. The list is filtered to details whose record field equals the current
 * record's primary key.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BaseCalRecordDetailPlugin extends AbstractListPlugin {

	private static final String KEY_DETAILFLEX = "detailflex";

	@Override
	public void afterBindData(EventObject e) {

		// 打开list
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("hcsi_basecaldetail");
		showParameter.setFormId("sitbp_nosearch_list");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(KEY_DETAILFLEX);
		// This filter ties the embedded list to the record being viewed.
		showParameter.getListFilterParameter().setFilter(new QFilter("record", "=", getModel().getDataEntity().getPkValue()));
		this.getView().showForm(showParameter);

	}
}
