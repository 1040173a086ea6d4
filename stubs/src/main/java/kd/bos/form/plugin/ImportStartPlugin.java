package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

/**
 * Stand-in host: the import start form's own plug-in. Its OK button starts the import with the
 * template (BillFormId) the page holds; the host marks the import started with that template.
 */
public class ImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ((FormView) getView()).getState().put("importStarted", getView().getFormShowParameter().getCustomParam("BillFormId"));
        }
    }
}
