package kd.bos.bill;

import kd.bos.form.IFormView;

/** Stand-in host: an open bill. */
public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
