/*
 * Contract for saving, reading and testing a project's repository settings, listing its sync
 * errors, wiping its stored history, and stamping its sync time, which the commit sync calls after
 * every run that obtains log entries.
 */
package plugin.repository.service;

import java.util.List;
import java.util.Locale;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

public interface SvnRepositorySettingsService {
	
	public void createRepositorySettings(RepoSettingDto svnSettingDto, Locale locale) throws Exception;
	
	public RepoSettingDto getRepositorySetting(Integer projectId);

	public void updateRepositorySetting(RepoSettingDto svnSettingDto);		
	
	public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer svnId, Locale locale);
	
	public String testRepositoryWithErros(RepoSettingDto svnSettingDto, Locale locale);
	
	public void deleteRepositoryHistoryAndFiles(Integer repoId);
	
	public void updateSyncDate(Integer repoId);
	
}
