package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;

import java.util.List;
import java.util.Map;

/**
 *【公共】处理相关接口
 *
 */
public interface UtilService {

    /**
     * 排班详情result结构MAP
     *
     * @param param
     * @return
     */
    Map<String, Object> getSchedulingInFormation(Map<String, Object> param);

    /**
     * 使用查询语句查询出指定日期范围内 指定人的排班信息
     *
     * @param empIdList      员工id集合
     * @param currentWeekBeg 当前年的周的开始日期
     * @param currentWeekEnd 当前年的周的结束日期
     * @return
     */
    Map<String, List<Map<String, Object>>> getScheduleInfoWithEmpId(List<String> empIdList, String currentWeekBeg, String currentWeekEnd);

    /**
     * 根据指定时间点，查询用户当天的打卡记录
     *
     * @param param
     * @return
     */
    List<Map<String, Object>> getClockInTime(Map<String, Object> param);

    /**
     * Record 记录打卡点
     *
     * @param param
     */
    void recordItem(Map<String, Object> param);

    /**
     * 获取异常数据中，需要补卡的数据
     *
     * @param clockPoints 异常日期及具体时间点
     * @return
     */
    Map<String, Object> getNeedRecordClockInTime(List<ClockPointDTO> clockPoints);

    /**
     * 将异常项还原返回打卡点位
     *
     * @return
     */
    List<ClockPointDTO> getClockInPointCmd(Map<String, Object> param);

    /**
     * 获取固定特殊时长
     * start:预设开始时间
     * end:预设结束时间
     * isSchedule:是否按排班
     * scheduling:排班信息
     *
     * @param param
     * @return
     */
    double computeAttendanceDuration(Map<String, Object> param);
}
