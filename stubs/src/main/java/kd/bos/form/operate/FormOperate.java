package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;

/** Stand-in host: an operation a user (or a plug-in) runs on a form. */
public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final LocaleString operateName;
    private final OperateOption option;
    private final IFormView view;
    private boolean cancelRefresh = true;

    public FormOperate(String operateKey, String operateName, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.operateName = new LocaleString(operateName);
        this.option = option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    @Override
    public boolean isCancelRefresh() {
        return cancelRefresh;
    }
}
