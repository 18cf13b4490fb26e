/*
 * Runs AttendanceAnalysisJob and the single-person analysis endpoint against analysis.sql. It then
 * reads back daily results in uf_jcl_kq_cqjg with their item rows in uf_jcl_kq_cqjg_dt1, overtime
 * results in uf_jcl_kq_jbjg and balances in uf_jcl_kq_jqye. Most tests first change settings,
 * shifts, leave, trip, plan or punch rows through DbTools.update. Those changes must land before
 * execute or the POST, because the analysis reads them when it runs. The helpers result and one
 * flatten rows into pipe-joined strings, so a single assertEquals covers several columns.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.engine.jucailinkq.attendance.attendanceanalysis.job.AttendanceAnalysisJob;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.ImmutableMap;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import testsupport.TestHttp;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The daily job over everybody and the endpoint for one person and date on analysis.sql: yesterday
 * person 1 is on time, 2 late and early, 3 misses the end punch, 4 on full-day leave, 5 on a full-day trip, 6 works
 * overtime, 7's shift is matched from the punches; the day before is a rest day for all, with an overtime plan for 6.
 * Person 1's result three days ago waits for recalculation (sjzt 0).
 */
public class AttendanceAnalysisJobTest {

    /**
     * These come from the system clock when the class loads. They are the days the job analyses
     * and the dates its result rows carry.
     */
    private static final String D1 = LocalDate.now().minusDays(1).toString();
    private static final String D2 = LocalDate.now().minusDays(2).toString();
    private static final String D3 = LocalDate.now().minusDays(3).toString();
    private static final String API = "/api/attendance/attendanceanalysis/attendanceAnalysis";

    @Before
    public void seed() {
        TestDb.reset();
        TestDb.load("/analysis.sql");
    }

    @Test
    public void jobRecordsYesterdayAndTheDayBeforeAndLeavesLockedRowsAlone() {
        // First run over the untouched fixture. The second run below checks which existing rows it
        // rewrites.
        new AttendanceAnalysisJob().execute();

        // The result format is cqzt|sjzt|cqsc|j1|c1|items. Person 1 is on time and gets cqzt 0
        // with no items. Persons 2 and 3 get cqzt 1: person 2 has items 1 and 2 with 10 and 15,
        // and person 3, with no end punch, has item -1 and a null c1.
        assertEquals("0|1|8.0|" + D1 + " 08:55:00|" + D1 + " 17:05:00|", result(1, D1));
        assertEquals("1|1|8.0|" + D1 + " 09:10:00|" + D1 + " 16:45:00|1:10.0,2:15.0", result(2, D1));
        assertEquals("1|1|0.0|" + D1 + " 08:50:00|null|-1:1.0", result(3, D1));
        // Without punches, the full-day leave and trip persons get cqsc 0.0, and the whole 8.0
        // hours go to items 5 and 6.
        assertEquals("0|1|0.0|null|null|5:8.0", result(4, D1));
        assertEquals("0|1|0.0|null|null|6:8.0", result(5, D1));
        assertEquals("0|1|8.0|" + D1 + " 08:58:00|" + D1 + " 19:10:00|7:2.0", result(6, D1));
        assertEquals("0|1|8.0|" + D1 + " 12:58:00|" + D1 + " 21:03:00|", result(7, D1));
        // Person 7's shift is picked from punches at 12:58 and 21:03; the result row stores shift
        // 4.
        assertEquals("4", one("bcxx", "uf_jcl_kq_cqjg where ygid=7 and rq=?", D1));
        assertEquals("6|7|" + D1 + "|17:00|" + D1 + "|19:10|2.0", one("jbry,jblx,ksrq,kssj,jsrq,jssj,jbsc", "uf_jcl_kq_jbjg where gsrq=?", D1));
        // On the rest day D2, person 6's plan gives item 9 4.0 in the daily result, while the jbjg
        // row for 10:00-13:30 holds 3.5.
        assertEquals("0|1|0.0|null|null|9:4.0", result(6, D2));
        assertEquals("6|9|10:00|13:30|3.5", one("jbry,jblx,kssj,jssj,jbsc", "uf_jcl_kq_jbjg where gsrq=?", D2));
        // Exactly one balance row is expected: person 6, item 8, effective D1, with 2.0 in both
        // ktsc and wxsc.
        assertEquals("6|8|" + D1 + "|2.0|2.0", one("ygid,jqid,sxrq,ktsc,wxsc", "uf_jcl_kq_jqye"));
        // The D3 row that the fixture leaves at sjzt 0 is recalculated and comes back at sjzt 1.
        // The 09:05 start yields item 1 with 5.0.
        assertEquals("1|1|8.0|" + D3 + " 09:05:00|" + D3 + " 17:00:00|1:5.0", result(1, D3));
        // The rest day is flagged sfxx 1 for each of the seven people.
        for (int person = 1; person <= 7; person++) {
            assertEquals("1", DbTools.getSqlToMap("select sfxx from uf_jcl_kq_cqjg where ygid=? and rq=?", person, D2).get("sfxx"));
        }

        // Three manual edits before rerunning. Person 1 is locked with sjzt 3 and a changed cqsc.
        // Person 2 gets sgsj 1 and cqzt 0. Person 6 is put back to sjzt 0 with cqsc 5.
        DbTools.update("update uf_jcl_kq_cqjg set sjzt=3, cqsc=1 where ygid=1 and rq=?", D1);
        DbTools.update("update uf_jcl_kq_cqjg set sgsj=1, cqzt=0 where ygid=2 and rq=?", D1);
        DbTools.update("update uf_jcl_kq_cqjg set sjzt=0, cqsc=5 where ygid=6 and rq=?", D1);
        // The assertions that follow expect persons 1 and 2 to keep the edited values and person 6
        // to be recalculated back to 8.0 with sjzt 1.
        new AttendanceAnalysisJob().execute();

        assertEquals("1.0|3", one("cqsc,sjzt", "uf_jcl_kq_cqjg where ygid=1 and rq=?", D1));
        assertEquals("0|1", one("cqzt,sgsj", "uf_jcl_kq_cqjg where ygid=2 and rq=?", D1));
        assertEquals("8.0|1", one("cqsc,sjzt", "uf_jcl_kq_cqjg where ygid=6 and rq=?", D1));
        // The row total is 7 people times 2 days plus person 1's D3 row, which is 15. The
        // unchanged jbjg and jqye counts show the second run added no duplicates.
        assertEquals("15", one("count(*) n", "uf_jcl_kq_cqjg"));
        assertEquals("2", one("count(*) n", "uf_jcl_kq_jbjg"));
        assertEquals("1", one("count(*) n", "uf_jcl_kq_jqye"));
    }

    @Test
    public void jobTakesPunchesOutsideTheShiftWhenTheWorkHourSettingIgnoresTheSchedule() {
        // Adds a calendar row for D1, a work-hour setting row (id 1), and a uf_jcl_syzz row that
        // links the setting through dx '2'. The modeid is the lowest modeinfo id of the form whose
        // table is uf_jcl_kq_zhgs.
        DbTools.update("insert into uf_jcl_kq_rlxx (rlmc, rq, rqlx) values (1, ?, '0')", D1);
        DbTools.update("insert into uf_jcl_kq_zhgs (id, hlpbyxsyzhgs, hsgsdrqlx, qyrl, rgzscbzhsyc, rgzscyq, ljcqscdhsfzs, ccrgzscyqjrcqsc, rzcgzsc, zzdksbdkssj, rgzscjsgz)"
                + " values (1, 1, '0', 1, 0, 8, 1, 0, 12, '06:00', '0')");
        DbTools.update("insert into uf_jcl_syzz (modeid, dataid, dxlx, dx) select min(a.id), 1, 0, '2' from modeinfo a join workflow_bill b on a.formid=b.id where b.tablename='uf_jcl_kq_zhgs'");
        // Gives person 2 an extra punch at 07:30, before the shift starts.
        DbTools.update("insert into hrmschedulesign (userid, signdate, signtime) values (2, ?, '07:30:00')", D1);
        new AttendanceAnalysisJob().execute();
        // earliest 07:30 to latest 16:45 is over the 8 required hours
        assertEquals("0|1|8.0|" + D1 + " 07:30:00|" + D1 + " 16:45:00|", result(2, D1));

        // rounded up to the half hour, a first punch on the hour stays
        DbTools.update("update uf_jcl_kq_zhgs set dzsbksd='2', rgzscyq=9");
        // This moves the early punch to 08:00. Together with dzsbksd '2' and rgzscyq 9 above, the
        // next run checks the half-hour rounding.
        DbTools.update("update hrmschedulesign set signtime='08:00:00' where userid=2 and signtime='07:30:00'");
        new AttendanceAnalysisJob().execute();
        // From 08:00 to 16:45 is 8.75 hours, under the 9 required, so the whole span counts. j1 is
        // stored here without seconds.
        assertEquals("0|1|8.75|" + D1 + " 08:00|" + D1 + " 16:45:00|", result(2, D1));
    }

    @Test
    public void halfDayTripTakesTheOvertimeSegmentItAppliesTo() {
        // Item 11 is a trip item with zysd '5'. Person 6 takes it as a half-day trip (btcc 1) on
        // D1, and shift 2 is set to btgz '0' first.
        DbTools.update("update uf_jcl_kq_bcxx set btgz='0' where id=2");
        DbTools.update("insert into uf_jcl_kq_kqxm (id, mc, xmlx, tyxm, hsdw, hsl, zysd) values (11, 'evening trip', 6, 1, '1', 1, '5')");
        DbTools.update("insert into uf_jcl_kq_ccjl_dt1 (mainid, ccr, cclx, ksrq, jsrq, qtcc, btcc) values (1, 6, 11, ?, ?, 0, 1)", D1, D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "6", "analysisDate", D1));
        // The day is still analysed (sjzt 1), but the trip takes the overtime segment, so no jbjg
        // row is written for D1 despite the 19:10 punch-out.
        assertEquals("1", one("sjzt", "uf_jcl_kq_cqjg where ygid=6 and rq=?", D1));
        assertEquals("0", one("count(*) n", "uf_jcl_kq_jbjg where gsrq=?", D1));
    }

    @Test
    public void halfDayLeaveIsRecordedOnce() {
        DbTools.update("update uf_jcl_kq_bcxx set btgz='0' where id=1");
        // Turns person 4's full-day leave into a half-day leave with no hours given, and adds
        // normal punches so the other half is worked.
        DbTools.update("update uf_jcl_kq_qjjl_dt1 set qtj=0, btj=1, qjsc=null where qjry=4");
        DbTools.update("insert into hrmschedulesign (userid, signdate, signtime) values (4, ?, '08:55:00'), (4, ?, '17:05:00')", D1, D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "4", "analysisDate", D1));
        // Item 5 appears once with 4.0, half of the 8-hour shift, and cqsc is 4.0.
        assertEquals("0|1|4.0|" + D1 + " 08:55:00|" + D1 + " 17:05:00|5:4.0", result(4, D1));
    }

    @Test
    public void twoLeavesOfTheSamePeriodWhoseFirstPrefersAThirdTypeStillCoverThePeriod() {
        // person 2 is on leave 09:00-12:00 (two rows: items 5 and 8, item 5 prefers item 6) and punches out at 17:05 only
        DbTools.update("update uf_jcl_kq_kqxm set jcbyxsyqjb=1, yxsydjb=6 where id=5");
        // Both rows cover 09:00-12:00 for 3 hours. Person 2's 09:10 punch is deleted and the
        // remaining punch moved to 17:05, so only the leave can cover the start.
        DbTools.update("insert into uf_jcl_kq_qjjl_dt1 (mainid, qjry, jqlx, ksrq, kssj, jsrq, jssj, qjsc, qtj, btj)"
                + " values (1, 2, 5, ?, '09:00', ?, '12:00', 3, 0, 0), (1, 2, 8, ?, '09:00', ?, '12:00', 3, 0, 0)", D1, D1, D1, D1);
        DbTools.update("delete from hrmschedulesign where userid=2 and signtime='09:10:00'");
        DbTools.update("update hrmschedulesign set signtime='17:05:00' where userid=2");
        TestHttp.post(API, 1, ImmutableMap.of("userId", "2", "analysisDate", D1));
        // no missed punch at 09:00: the leave covers the shift's start
        assertEquals("0|5.0", one("cqzt,cqsc", "uf_jcl_kq_cqjg where ygid=2 and rq=?", D1));
    }

    @Test
    public void twoTripsOfTheSamePeriodWhoseFirstPrefersAThirdTypeStillCoverThePeriod() {
        // person 2 is on a trip 09:00-12:00 (two rows: items 6 and 10, item 6 prefers item 5) and punches out at 17:05 only
        DbTools.update("insert into uf_jcl_kq_kqxm (id, mc, xmlx, tyxm, hsdw, hsl, zysd, kczgsc, qbkcsc, cckcbc) values (10, 'field work', 6, 1, '1', 1, '0', 0, 0, 1)");
        DbTools.update("update uf_jcl_kq_kqxm set jcbyxsyqjb=1, yxsydjb=5 where id=6");
        // As in the leave test, both rows cover 09:00-12:00, item 6 is set to prefer item 5, and
        // only a 17:05 punch remains.
        DbTools.update("insert into uf_jcl_kq_ccjl_dt1 (mainid, ccr, cclx, ksrq, kssj, jsrq, jssj, ccsc, qtcc, btcc)"
                + " values (1, 2, 6, ?, '09:00', ?, '12:00', 3, 0, 0), (1, 2, 10, ?, '09:00', ?, '12:00', 3, 0, 0)", D1, D1, D1, D1);
        DbTools.update("delete from hrmschedulesign where userid=2 and signtime='09:10:00'");
        DbTools.update("update hrmschedulesign set signtime='17:05:00' where userid=2");
        TestHttp.post(API, 1, ImmutableMap.of("userId", "2", "analysisDate", D1));
        // no missed punch at 09:00: the trip covers the shift's start
        assertEquals("0", one("cqzt", "uf_jcl_kq_cqjg where ygid=2 and rq=?", D1));
    }

    @Test
    public void everyOvertimePlanOfTheDayIsRecorded() {
        // Adds a second plan row for person 6 on D2, 14:00-15:00. With the fixture's plan that
        // makes two jbjg rows.
        DbTools.update("insert into uf_jcl_kq_jbjh_dt1 (mainid, jbry, ksrq, kssj, jsrq, jssj, jblx, jbsc, gsrq) values (1, 6, ?, '14:00', ?, '15:00', 9, 1, ?)", D2, D2, D2);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "6", "analysisDate", D2));
        assertEquals("2", one("count(*) n", "uf_jcl_kq_jbjg where gsrq=?", D2));
    }

    @Test
    public void overtimePlanStartingWithTheDaysOnlySegmentIsRecorded() {
        // the rest shift's one segment starts at 00:00 too
        DbTools.update("update uf_jcl_kq_jbjh_dt1 set kssj='00:00', jssj='03:30'");
        TestHttp.post(API, 1, ImmutableMap.of("userId", "6", "analysisDate", D2));
        assertEquals("6|9|00:00|03:30|3.5", one("jbry,jblx,kssj,jssj,jbsc", "uf_jcl_kq_jbjg where gsrq=?", D2));
    }

    @Test
    public void halfDayTripAndLeaveTakeTheirHalfOfTheShift() {
        DbTools.update("update uf_jcl_kq_bcxx set btgz='0' where id=1");
        // Turns person 5's trip into a half-day trip with no hours, under btgz '0' on shift 1, and
        // adds normal punches.
        DbTools.update("update uf_jcl_kq_ccjl_dt1 set qtcc=0, btcc=1, ccsc=null where ccr=5");
        DbTools.update("insert into hrmschedulesign (userid, signdate, signtime) values (5, ?, '08:55:00'), (5, ?, '17:05:00')", D1, D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "5", "analysisDate", D1));
        // Under btgz '0', the half-day trip yields item 6 with 4.0.
        assertEquals("0|1|4.0|" + D1 + " 08:55:00|" + D1 + " 17:05:00|6:4.0", result(5, D1));
        // half of the rated hours
        DbTools.update("update uf_jcl_kq_bcxx set btgz='3' where id=1");
        TestHttp.post(API, 1, ImmutableMap.of("userId", "5", "analysisDate", D1));
        // The regex drops everything up to the last pipe, leaving only the items.
        assertEquals("6:4.0", result(5, D1).replaceAll(".*\\|", ""));
        // split at 12:30, in the break after the morning 09:00-12:00
        DbTools.update("insert into uf_jcl_kq_bcxx (id, mc, sfxx, xxbdkzdjb, edsc, btgz, fgsjd) values (5, 'split', 0, 0, 7, '1', '12:30')");
        // Shift 5 has a 3-hour morning, 09:00-12:00, and a 4-hour afternoon, 13:00-17:00. The
        // 12:30 split point falls in the break, so each half-day is one whole segment.
        DbTools.update("insert into uf_jcl_kq_bcxx_dt1 (mainid, bdlx, gsrq, kssj, jssj, ksdk, jsdk, tqdkfzs, thdkfzs, edxss, edfzs, edts) values"
                + " (5, '0', 1, '09:00', '12:00', 1, 0, 60, 60, 3, 180, 0.5), (5, '0', 1, '13:00', '17:00', 0, 1, 60, 60, 4, 240, 0.5)");
        // Moves the D1 schedule of persons 4 and 5 to shift 5.
        DbTools.update("update uf_pbjg set bcxx='5' where dx in ('4', '5') and bcrq=?", D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "5", "analysisDate", D1));
        // The trip half here is the 3-hour morning, so item 6 gets 3.0.
        assertEquals("6:3.0", result(5, D1).replaceAll(".*\\|", ""));
        DbTools.update("update uf_jcl_kq_qjjl_dt1 set qtj=0, btj=1, qjsc=null where qjry=4");
        DbTools.update("insert into hrmschedulesign (userid, signdate, signtime) values (4, ?, '08:55:00'), (4, ?, '17:05:00')", D1, D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "4", "analysisDate", D1));
        // Person 4's half-day leave under the same split shift also comes to 3.0, under item 5.
        assertEquals("5:3.0", result(4, D1).replaceAll(".*\\|", ""));
    }

    @Test
    public void leaveAndTripStartingWhereAnEarlierLeaveEndsAreAnalysed() {
        // Two leave rows run back to back for person 1: 10:00-12:00 (2 hours) and 12:00-13:00 (1
        // hour). A trip row then starts at 12:00, where the first leave ends.
        DbTools.update("insert into uf_jcl_kq_qjjl_dt1 (mainid, qjry, jqlx, ksrq, kssj, jsrq, jssj, qjsc, qtj, btj) values"
                + " (1, 1, 5, ?, '10:00', ?, '12:00', 2, 0, 0), (1, 1, 5, ?, '12:00', ?, '13:00', 1, 0, 0)", D1, D1, D1, D1);
        DbTools.update("insert into uf_jcl_kq_ccjl_dt1 (mainid, ccr, cclx, ksrq, kssj, jsrq, jssj, ccsc, qtcc, btcc) values (1, 1, 6, ?, '12:00', ?, '14:00', 2, 0, 0)", D1, D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "1", "analysisDate", D1));
        // the items count all day (zysd 0)
        assertEquals("0|1|3.0|" + D1 + " 08:55:00|" + D1 + " 17:05:00|5:3.0,6:2.0", result(1, D1));
    }

    @Test
    public void endpointAnalysesOnePersonAndDate() {
        // The POST analyses one person and date and returns that day's result row under data.
        JSONObject body = JSON.parseObject(TestHttp.post(API, 1, ImmutableMap.of("userId", "2", "analysisDate", D1)));
        assertTrue(body.getBooleanValue("status"));
        assertEquals("1", body.getJSONObject("data").getString("cqzt"));
        assertEquals("1|1|8.0|" + D1 + " 09:10:00|" + D1 + " 16:45:00|1:10.0,2:15.0", result(2, D1));
        // Only the requested date is written; no D2 row exists.
        assertNull(DbTools.getSqlToMap("select id from uf_jcl_kq_cqjg where rq=?", D2).get("id"));

        // The row is locked with sjzt 3 and given cqsc 1. The endpoint then returns the stored 1.0
        // instead of recalculating it.
        DbTools.update("update uf_jcl_kq_cqjg set sjzt=3, cqsc=1 where ygid=2");
        body = JSON.parseObject(TestHttp.post(API, 1, ImmutableMap.of("userId", "2", "analysisDate", D1)));
        assertEquals("1.0", body.getJSONObject("data").getString("cqsc"));
    }

    @Test
    public void notWorkingAllowanceOfTheAnalysedDayRecordsTheShiftWithoutItems() {
        // Item 10 (xmlx 7, csjthdclfs '1') is inserted, and person 2 gets an allowance record with
        // it on D1.
        DbTools.update("insert into uf_jcl_kq_kqxm (id, mc, xmlx, tyxm, csjthdclfs) values (10, 'not working', 7, 1, '1')");
        DbTools.update("insert into uf_jcl_kq_cqjt (yg, rq, jtlx, sc, zt) values (2, ?, 10, 1, 1)", D1);
        TestHttp.post(API, 1, ImmutableMap.of("userId", "2", "analysisDate", D1));
        // The day records the 8.0 shift hours with no punch times and no items, although the
        // fixture punches of 09:10 and 16:45 exist.
        assertEquals("0|1|8.0|null|null|", result(2, D1));
    }

    /** cqzt|sjzt|cqsc|j1|c1|items (kqxm:sc, by kqxm). */
    private static String result(int person, String date) {
        Map<String, Object> row = DbTools.getSqlToMap("select id,cqzt,sjzt,cqsc,j1,c1 from uf_jcl_kq_cqjg where ygid=? and rq=?", person, date);
        // Ordering by kqxm keeps the item list in a stable order for the comparison.
        List<Map<String, Object>> items = DbTools.getSqlToList("select kqxm,sc from uf_jcl_kq_cqjg_dt1 where mainid=? order by kqxm", row.get("id"));
        return row.get("cqzt") + "|" + row.get("sjzt") + "|" + row.get("cqsc") + "|" + row.get("j1") + "|" + row.get("c1") + "|"
                + items.stream().map(e -> e.get("kqxm") + ":" + e.get("sc")).collect(Collectors.joining(","));
    }

    /** The first row's columns joined with "|" (a column may carry an alias after a space). */
    private static String one(String columns, String from, Object... params) {
        Map<String, Object> row = DbTools.getSqlToList("select " + columns + " from " + from, params).get(0);
        // Each column's map key is the text after its last space, so "count(*) n" reads n. A plain
        // column has no space, so lastIndexOf returns -1 and the whole name is kept.
        // String.valueOf turns a null column into "null".
        return Arrays.stream(columns.split(",")).map(c -> String.valueOf(row.get(c.substring(c.lastIndexOf(' ') + 1)))).collect(Collectors.joining("|"));
    }
}
