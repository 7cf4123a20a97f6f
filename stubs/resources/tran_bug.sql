-- Stand-in for the CAT host's own bug table, which the plug-in joins; the stand-in host creates it when absent.
CREATE TABLE IF NOT EXISTS tran_bug (
    bug_id INT NOT NULL PRIMARY KEY,
    project_id INT NOT NULL,
    alias_bug_id INT NOT NULL,
    KEY idx_tran_bug_project (project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
