package kd.sit.sitbp.business.tab;

import kd.bos.form.IFormView;

/** Stand-in for the shared social-insurance layer's tab helper: the tab shows a field's value. */
public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String field) {
        String caption = view.getModel().getDataEntity().getString(field);
        if (caption != null && !caption.isEmpty()) {
            view.getFormShowParameter().setCaption(caption);
        }
    }
}
