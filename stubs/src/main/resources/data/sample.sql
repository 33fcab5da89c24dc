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
-- Issue 6: checkout tasks and templates. Source systems, business systems and services; the task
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
