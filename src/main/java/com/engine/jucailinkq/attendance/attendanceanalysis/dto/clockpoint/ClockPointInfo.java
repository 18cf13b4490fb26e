package com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 打卡点调整扩展动作的入参
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ClockPointInfo {

    /**
     * 分析日期
     */
    private String analysisDate;
    /**
     * 打卡点集合
     */
    private List<ClockPointDTO> clcokInPointList;
    /**
     * 班段（含请假、出差班段）
     */
    private List<Map<String, Object>> scheduleResult;
    /**
     * 请假、出差班段
     */
    private List<Map<String, Object>> askForLeaveAndEvctionScheduleList;
    /**
     * 打卡数据
     */
    private List<Map<String, Object>> clockInTimeList;
}
