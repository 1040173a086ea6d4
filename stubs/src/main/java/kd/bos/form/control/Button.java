package kd.bos.form.control;

/** Stand-in host: a button. */
public class Button extends Control {
}
