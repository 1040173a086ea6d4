/*
 * Plain mutable holder of one insurance type's base as cached on the page. It keeps the full field
 * map alongside the typed fields, and its contribution rows as SinSurBaseVo items. Every field
 * starts as null or false and changes only through the setters, which store what they are given.
 */
package kd.sit.hcsi.common.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 社保档案一个险种的基数（缓存于页面的原始数据）
 */
public class FileSinSurBaseVo {

    private Long pkValue;

    private Long sinSurStdId;

    private Long fileSinSurStdId;

    private Long welfareTypeId;

    private Date bsed;

    private Date bsled;

    /**
     * A primitive boolean, so it defaults to false and, unlike the boxed ids, can never be null.
     */
    private boolean insured;

    private String description;

    /** 基数全部字段（字段名 -> 普通值） */
    private Map<String, Object> attribute;

    /**
     * The base's value rows, held as given and not copied.
     */
    private List<SinSurBaseVo> sinSurBases;

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
    }

    public Long getFileSinSurStdId() {
        return fileSinSurStdId;
    }

    public void setFileSinSurStdId(Long fileSinSurStdId) {
        this.fileSinSurStdId = fileSinSurStdId;
    }

    public Long getWelfareTypeId() {
        return welfareTypeId;
    }

    public void setWelfareTypeId(Long welfareTypeId) {
        this.welfareTypeId = welfareTypeId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public boolean getInsured() {
        return insured;
    }

    public void setInsured(boolean insured) {
        this.insured = insured;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, Object> attribute) {
        // Stored by reference, so later changes the caller makes to the map also show here.
        this.attribute = attribute;
    }

    public List<SinSurBaseVo> getSinSurBases() {
        return sinSurBases;
    }

    public void setSinSurBases(List<SinSurBaseVo> sinSurBases) {
        // Replaces the whole row list; passing null leaves the holder with no rows.
        this.sinSurBases = sinSurBases;
    }
}
