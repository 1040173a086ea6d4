package kd.bos.form.control;

/** Stand-in host: a label whose text the view shows. */
public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
