/*
 * Drives the import start page for social-insurance files. The chosen import mode picks the import
 * template, the single allowed key field and which mode radio is visible. The starting mode
 * arrives in the show parameter's keyfields custom parameter and is written into importtype. Each
 * later importtype change reruns the same refresh. Starting the import itself is gated by a
 * business permission check in click.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * <p>
 * 人员社保档案导入启动插件
 * </p>
 *
 */
public class SinsurFileImportStartPlugin extends ImportStartPlugin {

    /**
     * 新增模式
     */
    private static final String VAL_OVERRIDE = "new";
    /**
     * 覆盖档案模式
     */
    private static final String VAL_OVERRIDEFILE = "overridefile";
    /**
     * 覆盖人员模式
     */
    private static final String VAL_OVERRIDEPERSON = "overrideperson";
    /**
     * 新增模式按钮
     */
    private static final String KEY_RADIONEW = "radionew";
    /**
     * 覆盖档案模式按钮
     */
    private static final String KEY_RADIOFILE = "radiofile";
    /**
     * 覆盖人员模式按钮
     */
    private static final String KEY_RADIOPERSON = "radioperson";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        // Despite its name, this custom parameter is used as the import mode: it is written to
        // importtype and then passed to refreshKeyfields, which switches on mode values.
        String keyfields = (String) this.getView().getFormShowParameter().getCustomParam("keyfields");
        getModel().setValue("importtype", keyfields);

        refreshKeyfields(keyfields);
    }


    /**
     * Only a change of importtype is handled. The first entry of the change set is read, and its
     * new value is taken as the import mode.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        if (!"importtype".equals(args.getProperty().getName())) {
            return;
        }
        ChangeData changeData = args.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        // 刷新导入标识字段
        refreshKeyfields(newValue);
    }

    /**
     * Each mode fixes a template and exactly one key field. "new" uses hcsi_sinsurfile_imp with
     * number, "overridefile" uses hcsi_sinsurfile with number, and "overrideperson" uses
     * hcsi_sinsurperson with placeofwelfare. Any other value leaves the combo, template and radios
     * unchanged, and so does an empty value.
     */
    private void refreshKeyfields(String value) {
        // A null value must return here, because a switch on a null String throws
        // NullPointerException.
        if (value == null) {
            return;
        }
        ComboEdit combo = this.<ComboEdit> getControl("keyfields");
        List<ComboItem> items = new ArrayList<>();
        LocaleString placeofwelfare = ResManager.getLocaleString("人员+参保地", "SinsurFileImportStartPlugin_0", "sit-hcsi-formplugin");
        LocaleString number = ResManager.getLocaleString("档案编号", "SinsurFileImportStartPlugin_1", "sit-hcsi-formplugin");

        switch (value) {
            case VAL_OVERRIDE: {
                // 导入模板根据页面选择变更
                this.getView().getFormShowParameter().setCustomParam("BillFormId", "hcsi_sinsurfile_imp");
                // The show parameter is re-cached after BillFormId changes, so the cached copy
                // names the template for the chosen mode; each case repeats these two steps.
                this.getView().cacheFormShowParameter();
                // 导入标识只包含档案编号
                items.add(new ComboItem(number, "number"));
                combo.setComboItems(items);
                getModel().setValue("keyfields", "number");
                // 控制按钮visible
                this.getView().setVisible(Boolean.TRUE, KEY_RADIONEW);
                this.getView().setVisible(Boolean.FALSE, KEY_RADIOFILE);
                this.getView().setVisible(Boolean.FALSE, KEY_RADIOPERSON);
                break;
            }
            case VAL_OVERRIDEFILE: {
                // 导入模板根据页面选择变更
                this.getView().getFormShowParameter().setCustomParam("BillFormId", "hcsi_sinsurfile");
                this.getView().cacheFormShowParameter();
                // 导入标识只包含档案编号
                items.add(new ComboItem(number, "number"));
                combo.setComboItems(items);
                getModel().setValue("keyfields", "number");
                // 控制按钮visible
                this.getView().setVisible(Boolean.FALSE, KEY_RADIONEW);
                this.getView().setVisible(Boolean.TRUE, KEY_RADIOFILE);
                this.getView().setVisible(Boolean.FALSE, KEY_RADIOPERSON);
                break;
            }
            case VAL_OVERRIDEPERSON: {
                // 导入模板根据页面选择变更
                this.getView().getFormShowParameter().setCustomParam("BillFormId", "hcsi_sinsurperson");
                this.getView().cacheFormShowParameter();
                // 导入标识只包含人员&参保地
                items.add(new ComboItem(placeofwelfare, "placeofwelfare"));
                combo.setComboItems(items);
                getModel().setValue("keyfields", "placeofwelfare");
                // 控制按钮visible
                this.getView().setVisible(Boolean.FALSE, KEY_RADIONEW);
                this.getView().setVisible(Boolean.FALSE, KEY_RADIOFILE);
                this.getView().setVisible(Boolean.TRUE, KEY_RADIOPERSON);
                break;
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        // 校验业务权限
        boolean hasperm = SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurfile", "4730fc9f000003ae");
        // Without the import permission, only an error is shown and super.click is not called, so
        // the framework's import start handling does not run for this click. This hasPerm overload
        // takes no user id, unlike the call in the attachment list plugin.
        if (!hasperm) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“人员社保档案”的“导入”权限，请联系管理员。", "SinsurFileImportStartPlugin_2", "sit-hcsi-formplugin", new Object[0]));
        } else {
            super.click(evt);
        }
    }
}
