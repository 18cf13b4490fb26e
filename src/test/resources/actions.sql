-- Test data: people, a cycle set with a closed and an open cycle, allowance and attendance results.
INSERT INTO hrmsubcompany (id, subcompanyname) VALUES (1, '总部');
INSERT INTO hrmdepartment (id, departmentname, supdepid, subcompanyid1) VALUES (10, '研发部', 0, 1), (11, '测试组', 10, 1), (20, '行政部', 0, 1);
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (1, '张三', 11, 1), (3, '王五', 20, 1);
-- cycle set 1 applies to department 10 and so to person 1 in its child department 11
INSERT INTO uf_jcl_kq_kqzqmc (id, mrzq) VALUES (1, 0);
INSERT INTO uf_jcl_syzz (modeid, dataid, dxlx, dx) SELECT MIN(a.id), 1, '2', '10' FROM modeinfo a JOIN workflow_bill b ON a.formid = b.id WHERE b.tablename = 'uf_jcl_kq_kqzqmc';
INSERT INTO uf_jcl_kq_kqzq (id, mc, nd, ksrq, jsrq, zt) VALUES (1, 1, '2024', '2024-01-01', '2024-01-31', 2), (2, 1, '2024', '2024-02-01', '2024-02-29', 1);
INSERT INTO uf_jcl_kq_cqjt (id, zt) VALUES (5, 0), (6, 0);
INSERT INTO uf_jcl_kq_cqjg (ygid, rq, sjzt) VALUES (1, '2024-02-10', 1), (1, '2024-02-11', 1), (1, '2024-02-12', 1), (1, '2024-02-13', 1);
