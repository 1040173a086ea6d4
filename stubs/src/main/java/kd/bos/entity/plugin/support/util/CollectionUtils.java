package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/** Stand-in host: collection helpers of the plug-in support layer. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
