-- Test data: HR field catalogue (group 9 is not a person group) and two cycle sets scoped by uf_jcl_syzz.
INSERT INTO hrm_fieldgroup (id, grouptype) VALUES (1, 1), (9, 2);
INSERT INTO hrm_formfield (fieldid, fieldname, fieldlabel, fieldhtmltype, type, fieldorder, groupid) VALUES
    (1, 'lastname', 413, '1', 1, 1, 1), (2, 'departmentid', 124, '3', 4, 2, 1), (3, 'birthday', 464, '3', 2, 3, 1),
    (4, 'sex', 416, '5', 1, 4, 1), (5, 'jobactivity', 1915, '3', 24, 5, 1), (6, 'mobile', 620, '1', 1, 1, 9);
INSERT INTO cus_formdict (id, fieldname, fieldhtmltype, type) VALUES (101, 'field101', '5', 1);
INSERT INTO cus_formfield (fieldid, scope, scopeid, fieldlable, fieldorder, groupid) VALUES (101, 'HrmCustomFieldByInfoType', '1', 5001, 6, 1);
INSERT INTO hrm_selectitem (fieldid, selectvalue, selectname) VALUES (4, 0, '男'), (4, 1, '女'), (101, 0, '不用');
INSERT INTO cus_selectitem (fieldid, selectvalue, selectname) VALUES (101, 0, '党员');
INSERT INTO wf_browser_config (type, linkurl) VALUES (2, '/browser/date'), (4, '/browser/dept');
INSERT INTO htmllabelinfo (indexid, languageid, labelname) VALUES (413, 7, '姓名'), (464, 7, '出生日期'), (416, 7, '性别'), (5001, 7, '政治面貌');
INSERT INTO hrmdepartment (id, departmentname, supdepid, subcompanyid1) VALUES (10, '研发部', 0, 1);
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (1, '管理员', 10, 1), (3, '张三', 10, 1);
-- cycle set 5 (closed in March 2024) applies to department 99; set 6 (open) to subcompany 1
INSERT INTO uf_jcl_kq_kqzqmc (id, mrzq) VALUES (5, 0), (6, 0);
INSERT INTO uf_jcl_syzz (modeid, dataid, dxlx, dx) VALUES (112, 5, 2, '99'), (112, 6, 3, '1');
INSERT INTO uf_jcl_kq_kqzq (mc, nd, ksrq, jsrq, zt) VALUES (5, '2024', '2024-03-01', '2024-03-31', 2), (6, '2024', '2024-03-01', '2024-03-31', 0);
