/*
 * Serves the attendance-cycle date check by wrapping the params in GetKqCycleCheckoutInfoCmd and
 * running it through the inherited commandExecutor.
 */
package com.engine.jucailinkq.attendance.component.AttendanceCycle.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.cmd.GetKqCycleCheckoutInfoCmd;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.service.AttendanceCycleService;

import java.util.Map;

/**
 * 考勤周期service
 */
public class AttendanceCycleServiceImpl  extends Service implements AttendanceCycleService {

    @Override
    public Map<String, Object> getKqCycleCheckoutInfoCmd(Map<String, Object> params) {
        // The command's result map is passed back as it is.
        return commandExecutor.execute(new GetKqCycleCheckoutInfoCmd(params));
    }
}
