package kd.bos.bill;

/** Stand-in host: the status a bill shows. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
