package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.getclockInpoint.biz;

import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointInfo;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打卡点调整扩展动作，实现类配置在 uf_jcl_kq_ywdmjc（jkdzsxlx=0），按 zhsx 顺序执行
 */
@Data
public abstract class AbstractAdjustClockPointAction {

    /**
     * 适用班次，逗号分隔的班次id，为空时适用全部班次
     */
    private String applyClasses;

    /**
     * 扩展参数 csmc -> csz
     */
    private Map<String, String> params = new HashMap<>();

    /**
     * 调整打卡点
     *
     * @param clockPointInfo 打卡点信息
     * @return 调整后的打卡点集合
     */
    public abstract List<ClockPointDTO> execute(ClockPointInfo clockPointInfo);
}
