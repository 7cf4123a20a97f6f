/*
 * Reads and writes per-project repository connection settings and repository sync error records
 * through Spring JDBC, and can take a row lock on a settings row. A DataSource injected under the
 * "dataSourceCust" qualifier backs both templates; most statements use named parameters, and the
 * error delete uses a positional one. Settings rows are read and updated by project_id, but sync
 * date, errors and locking are keyed by repo_id, so callers need the repository id read back by
 * getRepositorySettingDetail or the key generated on insert. Writing an error first deletes
 * earlier errors for the same repository. lockRepo briefly sets the session's InnoDB lock wait
 * timeout to zero so a held lock fails at once, then restores the global value.
 */
package plugin.repository.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.rowMapper.RepoSynchErrorExtractor;
import plugin.repository.util.CatPluginException;

/**
 * The Class SvnRepositorySettingsDaoImpl.
 *
 */
@Repository
public class SvnRepositorySettingsDaoImpl implements SvnRepositorySettingsDao {

    /** The named jdbc template. */
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    /** The jdbc template. */
    private JdbcTemplate jdbcTemplate;

    /**
     * Sets the data source.
     *
     * @param dataSource
     *            the new data source
     */
    @Autowired
    @Qualifier("dataSourceCust")
    public void setDataSource(DataSource dataSource) {
        // Both templates wrap the same DataSource, so statements sent through either one reach the
        // same database; this setter is the only place they are assigned, so every other method
        // depends on it having run during injection.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Save repository setting.
     *
     * @param repoSettingModel
     *            the repo setting model
     * @return the integer
     */
    @Override
    public Integer saveRepositorySetting(RepositorySettingModel repoSettingModel) {
        // Collects the key the database generates for the new row, which becomes this method's
        // return value.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        String insertSql = "insert into plugin_mst_repository_settings("
                + "project_id, " + "setting_enable, " + "repository_type, " + "repository_path, "
                + "username, " + "password,  " + "private_key, " + "passphrase, " + "port_number, "
                + "update_date, " + "update_user) " + " values("
                + ":projectId, " + ":settingEnable, " + ":repositoryType, "
                + ":repoPath, " + ":repoUserName, " + ":repoPassword, "
                + " :repoPrivateKey, " + ":repoPassPhrase, :portNumber, "
                + ":updateDate, " + ":updateUser)";
        MapSqlParameterSource param = new MapSqlParameterSource();

        // Set parameter
        if (repoSettingModel.getRepoSettingEnable().equals(0)) {
            // With the enable flag at 0 the model's connection details are ignored: path and
            // credential columns are written as empty strings and type and port as SQL NULL, so a
            // disabled row stores no credentials.
            param.addValue("projectId", repoSettingModel.getProjectId());
            param.addValue("settingEnable", repoSettingModel.getRepoSettingEnable());
            param.addValue("repositoryType", null);
            param.addValue("repoPath", "");
            param.addValue("repoUserName", "");
            param.addValue("repoPassword", "");
            param.addValue("repoPrivateKey", "");
            param.addValue("repoPassPhrase", "");
            param.addValue("portNumber", null);
            param.addValue("updateDate", new Date());
            param.addValue("updateUser", repoSettingModel.getUserId());
        } else {
            // Any non-zero enable flag takes this branch and copies the model's connection fields
            // as given.
            param.addValue("projectId", repoSettingModel.getProjectId());
            param.addValue("settingEnable", repoSettingModel.getRepoSettingEnable());
            param.addValue("repositoryType", repoSettingModel.getRepoType());
            param.addValue("repoPath", repoSettingModel.getRepositoryPath());
            param.addValue("repoUserName", repoSettingModel.getRepoUserName());
            param.addValue("repoPassword", repoSettingModel.getRepoPassword());
            if(repoSettingModel.getRepoPrivateKey() != null){
                param.addValue("repoPrivateKey", repoSettingModel.getRepoPrivateKey());
            }
            if(repoSettingModel.getRepoPassPhrase() != null){
                param.addValue("repoPassPhrase", repoSettingModel.getRepoPassPhrase());
            }
            if(repoSettingModel.getPortNumber() != null){
                param.addValue("portNumber", repoSettingModel.getPortNumber());
            } else {
                // A missing port is bound explicitly as NULL so the :portNumber placeholder always
                // has a value.
                param.addValue("portNumber", null);
            }
            // Both branches stamp the JVM's current time and the model's user id into the audit
            // columns.
            param.addValue("updateDate", new Date());
            param.addValue("updateUser", repoSettingModel.getUserId());
        }
        // Execute query
        namedJdbcTemplate.update(insertSql, param, keyHolder);
        // getKey() requires a single generated key column; the returned Number is narrowed with
        // intValue(), so a key of 42 comes back as the Integer 42.
        return keyHolder.getKey().intValue();
    }

    /**
     * Gets the repository setting details.
     *
     * @param projectId
     *            the project id
     * @return the repository setting details
     */
    @Override
    public RepositorySettingModel getRepositorySettingDetail(Integer projectId) {
        // Selects every column, but the mapper reads only the named ones, so extra columns such as
        // sync_date are ignored.
        String queryGetSvnSetting = "select * from plugin_mst_repository_settings where project_id = :projectId";
        SqlParameterSource paramSource = new MapSqlParameterSource("projectId",
                projectId);
        try {
            // queryForObject expects exactly one row: no row raises
            // EmptyResultDataAccessException, handled below, while several rows raise
            // IncorrectResultSizeDataAccessException, which is not caught, so at most one settings
            // row per project is assumed.
            return namedJdbcTemplate.queryForObject(queryGetSvnSetting, paramSource,
                    new RowMapper<RepositorySettingModel>() {

                        @Override
                        public RepositorySettingModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                            RepositorySettingModel svnSettingModel = new RepositorySettingModel();
                            svnSettingModel.setRepositoryId(rs.getInt("repo_id"));
                            svnSettingModel.setProjectId(rs.getInt("project_id"));
                            svnSettingModel.setRepoSettingEnable(rs.getInt("setting_enable"));
                            // ResultSet.getInt returns 0 for SQL NULL, so a disabled setting saved
                            // with NULL type and port reads back with both as 0 rather than null.
                            svnSettingModel.setRepoType(rs.getInt("repository_type"));
                            svnSettingModel.setRepositoryPath(rs.getString("repository_path"));
                            svnSettingModel.setRepoUserName(rs.getString("username"));
                            svnSettingModel.setRepoPassword(rs.getString("password"));
                            svnSettingModel.setRepoPrivateKey(rs.getString("private_key"));
                            svnSettingModel.setRepoPassPhrase(rs.getString("passphrase"));
                            svnSettingModel.setPortNumber(rs.getInt("port_number"));
                            return svnSettingModel;
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            // A project with no settings row yields null, so callers must check the result before
            // use.
            return null;
        }

    }

    /**
     * Update Repository setting.
     *
     * @param repositorySettingModel
     *            the repository setting model
     */
    @Override
    public void updateRepositorySetting(RepositorySettingModel repositorySettingModel) {
        StringBuilder updateSql = new StringBuilder();
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Set parameter
        if (repositorySettingModel.getRepoSettingEnable() == 0) {
            updateSql.append("update plugin_mst_repository_settings set setting_enable = :repoEnable, ");
            updateSql.append("update_date = :updateDate, update_user = :updateUser");
            param.addValue("repoEnable", repositorySettingModel.getRepoSettingEnable());
            param.addValue("updateDate", new Date());
            param.addValue("updateUser", repositorySettingModel.getUserId());
        } else {
            // Enabling overwrites every connection column and binds nulls from the model as SQL
            // NULL, so any field the caller leaves unset is cleared.
            updateSql.append("update plugin_mst_repository_settings set setting_enable = :repoEnable, ")
                    .append("repository_type = :repoType, ")
                    .append("repository_path = :repositoryPath, ")
                    .append("username = :repoUserName, ")
                    .append("password = :repoPassword,")
                    .append("private_key = :repoPrivateKey, ")
                    .append("passphrase = :repoPassPhrase, ")
                    .append("port_number = :portNumber, ")
                    .append("update_date = :updateDate, ")
                    .append("update_user = :updateUser");
            param.addValue("repoEnable", repositorySettingModel.getRepoSettingEnable());
            param.addValue("repoType", repositorySettingModel.getRepoType());
            param.addValue("repositoryPath", repositorySettingModel.getRepositoryPath());
            param.addValue("repoUserName", repositorySettingModel.getRepoUserName());
            param.addValue("repoPassword", repositorySettingModel.getRepoPassword());
            param.addValue("repoPrivateKey", repositorySettingModel.getRepoPrivateKey());
            param.addValue("repoPassPhrase", repositorySettingModel.getRepoPassPhrase());
            if(repositorySettingModel.getPortNumber() != null){
                param.addValue("portNumber", repositorySettingModel.getPortNumber());
            } else {
                param.addValue("portNumber", null);
            }
            param.addValue("updateDate", new Date());
            param.addValue("updateUser", repositorySettingModel.getUserId());

        }
        // Add condition
        updateSql.append(" where project_id = :projectId");
        // The WHERE clause is appended after either SET list and matches by project, so every row
        // for that project changes; an unknown project updates nothing and raises no error.
        param.addValue("projectId", repositorySettingModel.getProjectId());
        // Execute query
        namedJdbcTemplate.update(updateSql.toString(), param);
    }

    /**
     * Gets the repository synch error details.
     *
     *
     * @param svnId
     *            the repository id
     * @return the repository synch error details
     */
    @Override
    public List<RepoSynchErrorModel> getRepositorySynchErrorDetails(Integer svnId) {
        // Errors are looked up by repository id, not project id.
        String queryGetSvnErros = "select * from plugin_mst_repository_error where repo_id = :repoId";
        SqlParameterSource paramSource = new MapSqlParameterSource("repoId",
                svnId);
        // The catch block returns this list, so an EmptyResultDataAccessException reaches the
        // caller as an empty list.
        List<RepoSynchErrorModel> listSvnErrorModel = new ArrayList<RepoSynchErrorModel>();
        try {
            listSvnErrorModel = namedJdbcTemplate.query(queryGetSvnErros,
                    paramSource, new RepoSynchErrorExtractor());
            return listSvnErrorModel;
        } catch (EmptyResultDataAccessException e) {
            return listSvnErrorModel;
        }
    }

    /**
     * Insert repository Sync Erros.
     *
     * @param svnErrorModel
     *            the repository error model
     */
    @Override
    public void insertRepositorySyncErros(RepoSynchErrorModel svnErrorModel) {
        // Deletes all earlier errors for the repository before inserting, so without a concurrent
        // writer the repository ends up with just this one error row; the delete and insert are
        // separate statements and share a transaction only if the caller provides one.
        clearRepositorySynchErros(svnErrorModel.getRepoId());
        String insertErrorInfoSql = "insert into plugin_mst_repository_error("
                + "repo_id, " + "error_id," + "update_date," + "error_info_en,"
                + "error_info_ja) " + " values(:repoId,:errorId,:updateDate,:errorTextEn,:errorTextJa)";
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Set parameter
        param.addValue("repoId", svnErrorModel.getRepoId());
        param.addValue("errorId", svnErrorModel.getErrorId());
        // This timestamp comes from the JVM clock, whereas updateSyncDate uses the database's
        // now().
        param.addValue("updateDate", new Date());
        param.addValue("errorTextEn", svnErrorModel.getErrorMsgEn());
        param.addValue("errorTextJa", svnErrorModel.getErrorMsgJa());

        // Execute query
        namedJdbcTemplate.update(insertErrorInfoSql, param);
    }

    /**
     * Clear repository synch erros.
     *
     * @param repositoryId
     *            the repository id
     */
    @Override
    public void clearRepositorySynchErros(Integer repositoryId) {
        // Uses a positional parameter on the plain JdbcTemplate; a repository with no errors
        // simply deletes zero rows.
        jdbcTemplate.update("delete from plugin_mst_repository_error where repo_id=?",
                repositoryId);
    }

    /**
     * Update the sync time of repository
     *
     * @param repoId
     *            the repository id
     */
    @Override
    public void updateSyncDate(Integer repoId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("repoId", repoId);
        // now() is evaluated by the database server, so sync_date follows the database clock; a
        // repoId with no row changes nothing.
        namedJdbcTemplate.update("UPDATE plugin_mst_repository_settings SET sync_date=now() WHERE repo_id=:repoId",
                param);
    }

    /**
     * Lock the repository
     *
     * @param repositoryId
     *            the repository id
     */
    @Override
    public void lockRepo(Integer repositoryId) throws CatPluginException {
        // If changing the timeout fails, the error is swallowed and the lock below waits for the
        // normal session timeout instead of failing at once.
        try {
            // Do not wait for the row lock
            jdbcTemplate.update("set session innodb_lock_wait_timeout = 0");
        } catch (Exception e) {
            //ignore 
        }
        // SELECT ... FOR UPDATE takes an exclusive row lock that InnoDB holds until the
        // surrounding transaction ends, so it serializes only callers running inside a
        // transaction.
        String sql = "select repo_id from plugin_mst_repository_settings where repo_id=:repoId for update";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource("repoId", repositoryId);

        // Lock the record
        try {
            // The selected value is discarded because the query runs only for its lock; a missing
            // row raises EmptyResultDataAccessException, which is not caught here.
            namedJdbcTemplate.queryForObject(sql, sqlParameterSource, Integer.class);
        } catch (CannotAcquireLockException e) {
            // A lock held by another session surfaces at once as CannotAcquireLockException
            // because of the zero wait, and is rethrown as the plugin's own exception.
            throw new CatPluginException(1);
        } finally {
            // Runs on every exit path and restores the session timeout to the server's global
            // default, so later statements on the same connection wait normally; errors here are
            // ignored.
            try {
                jdbcTemplate.update( " set session  innodb_lock_wait_timeout  = @@global.innodb_lock_wait_timeout");
            } catch (Exception e) {
                //ignore 
            }
        }
    }


}
