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
-- Issue 7: integration points, checkout members, execution users, template assignment.
-- View 10 is an administrative view (tree type 10); each org's places in the views, as its own entry.
UPDATE t_org_viewschema SET ftreetype = '10' WHERE fid = 10;
INSERT INTO t_org_org_structure (fentryid, fid, fseq, fviewid, fisleaf) VALUES
    (7001, 100, 1, 10, '0'), (7002, 101, 1, 10, '0'), (7003, 102, 1, 10, '1'), (7004, 103, 1, 10, '1'),
    (7005, 104, 1, 10, '1'), (7006, 105, 1, 10, '1');
-- Source systems (SAP goes through the integration cloud), business clouds and their applications.
INSERT INTO t_fcc_sourcesys (fid, fnumber, fname, fisisc, fmasterid) VALUES
    (7001, 'KDIERP', 'ERP', '0', 7001), (7002, 'SAP', 'SAP', '1', 7002), (7003, 'OA', 'OA', '0', 7003);
INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES (7101, 'EIP', 'Integration'), (7102, 'FI', 'Finance');
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fdeploystatus, ftype) VALUES
    (7201, 'iscb', 'Integration service', 7101, '2', '0'), (7202, 'gl', 'General ledger', 7102, '2', '0'),
    (7203, 'ar', 'Receivables', 7102, '1', '0');
-- Integration points: CI01 preset, CI02 enabled, CI03 disabled; the integration cloud is on.
INSERT INTO t_fcc_checkout_integration (fid, fnumber, fname, fenable, fsysinitialize, fsrcsysid, fservicetype,
    fbizcloudid, fbizappid, fserviceinterface, fservicemethod) VALUES
    (7301, 'CI01', 'Ledger close', '1', '1', 7001, '1', 7102, 7202, 'GlService', 'close'),
    (7302, 'CI02', 'Receivables close', '1', '0', 7001, '1', 7102, 7203, 'ArService', 'close'),
    (7303, 'CI03', 'Bank close', '0', '0', 7003, '1', 7102, 7202, 'GlService', 'bank');
INSERT INTO t_bas_app_param (fid, fappid, forgid, fname, fvalue) VALUES (7001, '44W6RTUA4SKG', NULL, 'integrationcloud', '1');
-- Checkout members of South; Wang Fang's main org is Group.
INSERT INTO t_sec_user (fid, fnumber, fname, fmainorgid) VALUES (7001, 'wang', 'Wang Fang', 100);
INSERT INTO t_fcc_checkout_user (fid, forgid) VALUES (7401, 102);
INSERT INTO t_fcc_checkout_members (fentryid, fid, fseq, fbusinesssystemid, fmemberid) VALUES (7411, 7401, 1, 7001, 2);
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
