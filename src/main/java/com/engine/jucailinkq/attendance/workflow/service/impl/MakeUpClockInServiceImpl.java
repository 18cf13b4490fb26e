/*
 * Hands the parameter map unchanged to GetKqCycleTimeIntervalCmd through the inherited
 * commandExecutor and returns that command's result map as it is.
 */
package com.engine.jucailinkq.attendance.workflow.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.workflow.cmd.GetKqCycleTimeIntervalCmd;
import com.engine.jucailinkq.attendance.workflow.service.MakeUpClockInService;

import java.util.Map;

/**
 * 考勤周期关账校验service
 */
public class MakeUpClockInServiceImpl extends Service implements MakeUpClockInService {

    @Override
    public Map<String, Object> getKqCycleTimeIntervalCmd(Map<String, Object> params) {
        return commandExecutor.execute(new GetKqCycleTimeIntervalCmd(params));
    }
}
