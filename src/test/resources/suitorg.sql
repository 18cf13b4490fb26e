-- Test data: leave-quota rules scoped to a person, a person group and a department (mode 88).
INSERT INTO hrmsubcompany (id, subcompanyname) VALUES (1, '总部');
INSERT INTO hrmdepartment (id, departmentname, supdepid, subcompanyid1) VALUES (10, '研发部', 0, 1), (20, '行政部', 0, 1);
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (1, '张三', 10, 1), (2, '李四', 10, 1), (3, '王五', 10, 1), (4, '赵六', 20, 1);
INSERT INTO uf_ryqz (id, list_type) VALUES (1, 0);
INSERT INTO uf_ryqz_dt1 (id, mainid, empid) VALUES (1, 1, 1), (2, 1, 2), (3, 1, 4);
INSERT INTO uf_jcl_kq_jqed (id, jb, gzzt) VALUES (1, 101, '0'), (2, 101, '0'), (3, 102, NULL), (4, 101, '0'), (5, 103, '0'), (6, 104, '1');
INSERT INTO uf_jcl_kq_jqed_dt1 (id, mainid) VALUES (11, 1), (12, 1);
INSERT INTO uf_jcl_syzz (modeid, dataid, dxlx, dx) VALUES (88, 1, '0', '1'), (88, 2, '1', '1'), (88, 3, '1', '1'),
    (88, 4, '2', '10'), (88, 5, '2', '10'), (88, 6, '2', '10');
