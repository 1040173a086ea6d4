/*
 * Immutable record of one insurance type's base within a file: whether it is insured, the date the
 * base takes effect and the values per contribution side. Only the values inside the item list can
 * be changed.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.util.Date;
import java.util.List;

/**
 * 社保档案一个险种的基数：险种、是否参保、基数生效日期及各缴费方属性值
 */
public class SinSurFileBaseEntDto {

    private final Long welfareTypeId;

    /**
     * When false, parseSinSurFileBaseEntEvent ignores this type's item values and returns null.
     */
    private final boolean insured;

    private final Date bsed;

    private final List<InsuranceItemDto> insuranceItemDtos;

    public SinSurFileBaseEntDto(Long welfareTypeId, boolean insured, Date bsed, List<InsuranceItemDto> insuranceItemDtos) {
        this.welfareTypeId = welfareTypeId;
        this.insured = insured;
        this.bsed = bsed;
        this.insuranceItemDtos = insuranceItemDtos;
    }

    public Long getWelfareTypeId() {
        return welfareTypeId;
    }

    public boolean isInsured() {
        return insured;
    }

    public Date getBsed() {
        return bsed;
    }

    public List<InsuranceItemDto> getInsuranceItemDtos() {
        return insuranceItemDtos;
    }
}
