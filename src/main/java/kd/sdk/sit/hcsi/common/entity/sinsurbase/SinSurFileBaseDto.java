/*
 * Groups the per-insurance-type bases of one insurance file under one standard. All fields are
 * final, so extensions change values through the elements of the entry list rather than by
 * swapping it.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.util.List;

/**
 * 一个社保档案在某参保标准下的险种基数
 */
public class SinSurFileBaseDto {

    private final Long sinSurFileId;

    private final Long sinSurStdId;

    /**
     * Held as given, not copied, so changes the caller makes to the list also show here.
     */
    private final List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos;

    public SinSurFileBaseDto(Long sinSurFileId, Long sinSurStdId, List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos) {
        this.sinSurFileId = sinSurFileId;
        this.sinSurStdId = sinSurStdId;
        this.sinSurFileBaseEntDtos = sinSurFileBaseEntDtos;
    }

    public Long getSinSurFileId() {
        return sinSurFileId;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public List<SinSurFileBaseEntDto> getSinSurFileBaseEntDtos() {
        return sinSurFileBaseEntDtos;
    }
}
