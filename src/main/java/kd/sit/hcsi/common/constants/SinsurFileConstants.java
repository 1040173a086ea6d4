package kd.sit.hcsi.common.constants;

/**
 * 人员社保档案常量（列表插件实现此接口，暂无共用常量）
 */
public interface SinsurFileConstants {
}
