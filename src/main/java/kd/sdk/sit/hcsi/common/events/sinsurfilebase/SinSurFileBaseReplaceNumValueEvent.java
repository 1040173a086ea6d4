/*
 * Hands the bases built for the page to extensions. Extensions edit values through the items of
 * these DTOs, and the page then fills in bases from the same edited objects. source and
 * operationType tell an extension which caller and action raised the event.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.util.List;

import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;

/**
 * 扩展点：替换社保档案险种基数值。扩展可修改各档案险种的缴费方属性值，页面按修改后的值填写基数。
 */
public class SinSurFileBaseReplaceNumValueEvent {

    /**
     * The same list the caller holds, so edits made to its items are what the caller sees after
     * the event fires.
     */
    private final List<SinSurFileBaseDto> sinSurFileBaseDtos;

    /** 来源，如 "page" */
    private final String source;

    /** 操作类型，如 "save"、"saveafteraudit" */
    private final String operationType;

    public SinSurFileBaseReplaceNumValueEvent(List<SinSurFileBaseDto> sinSurFileBaseDtos, String source, String operationType) {
        this.sinSurFileBaseDtos = sinSurFileBaseDtos;
        this.source = source;
        this.operationType = operationType;
    }

    public List<SinSurFileBaseDto> getSinSurFileBaseDtos() {
        return sinSurFileBaseDtos;
    }

    public String getSource() {
        return source;
    }

    public String getOperationType() {
        return operationType;
    }
}
