package kd.bos.mq;

/** Stand-in host: sends messages to one queue of the host's message queue. */
public interface MessagePublisher {
    void publish(Object message);

    void close();
}
