package com.engine.jucailinkq.attendance.component.persongroup.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.component.persongroup.cmd.GetDatatableRecurrenceCmd;
import com.engine.jucailinkq.attendance.component.persongroup.service.SchedulingResultsService;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 排班结果服务。通过 ServiceUtil.getService 无用户创建，不使用 user。
 */
public class SchedulingResultsServiceImpl extends Service implements SchedulingResultsService {

    @Override
    public Map<String, Object> queryDataTableActualUse(Map<String, Object> params) {
        // 复制一份参数，调用方会复用同一个 map
        Map<String, Object> result = commandExecutor.execute(new GetDatatableRecurrenceCmd(Maps.newHashMap(params)));
        List<Map<String, Object>> dataTableList = (List<Map<String, Object>>) result.get("dataTableList");
        List<Map<String, Object>> data = Utils.getSchedulingList(dataTableList == null ? Lists.newArrayList() : dataTableList);

        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("data", data == null ? Lists.newArrayList() : data);
        return resultMap;
    }
}
