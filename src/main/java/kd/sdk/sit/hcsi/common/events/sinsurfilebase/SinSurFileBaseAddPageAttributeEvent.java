/*
 * Carries one entry row's context to extensions: the setter to write through, the saved base data
 * for that insurance type and the row position. The event itself is immutable, so extensions can
 * act only through the setter.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 扩展点：为险种基数分录行添加页面字段值。扩展通过 TableValueSetter 设置该行的其他字段。
 */
public class SinSurFileBaseAddPageAttributeEvent {

    private final TableValueSetter tableValueSetter;

    /** 该险种已保存的基数数据（字段名 -> 值） */
    private final Map<String, Object> sinSurFileBase;

    /**
     * Position of the entry row this event concerns within the page's base entry.
     */
    private final int rowIndex;

    public SinSurFileBaseAddPageAttributeEvent(TableValueSetter tableValueSetter, Map<String, Object> sinSurFileBase, int rowIndex) {
        this.tableValueSetter = tableValueSetter;
        this.sinSurFileBase = sinSurFileBase;
        this.rowIndex = rowIndex;
    }

    public TableValueSetter getTableValueSetter() {
        return tableValueSetter;
    }

    public Map<String, Object> getSinSurFileBase() {
        return sinSurFileBase;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
