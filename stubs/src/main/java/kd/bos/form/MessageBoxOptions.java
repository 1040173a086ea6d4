package kd.bos.form;

/** Stand-in host: the buttons of a message box. */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
