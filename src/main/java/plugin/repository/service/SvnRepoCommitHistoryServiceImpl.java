/*
 * Pulls Subversion log entries from the last stored revision onward and keeps each commit whose
 * message contains the project key followed by a digit, storing it with its changed non-directory
 * paths. getUpdatedRepositoryData drives a sync: it locks the repository row, connects, records or
 * clears the sync error, collects matching commits, saves them through
 * insertRepositoryCommitHistory, then runs insertPluginTranBug and stamps the sync date.
 * getRepositoryCommitHistory reads stored commits back with their file lists.
 * getRepositoryCommitFileContents fetches a file's text at a revision and at the one before it for
 * a diff, capped at a maximum size.
 */
package plugin.repository.service;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.catcloud.plugin.CATLogger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.io.SVNRepository;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepoCommitHistoryDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.LimitOverException;
import plugin.repository.util.LimitedByteArrayOutputStream;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

@Service
public class SvnRepoCommitHistoryServiceImpl implements SvnRepoCommitHistoryService {
	@Autowired
	private SvnRepoCommitHistoryDao svnHistoryDao;

	@Autowired
	private SvnRepositorySettingsService svnSettingsService;

	@Autowired
	private SvnRepositorySettingsDao svnSettingsDao;

	@Autowired
	private CATLogger catLogger;

	@Override
	public Long getLatestRevisionId(Integer repoId) {
		// initialIntegration passes this value straight on as the start revision, and the sync
		// loop calls equals on it for every log entry, so a null here fails once any entry exists.
		return svnHistoryDao.getLastRevisionIdFromDB(repoId);
	}

	/**
	 * This method is used to insert all the commit history into database.
	 *
	 */
	@Override
	@Transactional
	public void insertRepositoryCommitHistory(List<RepoCommitHistoryDto> listCommitHistoryDto) {
		// A null or empty list writes nothing.
		if (null != listCommitHistoryDto && listCommitHistoryDto.size() > 0) {

			List<RepoCommitHistoryModel> listcommitHistoryModel = PluginRepositoryConverter.convertListRepoCommitHistoryDtoToModelWithFile(listCommitHistoryDto);
			// Commit rows go in before their file rows, and the file rows are taken from the
			// converted models rather than from the DTOs.
			svnHistoryDao.insertRepositoryCommitHistory(listcommitHistoryModel);

			// File rows from every commit are flattened into one list so the DAO receives them in
			// a single call.
			List<RepoCommitHistoryFileModel> listcommitHistoryFileModel = new ArrayList<RepoCommitHistoryFileModel>();
			for (RepoCommitHistoryModel commitHistoryModel : listcommitHistoryModel) {
				listcommitHistoryFileModel.addAll(commitHistoryModel.getListCommitHistoryFileModel());
			}

			svnHistoryDao.insertRepositoryCommitHistoryFile(listcommitHistoryFileModel);
		}
	}

	/**
	 * This method is used get commit history from database based on the BugId
	 */
	@Override
	public List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer repoId, Integer bugId, Locale locale) {
		List<RepoCommitHistoryModel> svnHistoryModels = svnHistoryDao.getRepositoryCommitRecords(repoId, bugId);
		List<RepoCommitHistoryDto> listRepoCommitHistoryDto = PluginRepositoryConverter.convertRepoCommitHistoryModelToDto(svnHistoryModels);
		for (RepoCommitHistoryDto repoCommitHistoryDto : listRepoCommitHistoryDto) {
			// One file query per commit, so N commits cost N+1 DAO calls.
			List<RepoCommitHistoryFileModel> pluginTranSvnFileModels = svnHistoryDao.getRepositoryCommitFileRecords(repoCommitHistoryDto.getRepositoryId(),
					repoCommitHistoryDto.getRevision());

			List<RepoCommitHistoryFileDto> listCommitHistoryFileDto = PluginRepositoryConverter.convertRepoCommitHistoryFileModeltoDto(pluginTranSvnFileModels);
			repoCommitHistoryDto.setListRepoCommitFileDto(listCommitHistoryFileDto);
			// The label is the file count, a space, then the locale-dependent word from
			// CommonUtils; for 3 files it starts with "3 ".
			repoCommitHistoryDto
					.setFileSizeLabel(listCommitHistoryFileDto.size() + " " + CommonUtils.getFileLabel(listCommitHistoryFileDto, locale));
		}
		return listRepoCommitHistoryDto;
	}

	/**
	 * This method is used for initial data fetching from the repository,
	 * starting at the latest revision stored in the database.
	 *
	 */
	@Override
	@Transactional
	public void initialIntegration(RepoSettingDto svnSettingDto, Locale locale) throws Exception {

		Long startRevision = getLatestRevisionId(svnSettingDto.getRepoId());

		// The key gets a trailing "-", so a key of ABC looks for text such as ABC-12 in messages;
		// a null bugId is handed on to insertPluginTranBug.
		getUpdatedRepositoryData(svnSettingDto, svnSettingDto.getProjectkey() + "-",  startRevision, null, locale);
	}

	@Override
	@Transactional
	public void getUpdatedRepositoryData(RepoSettingDto svnSettingDto, String projectKey, Long startRevision, Integer bugId, Locale locale) throws Exception {
		// lock for table. if lock is failed, it will wait here.
		svnSettingsDao.lockRepo(svnSettingDto.getRepoId());

		Logger logger = catLogger.getLogger();
		int projectId = svnSettingDto.getProjectId();
		logger.info("[SVNPlugin] project=" + projectId + " Update repository data start. ready to flag... startRevision=" + startRevision);
		long t1 = System.currentTimeMillis();

		logger.info("[SVNPlugin] project=" + projectId + " Update repository data start. got sync flag." + " time=" + (System.currentTimeMillis() - t1) + "[ms]");
		t1 = System.currentTimeMillis();

		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		RepositorySVNAPIUtility.setupLibrary(svnSettingDto, logger);
		long endRevision = -1;
		// On a connection problem this fills repoErrorDto, and the caller then relies on a null
		// repository to stop.
		SVNRepository repository = RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, startRevision, locale, logger);
		// The error table is rewritten on every attempt, either with the new error or cleared, so
		// it shows only the latest outcome.
		if (repoErrorDto.getErrorId() != null) {
			svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSynchErrorDtoToModel(repoErrorDto));
		} else {
			// error cleared.
			svnSettingsDao.clearRepositorySynchErros(svnSettingDto.getRepoId());
		}

		// The return comes after the error is persisted; the sync date is not updated on this
		// path, nor when the log entries are null.
		if (repository == null) {
			return;
		}

		Collection logEntries = RepositorySVNAPIUtility.getSvnLogEntries(svnSettingDto, repository, startRevision, endRevision, logger);

		if (logEntries == null) {
			return;
		}

		List<RepoCommitHistoryDto> listRepoCommitHistoryDto = new ArrayList<RepoCommitHistoryDto>();

		RepoCommitHistoryDto repoCommitHistoryDto;
		Iterator entries = logEntries.iterator();
		while (entries.hasNext()) {
			repoCommitHistoryDto = new RepoCommitHistoryDto();
			SVNLogEntry logEntry = (SVNLogEntry) entries.next();

			// The log range includes the start revision, which was stored by an earlier run; for
			// example, if 120 was the last stored revision, entry 120 is skipped and 121 onward
			// are checked.
			if (!startRevision.equals(logEntry.getRevision())) {
				// The start revision has been added already. So do not take it
				// into consideration here.
				String revisionComment = logEntry.getMessage();

				// Pattern to find the bug ID in the commit message.
				Pattern word = Pattern.compile(projectKey + "[0-9]");

				// projectKey is used as a regex without quoting, so any regex characters in it act
				// as syntax; find matches anywhere in the message, not only at its start.
				Matcher match = word.matcher(revisionComment);
				// Based on RegEx pattern created above, check for the bug ID in
				// the comment.
				// If found, collect the commit and its changed files for insertion.
				if (match.find()) {
					logger.info("Found bug Id with Revision :: " + logEntry.getRevision() + " " + logEntry.getMessage());
					repoCommitHistoryDto.setRepositoryId(svnSettingDto.getRepoId());
					repoCommitHistoryDto.setRevision(logEntry.getRevision());
					repoCommitHistoryDto.setAuthor(logEntry.getAuthor());
					repoCommitHistoryDto.setDate(logEntry.getDate());
					// Messages longer than COMMIT_MESSAGE_LIMIT are cut to exactly that many
					// characters.
					if (revisionComment.length() > RepositoryPluginConstant.COMMIT_MESSAGE_LIMIT) {
						repoCommitHistoryDto.setMessage(revisionComment.substring(0, RepositoryPluginConstant.COMMIT_MESSAGE_LIMIT));
					} else {
						repoCommitHistoryDto.setMessage(revisionComment);
					}
					ArrayList<RepoCommitHistoryFileDto> listPluginTranSvnFileDto = new ArrayList<RepoCommitHistoryFileDto>();
					if (logEntry.getChangedPaths().size() > 0) {
						Set changedPathsSet = logEntry.getChangedPaths().keySet();
						Iterator changedPaths = changedPathsSet.iterator();
						while (changedPaths.hasNext()) {
							SVNLogEntryPath entryPath = logEntry.getChangedPaths().get(changedPaths.next());
							SVNNodeKind nodeKind = entryPath.getKind();
							// Only entries of kind NONE and DIR are dropped, so FILE and UNKNOWN
							// entries are both recorded.
							if ((nodeKind != SVNNodeKind.NONE) && (nodeKind != SVNNodeKind.DIR)) {
								RepoCommitHistoryFileDto repoCommitHistoryFileDto = new RepoCommitHistoryFileDto();

								repoCommitHistoryFileDto.setRepositoryRevision(logEntry.getRevision());
								repoCommitHistoryFileDto.setFileName(entryPath.getPath());

								// The change type is the single SVN action character, such as A, M
								// or D, passed as a string.
								CommonUtils.setFileTypeDetails(Character.toString(entryPath.getType()), repoCommitHistoryFileDto);
								repoCommitHistoryFileDto.setLineCountDetailed("0");
								listPluginTranSvnFileDto.add(repoCommitHistoryFileDto);
							}
						}
					}
					repoCommitHistoryDto.setListRepoCommitFileDto(listPluginTranSvnFileDto);
					// Commits whose message has no match are never stored, and their files are not
					// read.
					listRepoCommitHistoryDto.add(repoCommitHistoryDto);
				}
			}
		}
		logger.info("[SVNPlugin] project=" + projectId + " Got latest commit size=" + listRepoCommitHistoryDto.size() + ". time=" + (System.currentTimeMillis() - t1)
				+ "[ms]");
		// When nothing matched, t1 is not reset, so the following "Finished" time also covers the
		// log scan.
		if (listRepoCommitHistoryDto.size() > 0) {
			logger.info("[SVNPlugin] project=" + projectId + " Start: insert commit logs, logs=" + listRepoCommitHistoryDto.size());
			t1 = System.currentTimeMillis();
			insertRepositoryCommitHistory(listRepoCommitHistoryDto);
		}
		logger.info("[SVNPlugin] project=" + projectId + " Finished: insert commit logs," + " time=" + (System.currentTimeMillis() - t1) + "[ms]");

		logger.info("[SVNPlugin] project=" + projectId + " Start: insert bug relation");
		t1 = System.currentTimeMillis();
		// The bug relation insert runs on every sync that obtained log entries, even when no new
		// commit was stored.
		int insertCount = this.insertPluginTranBug(projectKey, projectId, bugId);
		logger.info("[SVNPlugin] project=" + projectId + " Finished: insert bug relation, insert=" + insertCount + ", time="
				+ (System.currentTimeMillis() - t1) + "[ms]");
		
		// update last sync time
		svnSettingsService.updateSyncDate(svnSettingDto.getRepoId());
		

		logger.info("[SVNPlugin] project=" + projectId + " Update repository data finished.");

	}

	@Override
	@Transactional
	public RepoCommitHistoryFileDto getRepositoryCommitFileContents(Long endRevision, Integer projectId, String filePath,
			Integer fileType, Locale locale) {
		Logger logger = catLogger.getLogger();
		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		// With no settings for the project, an empty DTO is returned and nothing is read from the
		// repository.
		RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySetting(projectId);
		if (null == svnSettingDto) {
			return new RepoCommitHistoryFileDto();
		}
		SVNRepository repository = RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, 0L, locale, logger);
		// This path only records an error and returns an empty DTO; unlike the sync, it never
		// clears earlier errors.
		if (repoErrorDto.getErrorId() != null) {
			svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSynchErrorDtoToModel(repoErrorDto));
			return new RepoCommitHistoryFileDto();
		}
		RepoCommitHistoryFileDto svnFileDto = new RepoCommitHistoryFileDto();
		// Floors the previous revision at -1; for example, endRevision 5 gives 4, and endRevision
		// 0 gives -1.
		long prevRevision = endRevision - 1 > -1 ? endRevision - 1 : -1;
		readDiffFileContents(svnFileDto, repository, filePath, fileType, endRevision, prevRevision);
		return svnFileDto;
	}			

	/**
	 * Fills svnFileDto in place; the defaults set first remain whenever a read is skipped or
	 * fails.
	 */
	private void readDiffFileContents(RepoCommitHistoryFileDto svnFileDto, SVNRepository repository, String fileNameWithPath, Integer fileType,
			long targetRevision, long prevRevision) {
		String CHARSET = "UTF-8";

		svnFileDto.setFileName(CommonUtils.substringAfterLast(fileNameWithPath, "/"));
		svnFileDto.setNewFileContents("");
		svnFileDto.setOldFileContents("");
		svnFileDto.setRepositoryRevision(targetRevision);
		svnFileDto.setPreviousRepoRevision(0L);

		try {

			// One buffer capped at MAX_FILE_SIZE is shared by both reads; going past the cap
			// throws LimitOverException, which marks the file oversize.
			LimitedByteArrayOutputStream out = new LimitedByteArrayOutputStream(RepositoryPluginConstant.MAX_FILE_SIZE);
			boolean isNewFileText = true;
			// New contents are read only for added or updated files.
			if ((fileType.equals(RepositoryPluginConstant.ADD_NEW_FILE)) || (fileType.equals(RepositoryPluginConstant.UPDATE_FILE))) {

				SVNProperties fileProp = new SVNProperties();
				RepositorySVNAPIUtility.getRevisionIdFileContets(repository, fileNameWithPath, fileProp, targetRevision, out);
				String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
				// In SVNKit, a file with no svn:mime-type counts as text; a binary file keeps its
				// empty contents and makes the format invalid.
				isNewFileText = SVNProperty.isTextMimeType(mimeType);

				if (isNewFileText) {
					svnFileDto.setNewFileContents(out.toString(CHARSET));
				}
			}
			boolean isOldFileText = true;
			// Old contents, read at prevRevision, are needed only for updated or deleted files.
			if ((fileType.equals(RepositoryPluginConstant.UPDATE_FILE)) || (fileType.equals(RepositoryPluginConstant.DELETE_FILE))) {
				// The reset keeps the new file's bytes out of the old contents and restores the
				// full size budget.
				out.reset();

				SVNProperties fileProp = new SVNProperties();
				RepositorySVNAPIUtility.getRevisionIdFileContets(repository, fileNameWithPath, fileProp, prevRevision, out);
				String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
				isOldFileText = SVNProperty.isTextMimeType(mimeType);

				if (isOldFileText) {
					svnFileDto.setOldFileContents(out.toString(CHARSET));
				}

				// The previous revision stays 0 unless the old side was read.
				svnFileDto.setPreviousRepoRevision(prevRevision);

			}
			// Both flags start true, so an add is judged by its new side only and a delete by its
			// old side only; an update with a binary old version is invalid.
			if (isNewFileText && isOldFileText) {
				svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_VALID);
			} else {
				svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
			}
		} catch (LimitOverException e) {
			// If only the old side overflows, the new contents already set are kept alongside the
			// oversize flag.
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_OVERSIZE);
		} catch (UnsupportedEncodingException e) {
			Logger logger = this.catLogger.getLogger();
			logger.error("[SVNPlugin] UnsupportedEncoding for diff. rev=" + targetRevision + ", path=" + fileNameWithPath, e);
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
		} catch (SVNException e) {
			Logger logger = this.catLogger.getLogger();
			logger.error("[SVNPlugin] Could not read the file for diff. rev=" + targetRevision + ", path=" + fileNameWithPath, e);
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
		}
	}

	@Override
	@Transactional
	public void insertRepositoryError(RepoSynchErrorDto repoSynchErrorDto) {
		// Lets callers outside the sync loop record a sync error in the same table.
		svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSynchErrorDtoToModel(repoSynchErrorDto));
	}

	@Override
	@Transactional
	public int insertPluginTranBug(String projectKey, Integer projectId, Integer bugId) {
		// The DAO's returned count is only logged by the sync.
		return svnHistoryDao.insertPluginTranBug(projectKey, projectId, bugId);
	}
}
