package kd.sit.sitbp.business.datachanged;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the shared social-insurance layer's helper of the fields a user has changed. */
public class BizChangedHelper {
    public enum OperateEnum {
        ADD, DELETE
    }

    /** Adds the keys to, or removes them from, the entity's changed fields (what the model's getDataChanged reads). */
    public static void operateBizChangedSet(DynamicObject dataEntity, List<String> keys, OperateEnum operate) {
        if (operate == OperateEnum.ADD) {
            dataEntity.getChangedProperties().addAll(keys);
        } else {
            dataEntity.getChangedProperties().removeAll(keys);
        }
    }

    /** Asks on the plug-in's view whether to drop the changes and close; the answer goes to the plug-in. */
    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId,
        Map<Integer, String> btnNames) {
        String question = ResManager.loadKDString("是否放弃修改并关闭？", "BizChangedHelper_0", "sit-sitbp-business");
        String message = changeDesc == null || changeDesc.isEmpty() ? question : changeDesc + "\n" + question;
        ConfirmCallBackListener listener = new ConfirmCallBackListener(callBackId, plugin);
        if (btnNames == null) {
            plugin.getView().showConfirm("", message, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
        } else {
            plugin.getView().showConfirm("", message, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener, btnNames, null);
        }
    }
}
