package kd.sit.sitbp.common.util;

/** Stand-in for the shared social-insurance layer's string helpers. */
public class SITStringUtils {
    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
