-- Sample data of the stand-in: loaded by the start, and by the tests as their seed.
INSERT INTO t_sec_user (fid, fnumber, fname, fmainorgid) VALUES (1, 'admin', 'Administrator', 0), (2, 'li', 'Li Lei', 102),
    (3, 'han', 'Han Mei', 103);
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fplanstatus) VALUES
    (1, 'P001', 'Month-end close', 'M', '2026-12-01', 'B');
INSERT INTO t_fcc_org_structure (fid, fplanid, fname, flevel, forgid, fisleaf) VALUES
    (1, 1, 'Group', 1, 100, '0'), (2, 1, 'North', 2, 101, '0'), (3, 1, 'South', 2, 102, '1'), (4, 1, 'West', 2, 103, '1'),
    (5, 1, 'North-1', 3, 104, '1');
INSERT INTO t_fcc_task_transfer (fid, fbillno, ftransferorid, frecipientid) VALUES
    (1, 'TT-001', 1, 2), (2, 'TT-002', 2, 3), (3, 'TT-003', 3, 1);
-- Org views: view 10 is the default one; Group (01) is the top org, East is disabled.
INSERT INTO t_org_viewschema (fid, fnumber, fisdefault) VALUES (10, '15', '1');
INSERT INTO t_org_pattern (fid, fname, fpatterntype) VALUES (1, 'Group', '1'), (2, 'Company', '2');
INSERT INTO t_org_org (fid, fnumber, fname, fenable, forgpatternid) VALUES
    (100, '01', 'Group', '1', 1), (101, '0101', 'North', '1', 2), (102, '0102', 'South', '1', 2),
    (103, '0103', 'West', '1', 2), (104, '010101', 'North-1', '1', 2), (105, '0104', 'East', '0', 2);
INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fisleaf) VALUES
    (1, 10, 100, 0, '01', 1, '0'), (2, 10, 101, 100, '01!0101', 2, '0'), (3, 10, 102, 100, '01!0102', 2, '1'),
    (4, 10, 103, 100, '01!0103', 2, '1'), (5, 10, 104, 101, '01!0101!010101', 3, '1'),
    (6, 10, 105, 100, '01!0104', 2, '1');
-- Checkout tasks, and the flows of plan 1: South (released, all done, one late), West (released,
-- under way: a task set whose program task waits for its manual task), North-1 (not released).
INSERT INTO t_meta_entityobject (fid, fnumber, fname, fmodeltype) VALUES (1, 'fcc_checkout_task', 'Checkout task', 'BillFormModel');
INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, ftobizentityid, fbizsystemid, fgroupid) VALUES
    (1, 'T01', 'Close ledger', '3', 0, 0, 0), (2, 'T02', 'Run depreciation', '2', 1, 6001, 6001),
    (3, 'T00', 'Month-end set', '1', 0, 0, 0);
INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowdate, fflowstatus, fsuccessnum) VALUES
    (1, 1, 102, '2026-12-01', '3', 2), (2, 1, 103, '2026-12-01', '3', 0), (3, 1, 104, '2026-12-01', '1', 0);
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fpid, ftaskid, feorgid, febizorgid, ftaskstatus, fstarttime, fendtime, ftrueendtime, fexecutorid) VALUES
    (11, 1, 1, 0, 1, 102, 102, 'c', '2026-12-01 09:00:00', '2026-12-05 18:00:00', '2026-12-05 10:00:00', 2),
    (12, 1, 2, 0, 2, 102, 102, 'c', '2026-12-01 09:00:00', '2026-12-05 18:00:00', '2026-12-06 10:00:00', 2),
    (20, 2, 0, 0, 3, 103, 103, 'b', '2026-12-01 09:00:00', '2099-12-31 18:00:00', NULL, 0),
    (21, 2, 1, 20, 1, 103, 103, 'b', '2026-12-01 09:00:00', '2099-12-31 18:00:00', NULL, 3),
    (22, 2, 2, 20, 2, 103, 103, 'a', '2026-12-01 09:00:00', '2099-12-31 18:00:00', NULL, 0),
    (31, 3, 1, 0, 1, 104, 104, 'a', '2026-12-01 09:00:00', '2099-12-31 18:00:00', NULL, 0);
INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (1, 21, 2), (2, 21, 1), (3, 22, 1);
INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (1, 2, 22);
INSERT INTO t_fcc_checkout_pretasks_entry (fentryid, fid, fseq, fothertaskid) VALUES (1, 1, 1, 21);
-- West's close-ledger task has one attachment; the depreciation run of South left a log naming the tasks it touched.
INSERT INTO t_bd_attachment (fid, fname, furl, ftype, fsize, ftempfile, fpageid, fstatus, fcontent) VALUES
    (1, 'minutes.txt', 'files/minutes.txt', 'txt', 13, '0', '', 'B', 'Close minutes');
INSERT INTO t_fcc_checkflow_attachment (fpkid, fentryid, fbasedataid) VALUES (1, 21, 1);
INSERT INTO t_fcc_execute_task_log (fid, fcheckoutplanid, fcheckflowdetail, ftaskstatus) VALUES (1, 1, 12, 'd');
INSERT INTO t_fcc_execute_task_log_e (fentryid, fid, fseq, fformid_tag, fids_tag) VALUES (1, 1, 1, 'fcc_checkout_task', '[1,2]');
-- Permissions (a row without an org grants every org): the admin views all orgs, Li Lei South and West.
INSERT INTO t_perm_userorg (fid, fuserid, forgid, fpermitem) VALUES
  (1, 1, NULL, '47150e89000000ac'), (2, 2, 102, '47150e89000000ac'), (3, 2, 103, '47150e89000000ac');
-- The application's parameters.
INSERT INTO t_bas_app_param (fid, fappid, forgid, fname, fvalue) VALUES (1, '44W6RTUA4SKG', NULL, 'multitenancy', '0');
-- Task transfer: plan 12001 (month-end, released) and 12002 (day-end, partly released);
-- Li Lei (2) executes or is planned for the open tasks 12011, 12013 and 12031 of plan 12001; 12012
-- is done, 12014 a task set, 12015 Han Mei's alone, 12021 in an unreleased flow.
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fplanstatus, fmethod, fmonth, fstartdate) VALUES
    (12001, 'P12-M', 'Month-end close 12', 'B', 'M', '2026-12-01', NULL), (12002, 'P12-D', 'Day-end close 12', 'E', 'D', NULL, '2026-12-01');
INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowdate, fflowstatus) VALUES
    (12001, 12001, 102, '2026-12-01', '3'), (12002, 12001, 103, '2026-12-01', '1'), (12003, 12001, 103, '2026-12-01', '3'),
    (12004, 12002, 102, '2026-12-01', '3'), (12005, 12002, 102, '2026-12-02', '3');
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftaskid, feorgid, ftaskstatus, fexecutorid) VALUES
    (12011, 12001, 1, 1, 102, 'a', 2), (12012, 12001, 2, 2, 102, 'c', 2), (12013, 12001, 3, 2, 102, 'b', 3),
    (12014, 12001, 4, 3, 102, 'a', 2), (12015, 12001, 5, 1, 102, 'a', 3), (12021, 12002, 1, 1, 103, 'a', 2),
    (12031, 12003, 1, 2, 103, 'd', 2), (12041, 12004, 1, 1, 102, 'a', 2), (12051, 12005, 1, 1, 102, 'a', 2);
INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (12001, 12013, 2);
-- The home page's plans: month-end plan 13001 (released, November 2024) with released
-- flows of South, West and North-1, where the admin (user 1) has done, late, failed, not started
-- and future tasks; day-end plan 13002 (partly released, November 2024) with one flow on the 15th.
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fstartdate, fenddate, fplanstatus) VALUES
    (13001, 'P13001', 'November close', 'M', '2024-11-01', NULL, NULL, 'B'),
    (13002, 'P13002', 'Daily close', 'D', NULL, '2024-11-01', '2024-11-30', 'E');
INSERT INTO t_fcc_org_structure (fid, fplanid, fname, flevel, forgid, fisleaf) VALUES
    (13001, 13001, 'Group', 1, 100, '0'), (13002, 13001, 'North', 2, 101, '0'), (13003, 13001, 'South', 2, 102, '1'),
    (13004, 13001, 'West', 2, 103, '1'), (13005, 13001, 'North-1', 3, 104, '1');
INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowdate, fflowstatus) VALUES
    (13001, 13001, 102, '2024-11-30', '3'), (13002, 13001, 103, '2024-11-30', '3'), (13003, 13001, 104, '2024-11-30', '3'),
    (13004, 13002, 102, '2024-11-15', '3');
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftaskid, feorgid, ftaskstatus, fstarttime, fendtime, ftrueendtime,
    fstartdaytime, fenddaytime, fexecutorid) VALUES
    (13011, 13001, 1, 1, 102, 'c', '2024-11-28 09:00:00', '2024-11-30 18:00:00', '2024-11-29 10:00:00', 0, 0, 1),
    (13012, 13001, 2, 2, 102, 'b', '2024-11-29 09:00:00', '2024-11-30 18:00:00', NULL, 0, 0, 1),
    (13013, 13001, 3, 3, 102, 'a', '2024-11-28 09:00:00', '2099-12-31 18:00:00', NULL, 0, 0, 1),
    (13014, 13001, 4, 1, 102, 'b', '2099-01-01 09:00:00', '2099-12-31 18:00:00', NULL, 0, 0, 1),
    (13015, 13001, 5, 2, 102, 'c', '2024-11-28 09:00:00', '2024-11-30 18:00:00', '2024-11-30 10:00:00', 0, 0, 1),
    (13021, 13002, 1, 1, 103, 'a', '2024-11-28 09:00:00', '2024-11-30 18:00:00', NULL, 0, 0, 1),
    (13022, 13002, 2, 2, 103, 'd', '2024-11-29 09:00:00', '2099-12-31 18:00:00', NULL, 0, 0, 2),
    (13023, 13002, 3, 1, 103, 'c', '2024-11-28 09:00:00', '2024-11-30 18:00:00', '2024-11-29 10:00:00', 0, 0, 2),
    (13031, 13003, 1, 2, 104, 'c', '2024-11-28 09:00:00', '2024-11-30 18:00:00', '2024-12-01 10:00:00', 0, 0, 1),
    (13041, 13004, 1, 1, 102, 'b', NULL, NULL, NULL, 30600, 63000, 1);
INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (13001, 13022, 1);
-- Plan 1 in the close progress panels: the full names of its org structure (group, second-level
-- org, leaf) and the task count of each of its flows.
UPDATE t_fcc_org_structure SET ffullname = CASE fid WHEN 1 THEN 'Group' WHEN 2 THEN 'Group_North' WHEN 3 THEN 'Group_South'
    WHEN 4 THEN 'Group_West' ELSE 'Group_North_North-1' END WHERE fplanid = 1;
UPDATE t_fcc_checkflow_detail d SET ftasknum = (SELECT COUNT(*) FROM t_fcc_checkflow_det_entry e WHERE e.fid = d.fid)
    WHERE fplanid = 1;
-- Checkout tasks and templates: source systems, business systems and services; the task
-- tree GL close set (level 1) > Post vouchers, Sub-ledger set > Close AP, Reconcile; Asset set >
-- Depreciate. Post vouchers runs three services (S02 after S01, S03 after S02). Template TPL01
-- holds the GL close set's tree.
INSERT INTO t_fcc_sourcesys (fid, fnumber, fname) VALUES (6001, 'KDIERP', 'Cloud ERP'), (6002, 'EXT', 'External system');
INSERT INTO t_fcc_bizsystem (fid, fnumber, fname) VALUES (6001, 'GL', 'General ledger'), (6002, 'FA', 'Fixed assets');
INSERT INTO t_fcc_integration (fid, fnumber, fname, fsrcsysid) VALUES
    (6001, 'S01', 'Post vouchers', 6001), (6002, 'S02', 'Close AP', 6001), (6003, 'S03', 'Close AR', 6001),
    (6004, 'S04', 'Import rates', 6002);
INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fenable, flevel, fvirtualtaskid, fbizsystemid, fgroupid,
    fcreateorgid, fstartdate, fstarttime, fenddate, fendtime) VALUES
    (6001, 'TS01', 'GL close set', '1', '1', 1, 0, 6001, 6001, 100, 0, 0, 0, 0),
    (6002, 'TS02', 'Sub-ledger set', '1', '1', 2, 6001, 6001, 6001, 100, 0, 0, 0, 0),
    (6003, 'T601', 'Post vouchers', '2', '1', 2, 6001, 6001, 6001, 100, 1, 0, 1, 36000),
    (6004, 'T602', 'Close AP', '2', '1', 3, 6002, 6001, 6001, 100, 1, 36000, 2, 0),
    (6005, 'T603', 'Reconcile', '3', '1', 3, 6002, 6001, 6001, 100, 2, 0, 2, 43200),
    (6006, 'TS03', 'Asset set', '1', '1', 1, 0, 6002, 6001, 100, 0, 0, 0, 0),
    (6007, 'T604', 'Depreciate', '2', '1', 2, 6006, 6002, 6001, 100, 3, 0, 3, 7200);
INSERT INTO t_fcc_task_service (fentryid, fid, fseq, fserviceid) VALUES (6001, 6003, 1, 6001), (6002, 6003, 2, 6002), (6003, 6003, 3, 6003);
INSERT INTO t_fcc_task_preservice (fpkid, fentryid, fbasedataid) VALUES (6001, 6002, 6001), (6002, 6003, 6002);
INSERT INTO t_fcc_checkout_template (fid, fnumber, fname, fcheckouttype, fbizsystemid, fcreateorgid) VALUES
    (6001, 'TPL01', 'Month-end template', 'M', 6001, 100);
INSERT INTO t_fcc_template_entry (fentryid, fid, fseq, fpid, ftaskid, fstartdate, fstarttime, fenddate, fendtime) VALUES
    (6001, 6001, 1, 0, 6001, 0, 0, 0, 0), (6002, 6001, 2, 6001, 6003, 1, 0, 1, 36000),
    (6003, 6001, 3, 6001, 6002, 0, 0, 0, 0), (6004, 6001, 4, 6003, 6004, 1, 36000, 2, 0),
    (6005, 6001, 5, 6003, 6005, 2, 0, 2, 43200);
INSERT INTO t_fcc_template_pretasks (fpkid, fentryid, fbasedataid) VALUES (6001, 6004, 6003);
-- The checkout org view V01 (its org view schema 9001, number '0:V01'): Group with South,
-- and West under South.
INSERT INTO t_fcc_checkout_view (fid, fnumber, fname) VALUES (9001, 'V01', 'Close view');
INSERT INTO t_org_viewschema (fid, fnumber, fisdefault) VALUES (9001, '0:V01', '0');
INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fisleaf) VALUES
    (9001, 9001, 100, 0, '01', 1, '0'), (9002, 9001, 102, 100, '01!0102', 2, '0'),
    (9003, 9001, 103, 102, '01!0102!0103', 3, '1');
-- Plans and their flows: plan 8001 (month-end, not released, default view) has flows of
-- 2026-12: South released (tasks done, failed, a running task set and a running task), West
-- confirmed, North-1 and East (a disabled org) unconfirmed. Plan 8002 (day-end) is released.
INSERT INTO t_fcc_bizsystem (fid, fnumber, fname) VALUES (8001, 'GL', 'General ledger'), (8002, 'FA', 'Fixed assets');
INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fbizsystemid) VALUES
    (8001, 'T801', 'Post vouchers', '3', 8001), (8002, 'T802', 'Depreciate', '2', 8002), (8003, 'T803', 'Asset set', '1', 8002);
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fstartdate, fplanstatus) VALUES
    (8001, 'P801', 'December close', 'M', '2026-12-01', '2026-12-01', 'A'),
    (8002, 'P802', 'Daily close', 'D', NULL, '2026-12-01', 'B');
INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowdate, fflowstatus, ftasknum, fsuccessnum, ffailednum, freleaseuserid, freleasetime) VALUES
    (8001, 8001, 102, '2026-12-01', '3', 4, 1, 1, 1, '2026-12-02 09:00:00'), (8002, 8001, 103, '2026-12-01', '2', 1, 0, 0, 0, NULL),
    (8003, 8001, 104, '2026-12-01', '1', 1, 0, 0, 0, NULL), (8004, 8001, 105, '2026-12-01', '1', 0, 0, 0, 0, NULL),
    (8005, 8002, 102, '2026-12-01', '3', 1, 0, 0, 1, '2026-12-01 08:00:00');
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftaskid, feorgid, ftaskstatus, fstarttime, fendtime, fexecutorid) VALUES
    (8011, 8001, 1, 8001, 102, 'c', '2026-12-02 09:00:00', '2026-12-03 18:00:00', 2),
    (8012, 8001, 2, 8002, 102, 'd', '2026-12-02 09:00:00', '2026-12-04 18:00:00', 2),
    (8013, 8001, 3, 8003, 102, 'b', '2026-12-02 09:00:00', '2026-12-05 18:00:00', 3),
    (8014, 8001, 4, 8002, 102, 'b', '2026-12-02 09:00:00', '2026-12-05 18:00:00', 3),
    (8021, 8002, 1, 8001, 103, 'a', '2026-12-02 09:00:00', '2026-12-03 18:00:00', 0),
    (8031, 8003, 1, 8001, 104, 'a', '2026-12-02 09:00:00', '2026-12-03 18:00:00', 0),
    (8051, 8005, 1, 8001, 102, 'c', NULL, NULL, 2);
INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (8001, 8021, 3);
INSERT INTO t_fcc_checkflow_det_num (fentryid, fid, fseq, fbizsystemtype) VALUES (8001, 8001, 1, 8001), (8002, 8001, 2, 8002);
-- Task 8012 of flow 8001 comes after task 8011.
INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (8001, 8001, 8012);
INSERT INTO t_fcc_checkout_pretasks_entry (fentryid, fid, fseq, ftasknumberid, fothertaskid) VALUES (8001, 8001, 1, 8001, 8011);
-- Close supervision: plan 14001, the current month-end plan of the supervisory page, with plan 1's org
-- structure; two business systems and their tasks; flows of South (released, all done), West
-- (released, three failed) and North-1 (not released), and their per-system counts.
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fplanstatus) VALUES
    (14001, 'P14001', 'November close', 'M', '2026-11-01', 'B');
INSERT INTO t_fcc_org_structure (fid, fplanid, fname, flevel, forgid, fisleaf) VALUES
    (14001, 14001, 'Group', 1, 100, '0'), (14002, 14001, 'North', 2, 101, '0'), (14003, 14001, 'South', 2, 102, '1'),
    (14004, 14001, 'West', 2, 103, '1'), (14005, 14001, 'North-1', 3, 104, '1');
INSERT INTO t_fcc_bizsystem (fid, fnumber, fname) VALUES (14001, 'GL', 'General ledger'), (14002, 'FA', 'Fixed assets');
INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fbizsystemid) VALUES
    (14001, 'T14001', 'Close ledger', '3', 14001), (14002, 'T14002', 'Run depreciation', '2', 14002),
    (14003, 'T14000', 'Month-end set', '1', 14001);
INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowdate, fflowstatus, ftasknum, fsuccessnum, ffailednum, fwarnnum) VALUES
    (14001, 14001, 102, '2026-11-30', '3', 3, 3, 0, 0), (14002, 14001, 103, '2026-11-30', '3', 6, 0, 3, 1),
    (14003, 14001, 104, '2026-11-30', '1', 2, 0, 1, 0);
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftaskid, feorgid, ftaskstatus, fendtime, ftrueendtime, fexecutorid) VALUES
    (14011, 14001, 1, 14001, 102, 'c', '2026-11-30 18:00:00', '2026-11-30 10:00:00', 2),
    (14012, 14001, 2, 14002, 102, 'c', '2026-11-30 18:00:00', '2026-12-01 10:00:00', 2),
    (14013, 14001, 3, 14003, 102, 'c', '2026-11-30 18:00:00', '2026-11-30 12:00:00', 2),
    (14021, 14002, 1, 14001, 103, 'd', '2026-11-30 18:00:00', NULL, 2),
    (14022, 14002, 2, 14002, 103, 'd', '2099-12-31 18:00:00', NULL, 2),
    (14023, 14002, 3, 14001, 103, 'd', '2099-12-31 18:00:00', NULL, 2),
    (14024, 14002, 4, 14001, 103, 'b', '2099-12-31 18:00:00', NULL, 3),
    (14025, 14002, 5, 14002, 103, 'e', '2099-12-31 18:00:00', NULL, 3),
    (14026, 14002, 6, 14002, 103, 'a', '2099-12-31 18:00:00', NULL, 0),
    (14031, 14003, 1, 14001, 104, 'a', '2099-12-31 18:00:00', NULL, 0),
    (14032, 14003, 2, 14002, 104, 'd', '2099-12-31 18:00:00', NULL, 3);
INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (14001, 14022, 3);
INSERT INTO t_fcc_checkflow_det_num (fentryid, fid, fseq, fbizsystemtype, fbiztasknum, fbizsuccessnum, fbizfailednum, fbizwarnnum) VALUES
    (14011, 14001, 1, 14001, 2, 2, 0, 0), (14012, 14001, 2, 14002, 1, 1, 0, 0),
    (14021, 14002, 1, 14001, 3, 0, 2, 0), (14022, 14002, 2, 14002, 3, 0, 1, 1),
    (14031, 14003, 1, 14001, 1, 0, 0, 0), (14032, 14003, 2, 14002, 1, 0, 1, 0);
-- Integration points, checkout members, execution users, template assignment.
-- View 10 is an administrative view (tree type 10); each org's places in the views, as its own entry.
UPDATE t_org_viewschema SET ftreetype = '10' WHERE fid = 10;
INSERT INTO t_org_org_structure (fentryid, fid, fseq, fviewid, fisleaf) VALUES
    (7001, 100, 1, 10, '0'), (7002, 101, 1, 10, '0'), (7003, 102, 1, 10, '1'), (7004, 103, 1, 10, '1'),
    (7005, 104, 1, 10, '1'), (7006, 105, 1, 10, '1');
-- Source systems (KDIERP 6001 and EXT 6002 of the tasks above, SAP going through the integration cloud),
-- business clouds and their applications.
UPDATE t_fcc_sourcesys SET fisisc = '0', fmasterid = fid WHERE fid IN (6001, 6002);
INSERT INTO t_fcc_sourcesys (fid, fnumber, fname, fisisc, fmasterid) VALUES
    (7002, 'SAP', 'SAP', '1', 7002), (7003, 'OA', 'OA', '0', 7003);
INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES (7101, 'EIP', 'Integration'), (7102, 'FI', 'Finance');
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fdeploystatus, ftype) VALUES
    (7201, 'iscb', 'Integration service', 7101, '2', '0'), (7202, 'gl', 'General ledger', 7102, '2', '0'),
    (7203, 'ar', 'Receivables', 7102, '1', '0');
-- Integration points: CI01 preset, CI02 enabled, CI03 disabled; the integration cloud is on.
INSERT INTO t_fcc_integration (fid, fnumber, fname, fenable, fsysinitialize, fsrcsysid, fservicetype,
    fbizcloudid, fbizappid, fserviceinterface, fservicemethod) VALUES
    (7301, 'CI01', 'Ledger close', '1', '1', 7003, '1', 7102, 7202, 'GlService', 'close'),
    (7302, 'CI02', 'Receivables close', '1', '0', 7003, '1', 7102, 7203, 'ArService', 'close'),
    (7303, 'CI03', 'Bank close', '0', '0', 7003, '1', 7102, 7202, 'GlService', 'bank');
INSERT INTO t_bas_app_param (fid, fappid, forgid, fname, fvalue) VALUES (7001, '44W6RTUA4SKG', NULL, 'integrationcloud', '1');
-- Checkout members of South; Wang Fang's main org is Group.
INSERT INTO t_sec_user (fid, fnumber, fname, fmainorgid) VALUES (7001, 'wang', 'Wang Fang', 100);
INSERT INTO t_fcc_checkout_user (fid, forgid) VALUES (7401, 102);
INSERT INTO t_fcc_checkout_members (fentryid, fid, fseq, fbusinesssystemid, fmemberid) VALUES (7411, 7401, 1, 6001, 2);
-- Execution groups (G3 disabled); G1's execution users: South with Li Lei as main duty.
INSERT INTO t_fcc_checkout_execu_group (fid, fnumber, fname, fenable) VALUES
    (7501, 'G1', 'Ledger group', '1'), (7502, 'G2', 'Tax group', '1'), (7503, 'G3', 'Old group', '0');
INSERT INTO t_fcc_checkout_execu_user (fid, fcheckoutexecugroupid) VALUES (7601, 7501);
INSERT INTO t_fcc_execu_user_org (fentryid, fid, fseq, faccountorgid) VALUES (7611, 7601, 1, 102);
INSERT INTO t_fcc_execu_user_user (fdetailid, fentryid, fseq, fuserid, fmainduty) VALUES (7621, 7611, 1, 2, '1');
-- Templates: monthly for all, monthly below North, yearly assigned to West, a disabled one.
INSERT INTO t_fcc_checkout_template (fid, fnumber, fname, fcheckouttype, fenable, fcreateorgid, fctrlstrategy) VALUES
    (7701, 'TPL01', 'Month-end (all)', 'M', '1', 100, 'global_share'),
    (7702, 'TPL02', 'Month-end (North)', 'M', '1', 101, 'scope_share'),
    (7703, 'TPL03', 'Year-end (assigned)', 'Y', '1', 100, 'frzz_assign'),
    (7704, 'TPL04', 'Old', 'M', '0', 100, 'global_share');
INSERT INTO t_bd_assign (fid, fentity, fdata, forgid) VALUES (7801, 'fcc_checkout_template', 7703, 103);
-- The assign permission: the admin in every org, Li Lei in South.
INSERT INTO t_perm_userorg (fid, fuserid, forgid, fpermitem) VALUES (7001, 1, NULL, 'new'), (7002, 2, 102, 'new');
-- Program tasks: the depreciation run (task 2) has the general ledger's close check as its service; the
-- ledger is the app of business system GL. West's December vouchers: one posted, one not yet;
-- South has none.
UPDATE t_fcc_bizsystem SET fbizappid = 7202 WHERE fid = 6001;
INSERT INTO t_fcc_integration (fid, fnumber, fname, fenable, fsrcsysid, fservicetype, fbizcloudid, fbizappid,
    fserviceinterface, fservicemethod) VALUES (11001, 'CI11', 'Ledger close check', '1', 7003, '1', 7102, 7202, 'GlService', 'close');
INSERT INTO t_fcc_task_service (fentryid, fid, fseq, fserviceid) VALUES (11001, 2, 1, 11001);
INSERT INTO t_gl_voucher (fid, fbillno, forgid, fperiod, fstatus) VALUES
    (11001, 'GL-001', 103, '2026-12', 'C'), (11002, 'GL-002', 103, '2026-12', 'A');
