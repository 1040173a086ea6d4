package kd.bos.dataentity.utils;

/** Stand-in host: string helpers. */
public class StringUtils {
    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
