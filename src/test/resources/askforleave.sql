-- Test data: leave items, quotas, balances, calendar, schedules, cycles and leave records.
INSERT INTO hrmdepartment (id, departmentname, supdepid, subcompanyid1) VALUES (10, '研发部', 0, 1), (20, '销售部', 0, 1), (30, '财务部', 0, 1);
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (2, '张三', 10, 1), (3, '李四', 20, 1), (4, '王五', 30, 1);
-- items (hours): 10 年假 skips rest days; 11 事假 uses 12 调休 first; 13 病假 (no quota) counts work segments only
INSERT INTO uf_jcl_kq_kqxm (id, mc, hsdw, hsl, zdycrqqjndxxb, zdycbcndfgzsd, qzsyyxjb, jcbyxsyqjb, yxsydjb) VALUES
    (10, '年假', '1', 1, 1, 0, 0, 0, NULL), (11, '事假', '1', 1, 0, 0, 1, 1, 12), (12, '调休', '1', 1, 0, 0, 0, 0, NULL), (13, '病假', '1', 1, 0, 1, 0, 0, NULL);
UPDATE uf_jcl_kq_kqxm SET zysd = '1' WHERE id = 13;
INSERT INTO uf_jcl_kq_jqed (id, jb, eddw) VALUES (1, 10, '1'), (2, 12, '1');
INSERT INTO uf_jcl_kq_jqye (id, ygid, jqid, sxrq, yqsxrq, wxsc) VALUES (1, 2, 10, '2024-01-01', '2024-12-31', 40),
    (2, 3, 10, '2024-01-01', '2024-12-31', 4), (3, 4, 10, '2024-01-01', '2024-12-31', 40), (4, 2, 12, '2024-01-01', '2024-03-10', 8);
-- calendar 1 of subcompany 1: weekend 2024-03-09/10, 2025-01-01 a holiday
INSERT INTO uf_jcl_kq_rlmc (id) VALUES (1);
INSERT INTO uf_jcl_syzz (modeid, dataid, dxlx, dx) VALUES (114, 1, 3, '1');
INSERT INTO uf_jcl_kq_rlxx (rlmc, nd, rq, rqlx) VALUES (1, '2024', '2024-03-05', '0'), (1, '2024', '2024-03-06', '0'),
    (1, '2024', '2024-03-07', '0'), (1, '2024', '2024-03-08', '0'), (1, '2024', '2024-03-09', '1'), (1, '2024', '2024-03-10', '1'),
    (1, '2024', '2024-12-31', '0'), (1, '2025', '2025-01-01', '2');
-- person 2: rest shift on Tuesday 03-05, working shift on Saturday 03-09
INSERT INTO uf_jcl_kq_bcxx (id, mc, sfxx) VALUES (1, '常日班', 0), (2, '休息班', 1);
INSERT INTO uf_jcl_kq_bcxx_dt1 (mainid, bdlx, gsrq, kssj, jssj) VALUES (1, '0', 1, '09:00', '12:00'), (1, '2', 1, '12:00', '13:00'),
    (1, '0', 1, '13:00', '18:00');
INSERT INTO uf_pbjg (dx, dxlx, bcrq, bcxx, sfxx, pbrq, pbsj) VALUES ('2', 0, '2024-03-05', '2', 1, '2024-02-01', '09:00'),
    ('2', 0, '2024-03-09', '1', 0, '2024-02-01', '09:00');
-- default cycle set 1: March 2024 open, but closed for department 30
INSERT INTO uf_jcl_kq_kqzqmc (id, mrzq) VALUES (1, 1);
INSERT INTO uf_jcl_kq_kqzq (id, mc, nd, ksrq, jsrq, zt) VALUES (1, 1, '2024', '2024-03-01', '2024-03-31', 0);
INSERT INTO uf_jcl_kq_kqzq_dt1 (mainid, zt, tsbm) VALUES (1, 2, '30');
-- leave records of person 2: row 11 in force, row 12 revoked, row 13 in a record not in force
INSERT INTO uf_jcl_kq_qjjl (id, jqlx, cxqj, jlzt) VALUES (1, 10, 0, 1), (2, 10, 0, 0);
INSERT INTO uf_jcl_kq_qjjl_dt1 (id, mainid, qjry, jqlx, ksrq, jsrq, qjsc, cxqj) VALUES (11, 1, 2, 10, '2024-03-01', '2024-03-01', 8, 0),
    (12, 1, 2, 10, '2024-03-02', '2024-03-02', 8, 1), (13, 2, 2, 10, '2024-03-03', '2024-03-03', 8, NULL), (14, 1, 3, 10, '2024-03-01', '2024-03-01', 8, NULL);
