-- Test data: person 101 with allowance records in and around March 2024; person 102's record.
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (101, '张三', 10, 1), (102, '李四', 10, 1);
INSERT INTO uf_jcl_kq_cqjt (id, yg, rq, jtlx, sc, zt, bz) VALUES
 (51, 101, '2024-03-05', 9, 2.5, 1, '夜班'), (52, 101, '2024-02-28', 9, 1, 1, NULL), (53, 102, '2024-03-05', 9, 1, 1, NULL);
