/*
 * Stores and reads the commit history of repositories in three tables: revisions, files changed
 * per revision, and links between revisions and bugs. Inserts follow a fixed order.
 * insertRepositoryCommitHistory writes each revision and copies its generated row id into that
 * revision's file models. insertRepositoryCommitHistoryFile then batch-writes those files with
 * that id as revision_id. insertPluginTranBug afterwards links new revisions to bugs by matching
 * commit messages. Deletes for a repository go the other way, since the file delete finds its rows
 * through the revision table. The SQL uses MySQL forms such as limit, ifnull, rlike and a joined
 * DELETE.
 */
package plugin.repository.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.rowMapper.RepoCommitHistoryExtractor;
import plugin.repository.rowMapper.RepoCommitHistoryFileExtractor;

/**
 * Implementation of {@link SvnRepoCommitHistoryDao}
 */
@Repository
public class SvnRepoCommitHistoryDaoImpl implements SvnRepoCommitHistoryDao {

    /**
     * Picks the revision with the latest commit date, not the highest revision number.
     */
    private static final String QUERY_LATEST_REVISION_ID =
            "SELECT ext_revision FROM plugin_tran_repository_revision WHERE repo_id=:repoId ORDER BY date DESC limit 1";
    private NamedParameterJdbcTemplate namedJdbcTemplate;
    private JdbcTemplate jdbcTemplate;
    /**
     * Callers pass the external revision number; the join turns it into the internal revision row
     * id that file rows point at.
     */
    private static final String QUERY_GET_COMMIT_FILE =
            "SELECT t1.id, t1.revision_id, t1.ext_file_name, t1.change_type, t1.line_count "
                    +" FROM plugin_tran_repository_file t1 "
                    +" join plugin_tran_repository_revision t2 on(t2.id = t1.revision_id)"
                    +" WHERE t2.ext_revision= :revisionId and t2.repo_id =:repoId "
                    +" ORDER BY id DESC ";

    @Autowired
    @Qualifier("dataSourceCust")
    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

    }

    /**
     * get last revision id from db
     *
     * @param repoId repository setting id
     * @return revision id
     */
    @Override
    public Long getLastRevisionIdFromDB(Integer repoId) {
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("repoId", repoId);
        try {
            // A repository with no stored revisions yields 0 instead of an exception.
            return namedJdbcTemplate.queryForObject(QUERY_LATEST_REVISION_ID, paramMap, Long.class);
        } catch (EmptyResultDataAccessException ex) {
            return 0L;
        }
    }

    /**
     * Insert repository commit history
     *
     * @param listcommitHistoryModel list of commit history
     */
    @Override
    public void insertRepositoryCommitHistory(
            List<RepoCommitHistoryModel> listcommitHistoryModel) {
        for (RepoCommitHistoryModel repoCommitHistoryModel : listcommitHistoryModel) {
            // A fresh holder for each revision, so each file list receives its own revision's
            // generated key.
            KeyHolder keyHolder = new GeneratedKeyHolder();
            String sql = "INSERT INTO plugin_tran_repository_revision "
                    + "(repo_id, ext_revision, author, date ,message)"
                    + " VALUES (:repoId, :revisionId, :author, :date, :message)";
            MapSqlParameterSource paramMap = new MapSqlParameterSource();
            paramMap.addValue("repoId", repoCommitHistoryModel.getRepositoryId());
            paramMap.addValue("revisionId", repoCommitHistoryModel.getRevision());
            paramMap.addValue("author", repoCommitHistoryModel.getAuthor());
            paramMap.addValue("date", repoCommitHistoryModel.getDate());
            paramMap.addValue("message", repoCommitHistoryModel.getMessage());
            namedJdbcTemplate.update(sql, paramMap, keyHolder);

            List<RepoCommitHistoryFileModel> listcommitHistoryFileModel =
                    repoCommitHistoryModel.getListCommitHistoryFileModel();
            for (RepoCommitHistoryFileModel commitHistoryFilemodel : listcommitHistoryFileModel) {
                // The file model's id field is reused to carry the parent revision's row id, which
                // insertRepositoryCommitHistoryFile writes as revision_id. For example, a revision
                // stored as row 42 gives all its files id 42, so this method must run before that
                // one.
                commitHistoryFilemodel.setId(keyHolder.getKey().intValue());
            }
        }
    }

    /**
     * insert into plugin_tran_bug
     *
     * @param projectKey - project key
     * @param projectId - id of selected project
     * @param bugId - id of a bug
     * @return number of rows inserted
     */
    @Override
    public int insertPluginTranBug(String projectKey, final Integer projectId, final Integer bugId) {
        // Considers every revision of a repository set up for the project against every bug of
        // that project. A link row is added when the revision's row id exceeds the highest one
        // already linked for that repository and bug (0 if none), so rerunning adds only newer
        // revisions. The message must contain the project key, the bug's alias id and then the end
        // or a non-digit, compared as binary so case counts. Key PRJ- and alias 12 give
        // PRJ-12($|[^0-9]), which matches "fix PRJ-12." but not "PRJ-123".
        String qryInsertplugTranBug = "INSERT into plugin_tran_bug (repo_id, bug_id,repo_revision_id) "
                    + "select r.repo_id, tb.bug_id, r.id from plugin_tran_repository_revision r "
                    + "join plugin_mst_repository_settings rs on (rs.repo_id = r.repo_id) "
                    + "join tran_bug tb on (tb.project_id = rs.project_id) "
                    + "where r.id > (select ifnull(max(tb1.repo_revision_id),0) "
                    + "from plugin_tran_bug tb1 "
                    + "where tb1.repo_id = r.repo_id "
                    + "and tb1.bug_id = tb.bug_id) "
                    + "and CAST(r.message  AS BINARY) rlike concat( :projectKey,tb.alias_bug_id,'($|[^0-9])' ) "
                    + "and rs.project_id = :projectId";
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("projectKey",projectKey);
        paramMap.addValue("projectId",projectId);
        // A null bugId links revisions for all bugs of the project; otherwise only that bug is
        // considered.
        if (bugId != null) {
            qryInsertplugTranBug = qryInsertplugTranBug + " and  tb.bug_id = :bugId";
            paramMap.addValue("bugId",bugId);
        }
        return namedJdbcTemplate.update(qryInsertplugTranBug, paramMap);
    }


    /**
     * Insert repository commit history file
     *
     * @param listCommitHistoryFileModel list of commit history file
     */
    @Override
    public void insertRepositoryCommitHistoryFile(
            final List<RepoCommitHistoryFileModel> listCommitHistoryFileModel) {
        String insertSql = "INSERT INTO plugin_tran_repository_file "
                + "(revision_id, ext_file_name, change_type, line_count)"
                + " VALUES (?, ?, ?, ?)";

        // getBatchSize returns the list size, so setValues runs once for each index from 0 to
        // size-1, and an empty list inserts nothing.
        jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                RepoCommitHistoryFileModel commitHistoryFileModel = listCommitHistoryFileModel.get(i);
                // This id is the revision row id set by insertRepositoryCommitHistory; setObject
                // with BIGINT lets a null id be written as SQL NULL.
                ps.setObject(1, commitHistoryFileModel.getId(), Types.BIGINT);
                ps.setString(2, commitHistoryFileModel.getFileName());
                ps.setInt(3, commitHistoryFileModel.getChangeType());
                // line_count receives the descriptive string from getLineCountDesc.
                ps.setString(4, commitHistoryFileModel.getLineCountDesc());
            }

            public int getBatchSize() {
                return listCommitHistoryFileModel.size();
            }
        });
    }

    /**
     * get repository commit records
     *
     * @param repoId setting id
     * @param bugId  bug id
     * @return list of RepoCommitHistoryModel
     */
    @Override
    public List<RepoCommitHistoryModel> getRepositoryCommitRecords(Integer repoId, Integer bugId) {
        // Bugs and revisions meet only through plugin_tran_bug, so only revisions already linked
        // by insertPluginTranBug appear. The bug filter sits in the join condition, and rows come
        // newest first.
        String queryCommitRecord = "SELECT p.repo_id, p.ext_revision, p.author, p.message, p.date "
                + "FROM plugin_tran_bug tb1 "
                + " JOIN plugin_tran_repository_revision p ON(tb1.repo_revision_id = p.id) "
                + " JOIN tran_bug tb on (tb.bug_id = tb1.bug_id) "
                + " and tb.bug_id = :bugId where tb1.repo_id = :repoId order by p.date DESC";
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("bugId", bugId);
        paramMap.addValue("repoId", repoId);
        try {
            return namedJdbcTemplate.query(queryCommitRecord, paramMap, new RepoCommitHistoryExtractor());
        } catch (EmptyResultDataAccessException ex) {
            // Null, not an empty list, is returned when this exception surfaces, so callers must
            // check for it.
            return null;
        }
    }

    /**
     * get repository commit file records
     *
     * @param repoId   setting id
     * @param revision revision id
     * @return List of RepoCommitHistoryFileModel
     */
    @Override
    public List<RepoCommitHistoryFileModel> getRepositoryCommitFileRecords(
            Integer repoId, Long revision) {
        MapSqlParameterSource paramMap = new MapSqlParameterSource();
        paramMap.addValue("revisionId", revision);
        paramMap.addValue("repoId", repoId);
        try {
            // Rows come back ordered by file row id descending and are turned into models by
            // RepoCommitHistoryFileExtractor.
            return namedJdbcTemplate.query(QUERY_GET_COMMIT_FILE, paramMap,
                    new RepoCommitHistoryFileExtractor());
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }


    /**
     * delete all commit history from plugin_tran_bug
     *
     * @param repositoryId repository setting id
     */
    @Override
    public void deletePluginTranBug(final Integer repositoryId) {
        // Matches on repo_id alone, so the links are cleared whether or not their revision rows
        // still exist.
        String qryDeleteCommitHistory = "DELETE FROM plugin_tran_bug WHERE repo_id = :repositoryId";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId", repositoryId);
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    /**
     * delete all commit history from plugin_tran_repository_revision
     *
     * @param repositoryId repository setting id
     */
    @Override
    public void deleteRepositoryCommitHistory(final Integer repositoryId) {
        String qryDeleteCommitHistory =
                "DELETE FROM plugin_tran_repository_revision WHERE repo_id = :repositoryId";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId", repositoryId);
        // Run this after deleteRepositoryCommitHistoryFile, because that delete finds file rows by
        // joining on these revision rows; removing revisions first would leave their files
        // undeleted.
        namedJdbcTemplate.update(qryDeleteCommitHistory, params);
    }

    /**
     * delete all commit history file from plugin_tran_repository_file
     *
     * @param repositoryId repository setting id
     */
    @Override
    public void deleteRepositoryCommitHistoryFile(final Integer repositoryId) {
        String qryDeleteCommitHistoryFile =
                "DELETE t1 FROM plugin_tran_repository_file t1"
                        +" JOIN plugin_tran_repository_revision t2 ON(t2.id = t1.revision_id)"
                        +" WHERE t2.repo_id = :repositoryId ";
        MapSqlParameterSource params = new MapSqlParameterSource("repositoryId", repositoryId);
        // Only files whose revision belongs to the repository are removed, and the DELETE t1 form
        // removes rows from the file table alone.
        namedJdbcTemplate.update(qryDeleteCommitHistoryFile, params);
    }
}
