package kd.bos.form;

/** Stand-in host: the look of a confirm. */
public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
