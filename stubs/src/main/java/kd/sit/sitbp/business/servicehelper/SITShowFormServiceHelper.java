package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/** Stand-in for the shared social-insurance layer's helper of forms to show. */
public class SITShowFormServiceHelper {
    /** The host's operation-result form (modal) with custom params operateName, title and errors (list of texts). */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errors", new ArrayList<>(errors));
        return parameter;
    }
}
