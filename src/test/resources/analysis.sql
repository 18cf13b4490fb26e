-- Attendance analysis (the daily job and the one-person endpoint): people 1-7 each have a scenario yesterday (@D1) and a rest day the day before (@D2),
-- on which person 6 works an overtime plan; person 7's shift yesterday is matched from the punches (candidates 1, 4).
-- Person 1's result three days ago (@D3) was reset to "not processed" (sjzt 0) by a workflow.
SET @D3 = FORMATDATETIME(DATEADD('DAY', -3, CURRENT_DATE), 'yyyy-MM-dd');
SET @D1 = FORMATDATETIME(DATEADD('DAY', -1, CURRENT_DATE), 'yyyy-MM-dd');
SET @D2 = FORMATDATETIME(DATEADD('DAY', -2, CURRENT_DATE), 'yyyy-MM-dd');
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES
 (1, 'on time', 1, 1), (2, 'late and early', 1, 1), (3, 'missed punch', 1, 1),
 (4, 'leave', 1, 1), (5, 'trip', 1, 1), (6, 'overtime', 1, 1), (7, 'matched shift', 1, 1);
-- shifts: 1 day 09:00-17:00; 2 the same with extended overtime 17:00-19:00 (end punched); 3 rest; 4 late 13:00-21:00
INSERT INTO uf_jcl_kq_bcxx (id, mc, sfxx, xxbdkzdjb, edsc) VALUES (1, 'day', 0, 0, 8), (2, 'day+ot', 0, 0, 8), (3, 'rest', 1, 0, 0), (4, 'late', 0, 0, 8);
INSERT INTO uf_jcl_kq_bcxx_dt1 (mainid, bdlx, gsrq, kssj, jssj, ksdk, jsdk, tqdkfzs, thdkfzs, edxss, edfzs, edts) VALUES
 (1, '0', 1, '09:00', '17:00', 1, 1, 60, 60, 8, 480, 1),
 (2, '0', 1, '09:00', '17:00', 1, 0, 60, 60, 8, 480, 1),
 (2, '6', 1, '17:00', '19:00', 0, 1, 0, 60, 2, 120, 0),
 (3, '2', 1, '00:00', '23:59', 0, 0, 0, 0, 0, 0, 0),
 (4, '0', 1, '13:00', '21:00', 1, 1, 60, 60, 8, 480, 1);
INSERT INTO uf_pbjg (dx, dxlx, bcrq, bcxx, rqlx, sfxx) VALUES
 ('1', 0, @D1, '1', '0', 0), ('2', 0, @D1, '1', '0', 0), ('3', 0, @D1, '1', '0', 0),
 ('4', 0, @D1, '1', '0', 0), ('5', 0, @D1, '1', '0', 0), ('6', 0, @D1, '2', '0', 0),
 ('1', 0, @D2, '3', '1', 1), ('2', 0, @D2, '3', '1', 1), ('3', 0, @D2, '3', '1', 1),
 ('4', 0, @D2, '3', '1', 1), ('5', 0, @D2, '3', '1', 1), ('6', 0, @D2, '3', '1', 1), ('7', 0, @D2, '3', '1', 1);
INSERT INTO uf_pbjg (dx, dxlx, bcrq, bcxx, rqlx, sfxx) VALUES ('1', 0, @D3, '1', '0', 0);
INSERT INTO uf_jcl_kq_cqjg (ygid, rq, cqzt, sjzt, sgsj) VALUES (1, @D3, 1, 0, 0);
INSERT INTO uf_pbjg (dx, dxlx, bcrq, rqlx, sfxx, hxbz) VALUES ('7', 0, @D1, '0', 0, '1,4-late');
-- items (universal): late, early, absent, missed punch (system item -1), leave, trip, overtime -> leave balance of item 8
INSERT INTO uf_jcl_kq_kqxm (id, mc, xmlx, tyxm, hsdw, hsl, zysd, kczgsc, qbkcsc, cckcbc, jbzdzjqye, zrdjb, jbscbdccsqsc) VALUES
 (1, 'late', 0, 1, '2', 1, '1', 0, 0, 1, null, null, null),
 (2, 'early', 1, 1, '2', 1, '1', 0, 0, 1, null, null, null),
 (3, 'absent', 2, 1, '0', 0.5, '1', 1, 0, 1, null, null, null),
 (5, 'personal leave', 5, 1, '1', 1, '0', 0, 0, 1, null, null, null),
 (6, 'business trip', 6, 1, '1', 1, '0', 0, 0, 1, null, null, null),
 (7, 'extended overtime', 4, 1, '1', 0.5, '5', 0, 0, 1, 1, 8, 1),
 (8, 'time off in lieu', 5, 1, '1', 1, '0', 0, 0, 1, null, null, null),
 (9, 'planned overtime', 4, 1, '1', 1, '3', 0, 0, 1, null, null, null);
-- punches
INSERT INTO hrmschedulesign (userid, signdate, signtime) VALUES
 (1, @D1, '08:55:00'), (1, @D1, '17:05:00'), (1, @D3, '09:05:00'), (1, @D3, '17:00:00'),
 (2, @D1, '09:10:00'), (2, @D1, '16:45:00'),
 (3, @D1, '08:50:00'),
 (6, @D1, '08:58:00'), (6, @D1, '19:10:00'),
 (7, @D1, '12:58:00'), (7, @D1, '21:03:00');
-- full-day leave (person 4) and full-day trip (person 5) yesterday
INSERT INTO uf_jcl_kq_qjjl (id, jqlx, jlzt) VALUES (1, 5, 1);
INSERT INTO uf_jcl_kq_qjjl_dt1 (mainid, qjry, jqlx, ksrq, jsrq, qjsc, qtj, btj) VALUES (1, 4, 5, @D1, @D1, 8, 1, 0);
INSERT INTO uf_jcl_kq_ccjl (id, jlzt) VALUES (1, 1);
INSERT INTO uf_jcl_kq_ccjl_dt1 (mainid, ccr, cclx, ksrq, jsrq, ccsc, qtcc, btcc) VALUES (1, 5, 6, @D1, @D1, 8, 1, 0);
-- overtime plan of person 6 on the rest day: 10:00-13:30, no punch needed
INSERT INTO uf_jcl_kq_jbjh (id, jlzt) VALUES (1, 1);
INSERT INTO uf_jcl_kq_jbjh_dt1 (mainid, jbry, ksrq, kssj, jsrq, jssj, jblx, jbsc, gsrq) VALUES (1, 6, @D2, '10:00', @D2, '13:30', 9, 3.5, @D2);
