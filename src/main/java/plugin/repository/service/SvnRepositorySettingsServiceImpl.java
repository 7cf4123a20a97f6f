package plugin.repository.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.catcloud.plugin.CATLogger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepoCommitHistoryDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.RepositorySVNAPIUtility;

/**
 * Reads and writes the per-project repository settings, and clears stored history when the tracked
 * repository changes.
 */
@Service
public class SvnRepositorySettingsServiceImpl implements SvnRepositorySettingsService {

	@Autowired
	private SvnRepositorySettingsDao svnSettingsDao;
	
	@Autowired
	private SvnRepoCommitHistoryDao svnHistoryDao;
	@Autowired
	private CATLogger catLogger;

	/**
	 * This method is used to create the repository setting.
	 * 
	 */
	@Override
	@Transactional
	public void createRepositorySettings(RepoSettingDto svnSettingDto, Locale locale) throws Exception {				
		// Looked up by project id: no row means create, an existing row means update.
		RepositorySettingModel repoSettingModel = svnSettingsDao.getRepositorySettingDetail(svnSettingDto.getProjectId());		
		if (repoSettingModel == null) {
			Integer generatedRepoId = svnSettingsDao.saveRepositorySetting(PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto));
			// The generated id is written back into the caller's DTO, which can then be passed
			// straight to a sync.
			svnSettingDto.setRepoId(generatedRepoId);
		} else {
			/*
			 * If any existing settings exist then the update the details. 
			 */
			svnSettingsDao.updateRepositorySetting(PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto));
			// The id comes from the stored row, since the incoming DTO may not carry it.
			svnSettingDto.setRepoId(repoSettingModel.getRepositoryId());
			
			// History is kept only when the setting stays enabled with the same path. A flag of 0
			// clears it on every save, even if it was already disabled.
			if (svnSettingDto.getSettingEnableFlag().equals(0)) {
				/**
				 * Delete all previous records (history and files)
				 * in case the setting is disabled.
				 */			
				deleteRepositoryHistoryAndFiles(repoSettingModel.getRepositoryId());
			} else if ((repoSettingModel.getRepoSettingEnable().equals(0) && svnSettingDto.getSettingEnableFlag().equals(1))
					|| !repoSettingModel.getRepositoryPath().equals(svnSettingDto.getRepositoryPath())) {
				/**
				 * If the setting is re-enabled or the Repository URL is changed,
				 *  Delete all previous records (history and files).
				 */
				deleteRepositoryHistoryAndFiles(repoSettingModel.getRepositoryId());
			}
		}
	}

	/**
	 * This method is used to get the repository setting based on the project id.
	 * 
	 */
	@Override
	@Transactional
	public RepoSettingDto getRepositorySetting(Integer projectId) {
		RepositorySettingModel repositorySettingModel = svnSettingsDao.getRepositorySettingDetail(projectId);
		if(repositorySettingModel != null){
			return PluginRepositoryConverter.convertRepoSettingModelToDto(repositorySettingModel);
		}
		// Callers must handle null for projects without a setting.
		return null;
	}

	/**
	 * This method is used to update the repository setting details.
	 */
	@Override
	@Transactional
	public void updateRepositorySetting(RepoSettingDto svnSettingDto) {
		svnSettingsDao.updateRepositorySetting(PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto));		
	}
	
	/**
	 * This method is used fetch repository errors based on the repository ID.
	 */
	@Override
	@Transactional
	public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer svnId, Locale locale) {
		List<RepoSynchErrorModel> listSvnErrorModel = svnSettingsDao.getRepositorySynchErrorDetails(svnId);
		List<RepoSynchErrorDto> listSvnErrorDto = new ArrayList<RepoSynchErrorDto>();
		for (RepoSynchErrorModel svnErrorModel : listSvnErrorModel) {
			RepoSynchErrorDto svnErrorDto = PluginRepositoryConverter.convertRepoSynchErrorModelToDto(svnErrorModel, locale);
			// Created per row because SimpleDateFormat is not thread-safe. It formats in the JVM
			// default time zone, with 24-hour hours.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			svnErrorDto.setFormattedUpadteDate(df.format(svnErrorDto.getUpdateDate()));
			listSvnErrorDto.add(svnErrorDto);
		}
		return listSvnErrorDto;
	}
	
	/**
	 * This method is used to test an existing repository path.
	 */
	@Override
	@Transactional
	public String testRepositoryWithErros(RepoSettingDto svnSettingDto, Locale locale) {
		Logger logger = catLogger.getLogger();
		logger.info("Test SVN Setting starts for repository :" + svnSettingDto.getRepositoryPath());
		String errorMsg = "";
		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		RepositorySVNAPIUtility.setupLibrary(svnSettingDto, logger);
		// The repository handle is discarded; only the error DTO filled by the call matters here.
		RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, 0l, locale, logger);
		
		if (repoErrorDto.getErrorId() != null) {
			// Only language "en" gets English; every other locale gets the Ja message. No error
			// gives "".
			if (locale.getLanguage().equals("en")) {
				errorMsg = repoErrorDto.getErrorMsgEn();
			} else {
				errorMsg = repoErrorDto.getErrorMsgJa();
			}
		}
		return errorMsg;
	}
	
	/**
	 * Delete all previous records (history and files).
	 * 
	 * @param repositoryId
	 */
	@Override
	@Transactional
	public void deleteRepositoryHistoryAndFiles(Integer repositoryId) {		

		// All three deletes are keyed by repository id: file rows first, then commit rows, then
		// bug relations.
		svnHistoryDao.deleteRepositoryCommitHistoryFile(repositoryId);
		svnHistoryDao.deleteRepositoryCommitHistory(repositoryId);
		svnHistoryDao.deletePluginTranBug(repositoryId);
	}
	
	/**
	 * Not transactional itself, so when called during a sync it runs inside that sync's
	 * transaction.
	 */
	@Override
	public void updateSyncDate(Integer repoId){
		svnSettingsDao.updateSyncDate(repoId);
	}
		
}
