/*
 * Holds one contribution side's base value for an insurance type, keyed by a fixed contribution
 * property id. Only the value can change after construction, so extensions replace it in place.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

/**
 * 险种基数的缴费方属性值（个人缴费基数、单位缴费基数），扩展可替换其值
 */
public class InsuranceItemDto {

    /** 缴费方属性id，如1010L个人、1020L单位 */
    private final Long insurancePropId;

    /** 基数值，无值时为null */
    private String insurancePropValue;

    public InsuranceItemDto(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public String getInsurancePropValue() {
        return insurancePropValue;
    }

    public void setInsurancePropValue(String insurancePropValue) {
        this.insurancePropValue = insurancePropValue;
    }
}
