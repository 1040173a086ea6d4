package kd.sit.sitbp.common.enums;

/** Stand-in for the shared social-insurance layer's base-calculation types. */
public enum BaseCalTypeEnum {
    /** The bases of a new or changed standard. */
    ADD_OR_CHANGE_STD("0"),
    /** Only the bases change, the standard stays. */
    CHANGE_BASE("1");

    private final String code;

    BaseCalTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
