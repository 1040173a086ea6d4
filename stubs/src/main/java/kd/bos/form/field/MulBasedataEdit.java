package kd.bos.form.field;

/** Stand-in host: the editor of a multi-select basedata field. */
public class MulBasedataEdit extends BasedataEdit {
}
