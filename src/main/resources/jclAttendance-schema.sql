-- 考勤模块的建模表(uf_*)：H2 MySQL 模式，表名列名小写，可重复执行。
-- 类型：id/标记/按 Integer.valueOf 解析或在 SQL 中按数字比较的列为 INT；日期 VARCHAR(10) 'yyyy-MM-dd'，
-- 时间 VARCHAR(5) 'HH:mm'；按 Double 解析的时长为 DOUBLE。勾选框：1 选中、0 未选中。
-- 建模数据列：formmodeid, modedatacreater, modedatacreatertype, modedatacreatedate, modedatacreatetime
-- 只加在代码写入的表上。明细表(_dt1/_dt2) 以 mainid 关联主表 id。

-- 考勤项目
CREATE TABLE IF NOT EXISTS uf_jcl_kq_kqxm (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mc VARCHAR(200),
    xmlx INT,               -- 项目类型：0 迟到 1 早退 2 旷工 3 漏卡 4 加班
    xmzt INT,               -- 0 停用，空或其他为启用
    tyxm INT,               -- 1 通用项目(适用所有人)
    sjxm INT,
    sffzcx INT,             -- 是否分组拆项
    hsdw VARCHAR(10),       -- 核算单位：0 天 1 小时 2 分钟 3 次
    hsl DOUBLE,             -- 核算量
    zysd VARCHAR(200),      -- 作用时段，逗号分隔：0 全天 1 工作时间 2 非工作时间 3 计划加班 4 早到加班 5 延时加班 6 班内加班
    bddrqlx VARCHAR(200),   -- 绑定的日期类型，逗号分隔(同 rqlx)
    jcbyxsyqjb INT,
    yxsydjb INT,
    qzsyyxjb INT,
    zdycbcndfgzsd INT,
    zdycrqqjndxxb INT,
    yxyz INT,
    zdyzsl DOUBLE,
    jbzdzjqye INT,          -- 加班自动转假期余额
    zrdjb INT,
    lgsbxydk INT,
    fgsbxydk INT,
    tqlghlfzs INT,
    thfghlfzs INT,
    ksjbbxydk INT,
    jsjbbxydk INT,
    tqdkyxfzs INT,
    thdkyxfzs INT,
    jbwdhlfzs INT,
    jbzzhlfzs INT,
    tqdkjrjb INT,
    thdkjrjb INT,
    jbscbdccsqsc INT,
    zdkcjcxxsc INT,
    tybcndbjlhbjs INT,
    csjthdclfs INT,         -- 出勤津贴处理方式：1 不允许迟到 2 津贴时长抵扣迟到
    tcscws DOUBLE,
    kczgsc INT,
    qbkcsc INT,
    cckcbc INT,
    zxfzs INT,              -- 迟到、早退、旷工项目适用的分钟数：大于 zxfzs 且不超过 zdfzs，空为不限
    zdfzs INT,
    wdkzkg INT              -- 1 漏卡转旷工时使用的旷工项目
);
-- 系统项目(SystemItemEnum)，id 即其 key；xmlx 为空，只按 key 取用
MERGE INTO uf_jcl_kq_kqxm (id, mc, tyxm, hsdw, hsl, zysd) KEY(id) VALUES
 (-1, '漏卡', 1, '3', 1, '0'), (-2, '旷工', 1, '2', 1, '0'), (-3, '无排班', 1, '3', 1, '0');

-- 班次
CREATE TABLE IF NOT EXISTS uf_jcl_kq_bcxx (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mc VARCHAR(200),
    jc VARCHAR(100),
    ys VARCHAR(50),
    bcsdxx VARCHAR(4000),
    sfxx INT,
    xxbdkzdjb INT,
    edsc INT,               -- 额定时长(小时)
    zgzsc DOUBLE,
    sfdx INT,
    sfkt INT,
    zddxfz INT,
    dxhs DOUBLE,
    btgz VARCHAR(10),       -- 半天规则：0 按班次设置 1 固定时间点分割 2 工作时长的一半 3 额定时长的一半
    fgsjd VARCHAR(5),
    attendance_organization VARCHAR(1000)
);

-- 班次班段
CREATE TABLE IF NOT EXISTS uf_jcl_kq_bcxx_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    bdlx VARCHAR(10),       -- 班段类型：0 工作 1 休息和就餐 2 休息 3 就餐 4 加班计划 5 早到加班 6 延时加班 7 班内加班
    gsrq INT,               -- 归属日期：0 前一日 1 当日 2 次日
    kssj VARCHAR(5),
    jssj VARCHAR(5),
    ksdk INT,
    jsdk INT,
    tqdkfzs INT,
    thdkfzs INT,
    edxss DOUBLE,
    edfzs INT,
    edts DOUBLE,
    sfdx INT,
    zddxfz INT,
    dxhs DOUBLE
);

-- 排班结果
CREATE TABLE IF NOT EXISTS uf_pbjg (
    id INT AUTO_INCREMENT PRIMARY KEY,
    dx VARCHAR(200),        -- 对象 id(或 "id-名称")
    dxlx INT,               -- 对象类型：0 人员 1 人员组 2 部门 3 分部
    bcrq VARCHAR(10),
    bcxx VARCHAR(100),
    rqlx VARCHAR(10),       -- 日期类型：0 工作日 1 公休日 2 节假日 3 调休日 4 调班日
    sfxx INT,
    hxbz VARCHAR(1000),
    pbgl INT,
    pbtj VARCHAR(10),       -- 排班途径：0 日历排班
    bcsdxx VARCHAR(4000),
    sfdkpp INT,
    pbrq VARCHAR(10),
    pbsj VARCHAR(5),
    formmodeid INT,
    modedatacreater INT,
    modedatacreatertype INT,
    modedatacreatedate VARCHAR(10),
    modedatacreatetime VARCHAR(8)
);

-- 出勤结果(每人每天一条)
CREATE TABLE IF NOT EXISTS uf_jcl_kq_cqjg (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ygid INT,
    rq VARCHAR(10),
    rqlx VARCHAR(10),
    bcxx VARCHAR(100),
    sfxx INT,
    cqzt INT,               -- 1 出勤异常
    cqsc DOUBLE,            -- 出勤时长(小时)
    sjzt INT,               -- 数据状态：0 未处理(待重算) 1 已处理 3 锁定
    sgsj INT,               -- 1 手工数据，不重算
    j1 VARCHAR(19), c1 VARCHAR(19),
    j2 VARCHAR(19), c2 VARCHAR(19),
    j3 VARCHAR(19), c3 VARCHAR(19),
    j4 VARCHAR(19), c4 VARCHAR(19),
    j5 VARCHAR(19), c5 VARCHAR(19),
    j6 VARCHAR(19), c6 VARCHAR(19),
    j7 VARCHAR(19), c7 VARCHAR(19),
    j8 VARCHAR(19), c8 VARCHAR(19),
    formmodeid INT,
    modedatacreater INT,
    modedatacreatertype INT,
    modedatacreatedate VARCHAR(10),
    modedatacreatetime VARCHAR(8)
);

-- 出勤结果考勤项目明细
CREATE TABLE IF NOT EXISTS uf_jcl_kq_cqjg_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    kqxm INT,               -- 考勤项目 id；-1 漏卡 -2 旷工 -3 无排班为系统项目
    sc DOUBLE
);

-- 加班结果
CREATE TABLE IF NOT EXISTS uf_jcl_kq_jbjg (
    id INT AUTO_INCREMENT PRIMARY KEY,
    jbry INT,
    gsrq VARCHAR(10),
    jblx INT,
    bdlx VARCHAR(10),
    ksrq VARCHAR(10),
    kssj VARCHAR(5),
    jsrq VARCHAR(10),
    jssj VARCHAR(5),
    jbsc DOUBLE,            -- 加班时长(小时)
    sc DOUBLE,              -- 按考勤项目核算单位的时长
    formmodeid INT,
    modedatacreater INT,
    modedatacreatertype INT,
    modedatacreatedate VARCHAR(10),
    modedatacreatetime VARCHAR(8)
);

-- 假期余额
CREATE TABLE IF NOT EXISTS uf_jcl_kq_jqye (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ygid INT,
    jqid INT,
    sxrq VARCHAR(10),
    yqsxrq VARCHAR(10),
    ktsc DOUBLE,
    yxsc DOUBLE DEFAULT 0,
    wxsc DOUBLE DEFAULT 0,
    ztsc DOUBLE DEFAULT 0,
    jbrq VARCHAR(10),       -- 加班转入时的加班日期
    formmodeid INT,
    modedatacreater INT,
    modedatacreatertype INT,
    modedatacreatedate VARCHAR(10),
    modedatacreatetime VARCHAR(8)
);

-- 假期额度
CREATE TABLE IF NOT EXISTS uf_jcl_kq_jqed (
    id INT AUTO_INCREMENT PRIMARY KEY,
    jb INT,
    eddw VARCHAR(10),       -- 额度单位(同 hsdw)
    dczskxsc DOUBLE,
    edbxdcxw INT,
    gzzt INT                -- 1 不参与
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_jqed_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT
);

-- 请假记录
CREATE TABLE IF NOT EXISTS uf_jcl_kq_qjjl (
    id INT AUTO_INCREMENT PRIMARY KEY,
    jqlx INT,
    cxqj INT,
    jlzt INT                -- 记录状态：1 生效，0 也计入使用次数
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_qjjl_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    glmxid VARCHAR(100),
    qjry INT,
    jqlx INT,
    ksrq VARCHAR(10),
    kssj VARCHAR(5),
    jsrq VARCHAR(10),
    jssj VARCHAR(5),
    qjsc DOUBLE,
    qtj INT DEFAULT 0,
    btj INT DEFAULT 0,
    cxqj INT,               -- 1 已撤销
    cxly INT,
    cxsm VARCHAR(4000),
    cxid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_qjjl_dt2 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    glmxid VARCHAR(100),
    jqye INT,
    sysc DOUBLE
);

-- 出差记录
CREATE TABLE IF NOT EXISTS uf_jcl_kq_ccjl (
    id INT AUTO_INCREMENT PRIMARY KEY,
    jlzt INT
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_ccjl_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    ccr INT,
    cclx INT,
    ksrq VARCHAR(10),
    kssj VARCHAR(5),
    jsrq VARCHAR(10),
    jssj VARCHAR(5),
    ccsc DOUBLE,
    qtcc INT,
    btcc INT,
    cxcc INT
);

-- 加班计划
CREATE TABLE IF NOT EXISTS uf_jcl_kq_jbjh (
    id INT AUTO_INCREMENT PRIMARY KEY,
    jlzt INT
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_jbjh_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    jbry INT,
    ksrq VARCHAR(10),
    kssj VARCHAR(5),
    jsrq VARCHAR(10),
    jssj VARCHAR(5),
    jblx INT,
    jbsc DOUBLE,
    gsrq VARCHAR(10),       -- 归属日期(日期，不同于班段的 0/1/2)
    jbcx INT
);

-- 出勤津贴
CREATE TABLE IF NOT EXISTS uf_jcl_kq_cqjt (
    id INT AUTO_INCREMENT PRIMARY KEY,
    yg INT,
    rq VARCHAR(10),
    jtlx INT,
    sc DOUBLE,
    zt INT,                 -- 1 有效，参与考勤解析
    bz VARCHAR(4000),
    formmodeid INT,
    modedatacreater INT,
    modedatacreatertype INT,
    modedatacreatedate VARCHAR(10),
    modedatacreatetime VARCHAR(8)
);

-- 考勤周期名称、考勤周期
CREATE TABLE IF NOT EXISTS uf_jcl_kq_kqzqmc (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mrzq INT                -- 1 默认周期
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_kqzq (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mc INT,                 -- 考勤周期名称 id
    nd VARCHAR(4),
    ksrq VARCHAR(10),
    jsrq VARCHAR(10),
    zt INT,                 -- 2 已结账
    gzrq VARCHAR(10),
    gzsj VARCHAR(5)
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_kqzq_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    zt INT,
    tsbm VARCHAR(1000),
    gzrq VARCHAR(10),
    gzsj VARCHAR(5)
);

-- 日历
CREATE TABLE IF NOT EXISTS uf_jcl_kq_rlmc (
    id INT AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_rlxx (
    id INT AUTO_INCREMENT PRIMARY KEY,
    rlmc INT,
    nd VARCHAR(4),
    rq VARCHAR(10),
    rqlx VARCHAR(10),
    nlrq VARCHAR(50),
    xq VARCHAR(20),
    mc VARCHAR(200)
);

-- 规律排班
CREATE TABLE IF NOT EXISTS uf_jcl_kq_glpb (
    id INT AUTO_INCREMENT PRIMARY KEY,
    qyrl INT
);

-- 考勤方案
CREATE TABLE IF NOT EXISTS uf_jcl_kq_kqfa (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mc VARCHAR(200),
    zt INT,                 -- 0 启用
    sxrq0 VARCHAR(10),
    sxrq1 VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_kqfa_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    kqxm INT
);

-- 业务代码接口
CREATE TABLE IF NOT EXISTS uf_jcl_kq_ywdmjc (
    id INT AUTO_INCREMENT PRIMARY KEY,
    jkdzlwj VARCHAR(255),
    jkdzsxlx INT,           -- 0 打卡点位调整
    zt INT,                 -- 0 启用
    zhsx INT,
    jkdzdybc VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS uf_jcl_kq_ywdmjc_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    csmc VARCHAR(200),
    csz VARCHAR(4000)
);

-- 适用组织
CREATE TABLE IF NOT EXISTS uf_jcl_syzz (
    id INT AUTO_INCREMENT PRIMARY KEY,
    modeid INT,
    dataid INT,
    dxlx INT,               -- 0 人员 1 人员组 2 部门 3 分部
    dx VARCHAR(200),
    aqjb VARCHAR(20)        -- 安全级别范围 "最小-最大"
);

-- 人员组
CREATE TABLE IF NOT EXISTS uf_ryqz (
    id INT AUTO_INCREMENT PRIMARY KEY,
    list_type INT,          -- 0 直接添加 1 过滤条件 2 SQL 条件
    userfor INT,            -- 5 排班权限
    fzgly INT
);

CREATE TABLE IF NOT EXISTS uf_ryqz_dt1 (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mainid INT,
    empid INT,
    filters VARCHAR(4000),
    sqltj VARCHAR(4000),
    bdate VARCHAR(10),
    edate VARCHAR(10)
);


-- 综合工时设置，按适用组织(uf_jcl_syzz，modeid 为本表的建模 id)适用于人员；解析取第一条
CREATE TABLE IF NOT EXISTS uf_jcl_kq_zhgs (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mc VARCHAR(200),
    hlpbyxsyzhgs INT,       -- 忽略排班，优先使用综合工时
    hsgsdrqlx VARCHAR(200), -- 核算工时的日期类型，逗号分隔(同 rqlx)
    qyrl INT,               -- 启用日历(uf_jcl_kq_rlmc id)
    rgzscbzhsyc INT,        -- 日工作时长不足核算异常(迟到、早退、漏卡)
    rzwdkbdsj VARCHAR(5),   -- 日最晚打卡报到时间
    rgzscyq DOUBLE,         -- 日工作时长要求(小时)
    ljcqscdhsfzs INT,       -- 累计出勤时长的核算分钟数
    ccrgzscyqjrcqsc INT,    -- 超出日工作时长要求计入出勤时长
    rzcgzsc DOUBLE,         -- 日最长工作时长(小时)
    zzdksbdkssj VARCHAR(5), -- 最早打卡上班的开始时间
    zwdkxbdkssj VARCHAR(5), -- 最晚打卡下班的结束时间，空为开始时间后24小时
    rgzscjsgz VARCHAR(1),   -- 日工作时长计算规则：0 最早与最晚打卡 1 成对打卡累计
    dzsbksd VARCHAR(1),     -- 最早打卡取整：1 整点 2 半点 3 刻钟
    yxdkzxjgfzs INT,        -- 有效打卡最小间隔分钟数，空为1
    dtlkycqdetdk INT,       -- 单次打卡时取次日打卡补足
    formmodeid INT,
    modedatacreater INT,
    modedatacreatertype INT,
    modedatacreatedate VARCHAR(10),
    modedatacreatetime VARCHAR(8)
);
