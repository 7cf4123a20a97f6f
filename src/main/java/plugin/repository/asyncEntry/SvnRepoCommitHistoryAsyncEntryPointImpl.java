/*
 * Runs the SVN commit-history integration on Spring's async executor and turns failures into
 * stored synch-error records instead of rethrowing them. initialIntegration first initializes the
 * given AsyncContext and delegates to SvnRepoCommitHistoryService. On a caught failure it fills a
 * RepoSynchErrorDto through RepositorySVNAPIUtility.setSynchErrors and saves it through the same
 * service.
 */
package plugin.repository.asyncEntry;

import java.util.Locale;
import java.util.concurrent.Future;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.async.AsyncContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.service.SvnRepoCommitHistoryService;
import plugin.repository.util.CatPluginException;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

/**
 * Integrate svn History data with backlog
 *
 */
@Component
public class SvnRepoCommitHistoryAsyncEntryPointImpl implements SvnRepoCommitHistoryAsyncEntryPoint {

    /** Commit history service */
    @Autowired
    private SvnRepoCommitHistoryService svnRepoCommitHistoryService;

    /** backlog logger */
    @Autowired
    private CATLogger catLogger;

    /**
     * Runs the integration asynchronously and records a synch error when it fails.
     */
    @Override
    @Async
    public Future<Void> initialIntegration(AsyncContext asyncContext, RepoSettingDto svnSettingDto, Locale lang) {
        // This runs before any work so the async context is set up on the worker thread. The error
        // DTO is created up front so that either catch branch can fill it.
        asyncContext.initializeAsync();
        RepoSynchErrorDto repoSynchErrorDto = new RepoSynchErrorDto();
        try {
            svnRepoCommitHistoryService.initialIntegration(svnSettingDto, lang);
        } catch (CatPluginException e) {
            // Only error code 1 is saved, with the REPO_SYNCH_ERROR_LOCK_ACQ message. A
            // CatPluginException with any other code is only logged.
            if (e.getErrorCode() == 1) {
                RepositorySVNAPIUtility.setSynchErrors(repoSynchErrorDto, svnSettingDto.getRepoId(),
                        RepositoryPluginConstant.REPO_SYNCH_ERROR_LOCK_ACQ, lang);
                svnRepoCommitHistoryService.insertRepositoryError(repoSynchErrorDto);
            }
            catLogger.getLogger().error(e);
        } catch (Exception e) {
            RepositorySVNAPIUtility.setSynchErrors(repoSynchErrorDto, svnSettingDto.getRepoId(),
                    RepositoryPluginConstant.REPO_SYNCH_SYSTEM_ERROR, lang);
            svnRepoCommitHistoryService.insertRepositoryError(repoSynchErrorDto);
            catLogger.getLogger().error(e);
        }

        // Success and every caught failure both complete the future with null, so the result does
        // not show whether the integration succeeded.
        return new AsyncResult<Void>(null);
    }

}
