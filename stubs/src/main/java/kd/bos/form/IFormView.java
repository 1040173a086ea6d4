package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/** Stand-in host: an open form as its plug-ins see it. */
public interface IFormView {
    String getPageId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getMainView();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();
}
