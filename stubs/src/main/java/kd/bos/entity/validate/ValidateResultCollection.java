package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in host: the errors an operation's validation found. */
public class ValidateResultCollection {
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}
