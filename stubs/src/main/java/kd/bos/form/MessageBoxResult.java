package kd.bos.form;

/** Stand-in host: the button a user answered a message box with. */
public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
