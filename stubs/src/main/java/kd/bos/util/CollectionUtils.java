package kd.bos.util;

import java.util.Collection;

/** Stand-in host: collection helpers. */
public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> items) {
        return items != null && !items.isEmpty();
    }
}
