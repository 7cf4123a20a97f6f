-- Tables of the CAT SVN plugin, created by doMigration when plugin_mst_repository_settings is absent.

CREATE TABLE plugin_mst_repository_settings (
    repo_id INT NOT NULL AUTO_INCREMENT,
    project_id INT NOT NULL,
    setting_enable INT NOT NULL,
    repository_type INT NULL,
    repository_path VARCHAR(1000) NOT NULL DEFAULT '',
    username VARCHAR(255) NOT NULL DEFAULT '',
    password VARCHAR(1000) NOT NULL DEFAULT '',
    private_key LONGTEXT NULL,
    passphrase VARCHAR(1000) NOT NULL DEFAULT '',
    port_number INT NULL,
    update_date DATETIME NOT NULL,
    update_user INT NULL,
    sync_date DATETIME NULL,
    PRIMARY KEY (repo_id),
    UNIQUE KEY uk_repository_settings_project (project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE plugin_mst_repository_error (
    repo_id INT NOT NULL,
    error_id INT NOT NULL,
    update_date DATETIME NOT NULL,
    error_info_en VARCHAR(1000) NULL,
    error_info_ja VARCHAR(1000) NULL,
    KEY idx_repository_error_repo (repo_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE plugin_tran_repository_revision (
    id BIGINT NOT NULL AUTO_INCREMENT,
    repo_id INT NOT NULL,
    ext_revision BIGINT NOT NULL,
    author VARCHAR(255) NULL,
    date DATETIME(3) NULL,
    message VARCHAR(500) NULL,
    PRIMARY KEY (id),
    KEY idx_repository_revision_repo_date (repo_id, date),
    KEY idx_repository_revision_repo_ext (repo_id, ext_revision)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE plugin_tran_repository_file (
    id BIGINT NOT NULL AUTO_INCREMENT,
    revision_id BIGINT NOT NULL,
    ext_file_name VARCHAR(2000) NOT NULL,
    change_type INT NOT NULL,
    line_count VARCHAR(100) NULL,
    PRIMARY KEY (id),
    KEY idx_repository_file_revision (revision_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE plugin_tran_bug (
    repo_id INT NOT NULL,
    bug_id INT NOT NULL,
    repo_revision_id BIGINT NOT NULL,
    KEY idx_tran_bug_repo_bug (repo_id, bug_id),
    KEY idx_tran_bug_revision (repo_revision_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
