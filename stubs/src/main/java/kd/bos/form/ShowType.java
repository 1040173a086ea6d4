package kd.bos.form;

/** Stand-in host: how a form is shown. */
public enum ShowType {
    Modal, MainNewTabPage, InContainer, NonModal, Floating, InCurrentForm
}
