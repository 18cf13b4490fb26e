-- Overtime-plan details: person 1 works 09:00-17:00 on 2024-03-04 and 2024-03-05, person 2 only on 2024-03-04.
INSERT INTO hrmresource (id, lastname, departmentid, subcompanyid1) VALUES (1, '张三', 1, 1), (2, '李四', 1, 1);
INSERT INTO uf_jcl_kq_bcxx (id, mc, sfxx, xxbdkzdjb, edsc) VALUES (1, 'day', 0, 0, 8);
INSERT INTO uf_jcl_kq_bcxx_dt1 (mainid, bdlx, gsrq, kssj, jssj, ksdk, jsdk, edxss, edfzs) VALUES (1, '0', 1, '09:00', '17:00', 1, 1, 8, 480);
INSERT INTO uf_pbjg (dx, dxlx, bcrq, bcxx, rqlx, sfxx) VALUES
 ('1', 0, '2024-03-04', '1', '0', 0), ('1', 0, '2024-03-05', '1', '0', 0), ('2', 0, '2024-03-04', '1', '0', 0);
-- planned-overtime items (zysd 3) for work days and for rest days
INSERT INTO uf_jcl_kq_kqxm (id, mc, xmlx, tyxm, zysd, bddrqlx) VALUES (11, 'plan overtime (work day)', 4, 1, '3', '0'), (12, 'plan overtime (rest day)', 4, 1, '3', '1,2');
