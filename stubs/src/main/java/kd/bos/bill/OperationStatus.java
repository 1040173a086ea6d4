package kd.bos.bill;

/** Stand-in host: the status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
