package com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint;

import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 时间点DTO
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ClockPointDTO {

    /**
     * 上下班时间
     */
    private String classTime;
    /**
     * 时间点位类型
     */
    private ClockPointEnum pointType;
    /**
     * 打卡时间类型
     */
    private ClockPointEnum timeType;
    /**
     * 弹性时间
     */
    private String elasticTime;
    /**
     * 班次段类型
     */
    private String classSegmentType;
    /**
     * 打卡时间
     */
    private Map<String, Object> clockTime;
    /**
     * 是否记录
     */
    private boolean record;
    /**
     * 资源时间点
     */
    private ClockPointDTO resourceClockPointDTO;

}
