package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stand-in host: the message queue, in process. Consumers subscribe to a queue by its name; a
 * published message is delivered to each consumer of its queue on the shared daemon thread, one
 * message after the other. A queue without consumers drops its messages. The region is not used.
 */
public final class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Consumer<Object>>> consumers = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "mq-consumer");
        thread.setDaemon(true);
        return thread;
    });

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public void subscribe(String queue, Consumer<Object> consumer) {
        consumers.computeIfAbsent(queue, key -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                for (Consumer<Object> consumer : consumers.getOrDefault(queue, new CopyOnWriteArrayList<>())) {
                    executor.execute(() -> consumer.accept(message));
                }
            }

            @Override
            public void close() {
            }
        };
    }
}
