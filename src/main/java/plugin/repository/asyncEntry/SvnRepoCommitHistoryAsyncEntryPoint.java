package plugin.repository.asyncEntry;

import java.util.Locale;
import java.util.concurrent.Future;

import net.catcloud.plugin.async.AsyncContext;

import plugin.repository.dto.RepoSettingDto;

/**
 * Integrate svn History data with backlog
 *
 */
public interface SvnRepoCommitHistoryAsyncEntryPoint {

    /**
     * To call service for integration ScRepositorySetting data with backlog and
     * get svn commit history
     *
     * @param asyncContext the async context to initialize
     * @param svnSettingDto the repository setting
     * @param lang the locale used for error messages
     * @return a future completed when the integration has finished
     * @throws Exception
     */
    public Future<Void> initialIntegration(AsyncContext asyncContext, RepoSettingDto svnSettingDto, Locale lang)
            throws Exception;

}
