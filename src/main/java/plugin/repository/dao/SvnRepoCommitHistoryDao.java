package plugin.repository.dao;

import java.util.List;

import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;

/*
 * This dao class is used to communicate with database to insert/delete/select repository commit history
 */
public interface SvnRepoCommitHistoryDao {

    /**
     * get last revision id from db
     *
     * @param repoId repository setting id
     * @return revision id
     */
    Long getLastRevisionIdFromDB(Integer repoId);

    /**
     * Insert repository commit history
     *
     * @param listcommitHistoryModel list of commit history
     */
    void insertRepositoryCommitHistory(List<RepoCommitHistoryModel> listcommitHistoryModel);

    /**
     * Insert repository commit history file
     *
     * @param listCommitHistoryFileModel list of commit history file
     */
    void insertRepositoryCommitHistoryFile(List<RepoCommitHistoryFileModel> listCommitHistoryFileModel);

    /**
     * get repository commit records
     *
     * @param repoId setting id
     * @param bugId  bug id
     * @return list of RepoCommitHistoryModel
     */
    List<RepoCommitHistoryModel> getRepositoryCommitRecords(Integer repoId, Integer bugId);

    /**
     * get repository commit file records
     *
     * @param repoId     setting id
     * @param revisionId revision id
     * @return List of RepoCommitHistoryFileModel
     */
    List<RepoCommitHistoryFileModel> getRepositoryCommitFileRecords(Integer repoId, Long revisionId);

    /**
     * delete all commit history from plugin_tran_repository_revision
     *
     * @param repositoryId repository setting id
     */
    void deleteRepositoryCommitHistory(Integer repositoryId);

    /**
     * delete all commit history file from plugin_tran_repository_file
     *
     * @param repositoryId repository setting id
     */
    void deleteRepositoryCommitHistoryFile(Integer repositoryId);

    /**
     * insert into plugin_tran_bug
     *
     * @param projectKey - project key
     * @param projectId  - id of selected project
     * @param bugId      id of a bug
     * @return number of rows inserted
     */
    int insertPluginTranBug(String projectKey, Integer projectId, Integer bugId);

    /**
     * delete all commit history from plugin_tran_bug
     *
     * @param repositoryId repository setting id
     */
    void deletePluginTranBug(Integer repositoryId);
}
