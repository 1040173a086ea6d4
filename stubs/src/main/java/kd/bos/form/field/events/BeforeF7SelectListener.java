package kd.bos.form.field.events;

/** Stand-in host: listens before a basedata field's picker (F7) opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);
}
