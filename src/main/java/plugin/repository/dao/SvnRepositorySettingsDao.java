package plugin.repository.dao;

import java.util.List;

import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CatPluginException;

/**
 * This dao interface is used to communicate with database to fetch
 * repository settings from database and to insert values into database
 *
 */
public interface SvnRepositorySettingsDao {

    /**
     * save repository setting details
     * @param repositorySetting details which needs to insert into database
     * @return id of inserted row
     */
    Integer saveRepositorySetting(RepositorySettingModel repositorySetting);

    /**
     * retrieve repository details of a particular record
     * @param projectId - project_id of particular record in plugin_mst_repository_settings
     * @return details for selected @projectId
     */
    RepositorySettingModel getRepositorySettingDetail(Integer projectId);

    /**
     * update repository setting
     * @param repositorySetting - details which needs to be updated
     */
    void updateRepositorySetting(RepositorySettingModel  repositorySetting);

    /**
     *
     * @param repoId - selected record id
     * @return list of Recent sync error details
     */
    List<RepoSynchErrorModel> getRepositorySynchErrorDetails(Integer repoId) ;

    /**
     * insert reposynch error details
     * @param repoSynchErrorModel - sync error details to be inserted
     */
    void insertRepositorySyncErros(RepoSynchErrorModel repoSynchErrorModel);

    /**
     * delete old error details before syncing
     * @param repoId - selected repository id
     */
    public void clearRepositorySynchErros(Integer repoId);

    /**
     * update last sync date
     * @param repoId - selected repository id
     */
    void updateSyncDate(Integer repoId);

    /**
     * locks the record for edit
     * @param repoId - repository id
     * @throws CatPluginException if the record cannot be locked
     * */
    public void lockRepo(Integer repoId) throws CatPluginException;
}
