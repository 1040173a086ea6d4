package kd.bos.dataentity;

/** Stand-in host: a value returned through a parameter. */
public class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
