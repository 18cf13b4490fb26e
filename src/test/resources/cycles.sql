-- Test data: cycle close check. Department 20 sits under 2, which the January 2024 cycle lists as
-- a special department with a later close time; person 103 is in a subcompany without a cycle set.
INSERT INTO hrmdepartment (id, departmentname, supdepid, subcompanyid1) VALUES (1, '总部', 0, 1), (2, '生产中心', 1, 1), (20, '车间', 2, 1), (10, '财务部', 1, 1);
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (101, '张三', 10, 1), (102, '李四', 20, 1), (103, '王五', 30, 9);
INSERT INTO uf_jcl_kq_kqzqmc (id, mrzq) VALUES (1, 0);
INSERT INTO uf_jcl_syzz (modeid, dataid, dxlx, dx) SELECT MIN(a.id), 1, '3', '1' FROM modeinfo a JOIN workflow_bill b ON a.formid = b.id WHERE b.tablename = 'uf_jcl_kq_kqzqmc';
INSERT INTO uf_jcl_kq_kqzq (id, mc, nd, ksrq, jsrq, zt, gzrq, gzsj) VALUES
 (1, 1, '2024', '2024-01-01', '2024-01-31', 0, '2024-02-05', '18:00'),
 (2, 1, '2099', '2099-01-01', '2099-01-31', 0, '2099-02-05', '18:00'),
 (3, 1, '2099', '2099-02-01', '2099-02-28', 2, NULL, NULL);
INSERT INTO uf_jcl_kq_kqzq_dt1 (mainid, zt, tsbm, gzrq, gzsj) VALUES (1, 0, '99,2', '2099-12-31', '23:59');
