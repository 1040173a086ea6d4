package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in host: the registry of extension points. An extension registers a handler under a point
 * name (the module uses the event class name); firing the point hands the event to each handler in
 * the order they were registered. With none registered, firing does nothing.
 */
public final class Extensions {
    private static final Map<String, List<Consumer<Object>>> HANDLERS = new ConcurrentHashMap<>();

    private Extensions() {
    }

    public static void register(String point, Consumer<Object> handler) {
        HANDLERS.computeIfAbsent(point, key -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Removes every handler (a fresh host). */
    public static void clear() {
        HANDLERS.clear();
    }

    public static List<Consumer<Object>> handlers(String point) {
        return new ArrayList<>(HANDLERS.getOrDefault(point, new ArrayList<>()));
    }

    public static void fire(String point, Object event) {
        for (Consumer<Object> handler : handlers(point)) {
            handler.accept(event);
        }
    }
}
