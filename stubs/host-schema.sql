-- Stand-in for the host platform's own tables that the module reads (H2, MySQL mode, lower-case names).
-- weaver.conn.RecordSet runs this file on the first connection in a JVM; every statement may run again.
-- Columns are those the module's SQL and the stand-ins use; dates and times are text ('yyyy-MM-dd', 'HH:mm[:ss]').

-- People, departments, subcompanies
CREATE TABLE IF NOT EXISTS hrmresource (
    id INT PRIMARY KEY,
    lastname VARCHAR(100),
    workcode VARCHAR(60),
    departmentid INT,
    subcompanyid1 INT,
    seclevel INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS hrmdepartment (
    id INT PRIMARY KEY,
    departmentname VARCHAR(200),
    supdepid INT,
    subcompanyid1 INT
);
CREATE TABLE IF NOT EXISTS hrmsubcompany (
    id INT PRIMARY KEY,
    subcompanyname VARCHAR(200)
);

-- Custom HR field values of a person (filters of person groups name field1..field5)
CREATE TABLE IF NOT EXISTS cus_fielddata (
    id INT,
    scope VARCHAR(100),
    field1 VARCHAR(1000),
    field2 VARCHAR(1000),
    field3 VARCHAR(1000),
    field4 VARCHAR(1000),
    field5 VARCHAR(1000),
    PRIMARY KEY (id, scope)
);

-- HR field catalogue: custom fields (cus_formfield + cus_formdict), built-in fields (hrm_formfield), their groups,
-- select options and browser links
CREATE TABLE IF NOT EXISTS cus_formdict (
    id INT PRIMARY KEY,
    fieldname VARCHAR(100),
    fielddbtype VARCHAR(100),
    fieldhtmltype VARCHAR(10),
    type INT
);
CREATE TABLE IF NOT EXISTS cus_formfield (
    fieldid INT,
    scope VARCHAR(100),
    scopeid VARCHAR(10),
    fieldlable INT,
    ismand INT,
    dmlurl VARCHAR(500),
    fieldorder INT,
    isuse INT,
    ismodify INT,
    groupid INT,
    PRIMARY KEY (fieldid, scope, scopeid)
);
CREATE TABLE IF NOT EXISTS hrm_formfield (
    fieldid INT PRIMARY KEY,
    fieldname VARCHAR(100),
    fieldlabel INT,
    ismand INT,
    fielddbtype VARCHAR(100),
    fieldhtmltype VARCHAR(10),
    type INT,
    dmlurl VARCHAR(500),
    fieldorder INT,
    isuse INT,
    ismodify INT,
    allowmodify INT,
    groupid INT,
    allowhide INT
);
CREATE TABLE IF NOT EXISTS hrm_fieldgroup (
    id INT PRIMARY KEY,
    grouptype INT
);
CREATE TABLE IF NOT EXISTS hrm_selectitem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    fieldid INT,
    selectvalue INT,
    selectname VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS cus_selectitem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    fieldid INT,
    selectvalue INT,
    selectname VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS wf_browser_config (
    id INT AUTO_INCREMENT PRIMARY KEY,
    type INT,
    linkurl VARCHAR(500)
);

-- Multi-language labels (weaver.systeminfo.SystemEnv)
CREATE TABLE IF NOT EXISTS htmllabelinfo (
    indexid INT,
    languageid INT,
    labelname VARCHAR(500),
    PRIMARY KEY (indexid, languageid)
);

-- Punches (clock-in records): one row per punch
CREATE TABLE IF NOT EXISTS hrmschedulesign (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userid INT,
    signdate VARCHAR(10),
    signtime VARCHAR(8)
);

-- Form modes and the forms (tables) behind them: modeinfo.formid -> workflow_bill.id
CREATE TABLE IF NOT EXISTS modeinfo (
    id INT PRIMARY KEY,
    formid INT
);
CREATE TABLE IF NOT EXISTS workflow_bill (
    id INT PRIMARY KEY,
    tablename VARCHAR(100)
);
