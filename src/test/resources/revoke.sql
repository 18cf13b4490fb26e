-- Test data: a leave record of person 101 (row 31 drew on balances 41 and 42, row 32 on 41), its balance and results.
INSERT INTO uf_jcl_kq_kqxm (id, mc, hsdw) VALUES (7, '年假', '1'), (8, '事假', '0');
INSERT INTO uf_jcl_kq_qjjl_dt1 (id, mainid, glmxid, qjry, ksrq, jsrq, qjsc, qtj, btj) VALUES
 (31, 3, 'g1', 101, '2024-03-04', '2024-03-05', 10, 0, 0), (32, 3, 'g2', 101, '2024-03-06', '2024-03-06', 8, 1, 0);
INSERT INTO uf_jcl_kq_qjjl_dt2 (mainid, glmxid, jqye, sysc) VALUES (3, 'g1', 41, 6), (3, 'g1', 42, 4), (3, 'g2', 41, 8);
INSERT INTO uf_jcl_kq_jqye (id, ygid, yxsc, wxsc) VALUES (41, 101, 16, 24), (42, 101, 4, 0);
INSERT INTO uf_jcl_kq_cqjg (ygid, rq, sjzt) VALUES (101, '2024-03-04', 1), (101, '2024-03-05', 1), (101, '2024-03-06', 1);
