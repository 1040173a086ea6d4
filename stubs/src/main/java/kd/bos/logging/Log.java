package kd.bos.logging;

/** Stand-in host: a logger; "{}" in the message takes the next argument. */
public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);
}
