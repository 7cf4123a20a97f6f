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
	 * @param bugId bugId
	 * @param revision revision
	 * @param locale locale
	 * @return commitList
	 */
	public List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer bugId, Integer revision, Locale locale);

	/**
	 * retrieve latest Revision Id
	 * @param bugId bugId
	 * @return
	 */
	public Long getLatestRevisionIdForBug(Integer bugId);

	/**
	 * retrieve updated Repository data
	 * @param repoSetting repoSetting
	 * @param fileContentDiffsStringDir fileContentDiffsStringDir
	 * @param bugId bugId
	 * @param maxId maxId
	 * @throws Exception Exception
	 */
	public void getUpdatedRepositoryData(RepoSettingDto repoSetting,
			String fileContentDiffsStringDir, Long maxId, Integer bugId, Locale locale)
			throws Exception;

	/**
	 * retrieve Repository Commit File Contents
	 * @param id id
	 * @param bugId bugId
	 * @param fileName fileName
	 * @param locale locale
	 * @param changeType changeType
	 * @return commitFile
	 */
	public RepoCommitHistoryFileDto getRepositoryCommitFileContents(
			Long id, Integer bugId, String fileName,
			Integer changeType, Locale locale);

	/**
	 * insert plugin tran bug
	 * @param bugHtml bugHtml
	 * @param bugId bugId
	 * @param maxId maxId
	 * @return counter
	 */
	public int insertPluginTranBug(String bugHtml, Integer bugId, Integer maxId);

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
