package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/*
 * interface related to Plugin Repository sync Commit History Service
 */
public interface SvnRepoCommitHistoryService {

	/**
	 * insert Repository Commit History
	 * @param commitHistoryList List<RepoCommitHistoryDto>
	 */
	public void insertRepositoryCommitHistory(
			List<RepoCommitHistoryDto> commitHistoryList);

	/**
	 * retrieve Repository Commit History
	 * @param repoId repoId
	 * @param bugId bugId
	 * @param locale locale
	 * @return commitList
	 */
	public List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer repoId, Integer bugId, Locale locale);

	/**
	 * retrieve latest Revision Id
	 * @param repoId repoId
	 * @return
	 */
	public Long getLatestRevisionId(Integer repoId);

	/**
	 * retrieve updated Repository data
	 * @param repoSetting repoSetting
	 * @param projectKey projectKey
	 * @param startRevision startRevision
	 * @param bugId bugId
	 * @throws Exception Exception
	 */
	public void getUpdatedRepositoryData(RepoSettingDto repoSetting,
			String projectKey, Long startRevision, Integer bugId, Locale locale)
			throws Exception;

	/**
	 * retrieve Repository Commit File Contents
	 * @param endRevision endRevision
	 * @param projectId projectId
	 * @param filePath filePath
	 * @param locale locale
	 * @param fileType fileType
	 * @return commitFile
	 */
	public RepoCommitHistoryFileDto getRepositoryCommitFileContents(
			Long endRevision, Integer projectId, String filePath,
			Integer fileType, Locale locale);

	/**
	 * insert plugin tran bug
	 * @param projectKey projectKey
	 * @param projectId projectId
	 * @param bugId bugId
	 * @return counter
	 */
	public int insertPluginTranBug(String projectKey, Integer projectId, Integer bugId);

	/**
	 * initial Integration
	 * @param repoSetting repoSetting
	 * @throws Exception exception
	 */
	public void initialIntegration(RepoSettingDto repoSetting, Locale locale)
			throws Exception;

	/**
	 * insert Repository Error
	 * @param repoSynchError repoSynchError
	 */
	public void insertRepositoryError(RepoSynchErrorDto repoSynchError);
}
