-- Sample data of the stand-in: loaded by the start, and by the tests as their seed.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'Administrator'), (2, 'li', 'Li Lei'), (3, 'han', 'Han Mei');
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname) VALUES (1, 'P001', 'Month-end close');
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
-- under way), North-1 (not released).
INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype) VALUES
    (1, 'T01', 'Close ledger', '3'), (2, 'T02', 'Run depreciation', '2'), (3, 'T00', 'Month-end set', '1');
INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowdate, fflowstatus, fsuccessnum) VALUES
    (1, 1, 102, '2026-12-01', '3', 2), (2, 1, 103, '2026-12-01', '3', 0), (3, 1, 104, '2026-12-01', '1', 0);
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftaskid, feorgid, ftaskstatus, fendtime, ftrueendtime, fexecutorid) VALUES
    (11, 1, 1, 1, 102, 'c', '2026-12-05 18:00:00', '2026-12-05 10:00:00', 2),
    (12, 1, 2, 2, 102, 'c', '2026-12-05 18:00:00', '2026-12-06 10:00:00', 2),
    (21, 2, 1, 1, 103, 'b', '2099-12-31 18:00:00', NULL, 3),
    (22, 2, 2, 2, 103, 'a', '2099-12-31 18:00:00', NULL, 0),
    (31, 3, 1, 1, 104, 'a', '2099-12-31 18:00:00', NULL, 0);
INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (1, 21, 2);
-- Permissions (a row without an org grants every org): the admin views all orgs, Li Lei South and West.
INSERT INTO t_perm_userorg (fid, fuserid, forgid, fpermitem) VALUES
  (1, 1, NULL, '47150e89000000ac'), (2, 2, 102, '47150e89000000ac'), (3, 2, 103, '47150e89000000ac');
-- The application's parameters.
INSERT INTO t_bas_app_param (fid, fappid, forgid, fname, fvalue) VALUES (1, '44W6RTUA4SKG', NULL, 'multitenancy', '0');
-- Issue 8: plans and their flows. Plan 8001 (month-end, not released, default view) has flows of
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
