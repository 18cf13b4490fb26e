-- Test data: shifts, calendars, person group and schedule rows of March 2024.
INSERT INTO hrmsubcompany (id, subcompanyname) VALUES (1, '总部'), (2, '分部');
INSERT INTO hrmdepartment (id, departmentname, supdepid, subcompanyid1) VALUES (10, '研发部', 0, 1), (11, '测试组', 10, 1), (20, '销售部', 0, 2);
INSERT INTO hrmresource (id, lastname, workcode, departmentid, subcompanyid1) VALUES (1, '管理员', 'A1', 10, 1),
    (2, '经理', 'A2', 10, 1), (3, '张三', 'A3', 11, 1), (4, '李四', 'A4', 20, 2);
-- shifts: 1 applies to person 3 (mode 102), 2 and 4-12 have no organisation, 3 applies to person 4 only
INSERT INTO uf_jcl_kq_bcxx (id, mc, jc, ys, sfxx, attendance_organization) VALUES (1, '早班', '早', '#f00', 0, '3'),
    (2, '常日班', '常', '#0f0', NULL, NULL), (3, '夜班', '夜', '#00f', 0, '4');
INSERT INTO uf_jcl_kq_bcxx (id, mc) VALUES (4, '班4'), (5, '班5'), (6, '班6'), (7, '班7'), (8, '班8'), (9, '班9'),
    (10, '班10'), (11, '班11'), (12, '班12');
-- calendar 1 (mode 114) is the default calendar of subcompany 1; subcompany 2 has none
INSERT INTO uf_jcl_kq_rlmc (id) VALUES (1);
INSERT INTO uf_jcl_kq_rlxx (rlmc, nd, rq, rqlx, nlrq, mc) VALUES (1, '2024', '2024-03-01', '0', '正月廿一', '2024'),
    (1, '2024', '2024-03-02', '1', '正月廿二', '2024'), (1, '2024', '2024-03-05', '0', '正月廿五', '2024'),
    (1, '2024', '2024-03-15', '0', '二月初六', '2024'), (1, '2025', '2025-01-01', '2', '腊月初二', '2025');
INSERT INTO uf_jcl_syzz (modeid, dataid, dxlx, dx) VALUES (102, 1, 0, '3'), (102, 3, 0, '4'), (114, 1, 3, '1');
-- person group 1, managed by person 2 for scheduling, holds person 3 from the 10th to the 20th
INSERT INTO uf_ryqz (id, list_type, userfor, fzgly) VALUES (1, 0, 5, 2);
INSERT INTO uf_ryqz_dt1 (mainid, empid, bdate, edate) VALUES (1, 3, '2024-03-10', '2024-03-20');
-- a second group of manager 2 that has no rows yet
INSERT INTO uf_ryqz (id, list_type, userfor, fzgly) VALUES (2, 0, 5, 2);
-- schedule rows: subcompany 1, departments 10 and 11 (11's parent is 10), group 1 and person 3
INSERT INTO uf_pbjg (dx, dxlx, bcrq, bcxx, rqlx, pbtj, pbrq, pbsj) VALUES
    ('1', 3, '2024-03-01', '2', '0', '0', '2024-02-01', '09:00'), ('3', 0, '2024-03-01', '1', '0', '0', '2024-02-01', '09:00'),
    ('10', 2, '2024-03-02', '2', '0', '0', '2024-02-01', '10:00'), ('11-测试组', 2, '2024-03-02', '3', '0', '0', '2024-02-01', '09:00'),
    ('1', 3, '2024-03-03', '1', '0', '0', '2024-02-01', '09:00'), ('1', 1, '2024-03-03', '3', '0', '0', '2024-02-01', '09:00'),
    ('1', 1, '2024-03-12', '3', '0', '0', '2024-02-01', '09:00'), ('10', 2, '2024-03-12', '2', '0', '0', '2024-02-01', '09:00');
