-- Stand-in for the host platform: seed data of its form-mode catalogue (tables modeinfo and workflow_bill,
-- created by stubs/host-schema.sql). One form mode per uf_ form table of the module; the mode id is what
-- Utils.getFormmodeIdMap() returns for the table and what uf_jcl_syzz.modeid holds. Form ids are negative,
-- as for form-mode forms on the host. Safe to run again.

MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-101, 'uf_jcl_kq_kqxm');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (101, -101);  -- 考勤项目
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-102, 'uf_jcl_kq_bcxx');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (102, -102);  -- 班次
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-103, 'uf_pbjg');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (103, -103);  -- 排班结果
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-104, 'uf_jcl_kq_cqjg');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (104, -104);  -- 出勤结果
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-105, 'uf_jcl_kq_jbjg');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (105, -105);  -- 加班结果
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-106, 'uf_jcl_kq_jqye');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (106, -106);  -- 假期余额
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-107, 'uf_jcl_kq_jqed');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (107, -107);  -- 假期额度
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-108, 'uf_jcl_kq_qjjl');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (108, -108);  -- 请假记录
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-109, 'uf_jcl_kq_ccjl');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (109, -109);  -- 出差记录
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-110, 'uf_jcl_kq_jbjh');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (110, -110);  -- 加班计划
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-111, 'uf_jcl_kq_cqjt');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (111, -111);  -- 出勤津贴
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-112, 'uf_jcl_kq_kqzqmc');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (112, -112);  -- 考勤周期名称
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-113, 'uf_jcl_kq_kqzq');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (113, -113);  -- 考勤周期
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-114, 'uf_jcl_kq_rlmc');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (114, -114);  -- 日历名称
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-115, 'uf_jcl_kq_rlxx');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (115, -115);  -- 日历信息
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-116, 'uf_jcl_kq_glpb');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (116, -116);  -- 规律排班
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-117, 'uf_jcl_kq_kqfa');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (117, -117);  -- 考勤方案
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-118, 'uf_jcl_kq_ywdmjc');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (118, -118);  -- 业务代码接口
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-119, 'uf_jcl_syzz');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (119, -119);  -- 适用组织
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-120, 'uf_ryqz');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (120, -120);  -- 人员组
MERGE INTO workflow_bill (id, tablename) KEY(id) VALUES (-121, 'uf_jcl_kq_zhgs');
MERGE INTO modeinfo (id, formid) KEY(id) VALUES (121, -121);  -- 综合工时
