/*
 * Carries one insurance standard of a social insurance file and the bases of its insurance types
 * as a plain bean. Every getter and setter reads or writes its field directly, with no checks or
 * defaults, so any field may be null.
 */
package kd.sit.hcsi.common.vo;

import java.util.Date;
import java.util.Map;

/**
 * 社保档案参保标准及其险种基数（页面缓存的原始数据，JSON往返）
 */
public class FileSinSurStdVo {

    private Long sinSurFileId;

    private Long sinSurStdId;

    private Date bsed;

    private Date bsled;

    /** 险种id -> 该险种的基数 */
    private Map<Long, FileSinSurBaseVo> fileSinSurBaseVos;

    public Long getSinSurFileId() {
        return sinSurFileId;
    }

    public void setSinSurFileId(Long sinSurFileId) {
        this.sinSurFileId = sinSurFileId;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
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

    /**
     * Returns the stored map itself, so edits made through it change this object.
     */
    public Map<Long, FileSinSurBaseVo> getFileSinSurBaseVos() {
        return fileSinSurBaseVos;
    }

    public void setFileSinSurBaseVos(Map<Long, FileSinSurBaseVo> fileSinSurBaseVos) {
        this.fileSinSurBaseVos = fileSinSurBaseVos;
    }
}
