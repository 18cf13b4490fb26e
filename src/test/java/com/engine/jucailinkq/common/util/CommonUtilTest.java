package com.engine.jucailinkq.common.util;

import org.junit.Test;
import testsupport.TestDb;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * The attendance items a person has on a date: those of the attendance schemes (uf_jcl_kq_kqfa) in force on it.
 */
public class CommonUtilTest {

    @Test
    public void attendanceItemsComeFromTheSchemesInForceOnTheDate() {
        TestDb.reset();
        DbTools.update("insert into hrmresource (id, lastname, departmentid, subcompanyid1) values (1, '张三', 10, 1)");
        DbTools.update("insert into uf_jcl_kq_kqxm (id, mc) values (50, '年假'), (51, '调休')");
        // scheme 1 is in force through 2024, scheme 2 from 2025; both apply to person 1
        DbTools.update("insert into uf_jcl_kq_kqfa (id, mc, zt, sxrq0, sxrq1) values (1, '2024', 0, '2024-01-01', '2024-12-31'), (2, '2025', 0, '2025-01-01', null)");
        DbTools.update("insert into uf_jcl_kq_kqfa_dt1 (mainid, kqxm) values (1, 50), (2, 51)");
        DbTools.update("insert into uf_jcl_syzz (modeid, dataid, dxlx, dx) values (117, 1, 0, '1'), (117, 2, 0, '1')");

        assertEquals("[50]", CommonUtil.getAttendanceItemsByEmpIdDate("1", "2024-06-01").stream()
                .filter(e -> e.get("famc") != null).map(e -> e.get("keyid")).collect(Collectors.toList()).toString());
    }
}
