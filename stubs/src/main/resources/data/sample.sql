-- Sample data of the stand-in: loaded by the start, and by the tests as their seed.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'Administrator'), (2, 'li', 'Li Lei'), (3, 'han', 'Han Mei');
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname) VALUES (1, 'P001', 'Month-end close');
INSERT INTO t_fcc_org_structure (fid, fplanid, fname, flevel) VALUES
    (1, 1, 'Group', 1), (2, 1, 'North', 2), (3, 1, 'South', 2), (4, 1, 'West', 2), (5, 1, 'North-1', 3);
INSERT INTO t_fcc_task_transfer (fid, fbillno, ftransferorid, frecipientid) VALUES
    (1, 'TT-001', 1, 2), (2, 'TT-002', 2, 3), (3, 'TT-003', 3, 1);
