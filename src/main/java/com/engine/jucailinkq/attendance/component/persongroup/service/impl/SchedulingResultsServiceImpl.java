/*
 * Implements the actual-use query by running GetDatatableRecurrenceCmd through the service's
 * command executor. It then hands the ranked, paged rows to Utils.getSchedulingList, which reduces
 * them to the final list returned under "data".
 */
package com.engine.jucailinkq.attendance.component.persongroup.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.component.persongroup.cmd.GetDatatableRecurrenceCmd;
import com.engine.jucailinkq.attendance.component.persongroup.service.SchedulingResultsService;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 排班结果服务。通过 ServiceUtil.getService 无用户创建，不使用 user。
 */
public class SchedulingResultsServiceImpl extends Service implements SchedulingResultsService {

    @Override
    public Map<String, Object> queryDataTableActualUse(Map<String, Object> params) {
        // The command leaves several rows for one date when they share the best level;
        // getSchedulingList is relied on to keep the latest of them.
        Map<String, Object> result = commandExecutor.execute(new GetDatatableRecurrenceCmd(params));
        Map<String, Object> resultMap = Maps.newHashMap();
        // dataTableList is always put into the command's result as a list of row maps, which this
        // unchecked cast depends on.
        resultMap.put("data", Utils.getSchedulingList((List<Map<String, Object>>) result.get("dataTableList")));
        return resultMap;
    }
}
