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
-- Issue 14: plan 14001, the current month-end plan of the supervisory page, with plan 1's org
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
