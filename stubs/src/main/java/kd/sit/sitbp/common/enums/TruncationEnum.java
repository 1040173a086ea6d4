package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the shared social-insurance layer's truncation modes, by the code a standard holds:
 * "1" half up to an integer, "2" down (toward zero) to an integer, "3" up (away from zero) to an
 * integer, "4" half up to 1 decimal, "5" half up to 2 decimals. An unknown code leaves the value.
 */
public enum TruncationEnum {
    HALF_UP_INTEGER("1", 0, RoundingMode.HALF_UP),
    DOWN_INTEGER("2", 0, RoundingMode.DOWN),
    UP_INTEGER("3", 0, RoundingMode.UP),
    HALF_UP_ONE_DECIMAL("4", 1, RoundingMode.HALF_UP),
    HALF_UP_TWO_DECIMALS("5", 2, RoundingMode.HALF_UP);

    private final String code;
    private final int scale;
    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        if (value != null) {
            for (TruncationEnum truncation : values()) {
                if (truncation.code.equals(code)) {
                    return value.setScale(truncation.scale, truncation.mode);
                }
            }
        }
        return value;
    }
}
