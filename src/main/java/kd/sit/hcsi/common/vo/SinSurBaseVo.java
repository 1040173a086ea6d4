/*
 * Carries one payer-attribute row of an insurance base as a plain bean whose getters and setters
 * read and write the fields directly, with no checks.
 */
package kd.sit.hcsi.common.vo;

import java.util.Map;

/**
 * 社保基数的缴费方属性分录（缓存于页面的原始数据）
 */
public class SinSurBaseVo {

    private Long insuranceItemId;

    private Long insurancePropId;

    /**
     * Kept as a String, so callers must parse it before doing arithmetic.
     */
    private String numValue;

    /** 分录全部字段（字段名 -> 普通值） */
    private Map<String, Object> attribute;

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public void setInsurancePropId(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public String getNumValue() {
        return numValue;
    }

    public void setNumValue(String numValue) {
        this.numValue = numValue;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, Object> attribute) {
        this.attribute = attribute;
    }
}
