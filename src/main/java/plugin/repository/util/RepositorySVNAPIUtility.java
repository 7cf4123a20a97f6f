/*
 * Wraps SVNKit for repository synchronisation: setupLibrary registers the protocol driver for the
 * repository URL, and setSvnRepository then opens and authenticates a session, checks the path and
 * reads the latest revision. The returned session is passed to getSvnLogEntries,
 * getRevisionIdFileContets and getLinesChanged to read history, file contents and added/deleted
 * line counts. setSvnRepository does not throw on failure; it has setSynchErrors fill the caller's
 * RepoSynchErrorDto with an error id plus English and Japanese messages from the resource bundle,
 * then returns null. makeQueryMap separately turns a URL query string into a decoded key-value
 * map.
 */
package plugin.repository.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * Utility class for SVN plugin
 */

@Service
public class RepositorySVNAPIUtility
{
    /**
     * Initialize library with DAV, SVN, file protocols
     * 
     * @param svnSettingDto
     */
    public static void setupLibrary(final RepoSettingDto svnSettingDto, final Logger logger)
    {
        // For using over http:// and https://
        if (svnSettingDto.getRepositoryPath()
                .startsWith("http://")
                || svnSettingDto.getRepositoryPath()
                        .startsWith("https://"))
        {
            // Each branch registers the driver that SVNRepositoryFactory.create needs for that
            // scheme. Matching is by exact lower-case prefix, so an upper-case scheme falls
            // through to the error branch.
            DAVRepositoryFactory.setup();
        }
        // For using over svn:// and svn+xxx://
        else if (svnSettingDto.getRepositoryPath()
                .startsWith("svn://")
                || svnSettingDto.getRepositoryPath()
                        .startsWith("svn+ssh://"))
        {
            SVNRepositoryFactoryImpl.setup();
        }
        
        // For using over file:///
        else if (svnSettingDto.getRepositoryPath()
                .startsWith("file://"))
        {
            FSRepositoryFactory.setup();
        }
        else
        {
            // An unrecognised scheme is only logged: no driver is registered and nothing is
            // thrown, so the caller carries on without a driver for that URL.
            logger.error("Server URL should start with protocol. Valid protocols are  http , https ,svn  & svn+ssh");
        }
    }
    
    /**
     * Create a repository driver, based on URL scheme value.
     * 
     * @param svnSettingDto
     */
    public static SVNRepository setSvnRepository(final RepoSynchErrorDto repoErrorDto, final RepoSettingDto svnSettingDto,
            Long startRevision, final Locale locale, final Logger logger)
    {
        SVNRepository repository = null;
        long endRevision = -1; // HEAD (i.e. latest) revision
        
        try
        {
            ISVNAuthenticationManager authManager = null;
            // A malformed URL throws SVNException here, before any session exists, and is
            // classified by the first catch block below.
            final SVNURL url = SVNURL.parseURIEncoded(svnSettingDto.getRepositoryPath());
            // Creating Authentication object for svn over ssh
            if (svnSettingDto.getRepositoryPath()
                    .startsWith("svn+ssh://"))
            {
                // For svn+ssh, a private key, a non-zero port and a passphrase are all required.
                // If any is missing, the SSH required-field error is recorded and null is returned
                // without contacting the server. For example, a key and passphrase with port 0
                // still fail this check.
                if (((svnSettingDto.getRepoPrivateKeyString() == null || svnSettingDto.getRepoPrivateKeyString().isEmpty()) || svnSettingDto
                        .getPortNumber() == 0)
                        || (svnSettingDto.getRepoPassPhrase() == null || svnSettingDto.getRepoPassPhrase().isEmpty()))
                {
                    setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_SSH_REQFIELD, locale);
                    return null;
                }
                // SSH Credentials
                final SVNSSHAuthentication sshCredentials = new SVNSSHAuthentication(svnSettingDto.getRepoUserName(), svnSettingDto
                        .getRepoPrivateKeyString()
                        .toCharArray(), svnSettingDto.getRepoPassPhrase(), svnSettingDto.getPortNumber(), false, url, false);
                
                // Registering only user authcredentials like userName/Password to
                // Authentication Manager
                final SVNUserNameAuthentication authorNameCredentials = new SVNUserNameAuthentication(svnSettingDto
                        .getRepoUserName(), false);
                // Password is not empty will use password to do svn+ssh
                if (!svnSettingDto.getRepoPassword()
                        .equals(""))
                {
                    // A non-empty password adds password credentials next to the key and user-name
                    // credentials, so the manager can offer either. With an empty password, only
                    // the key-based and user-name credentials are registered.
                    final SVNPasswordAuthentication passwordCredentials = new SVNPasswordAuthentication(svnSettingDto.getRepoUserName(), svnSettingDto.getRepoPassword(), false);
                    authManager = new BasicAuthenticationManager(new SVNAuthentication[] {sshCredentials, authorNameCredentials, passwordCredentials});
                }
                else
                {
                    authManager = new BasicAuthenticationManager(new SVNAuthentication[] {sshCredentials, authorNameCredentials});
                }
            }
            else
            {
                // checking user/password of svn
                authManager = SVNWCUtil.createDefaultAuthenticationManager(svnSettingDto.getRepoUserName(), svnSettingDto
                        .getRepoPassword()
                        .toCharArray());
            }
            
            // Creating an SVNRepository instance
            repository = SVNRepositoryFactory.create(url);
            // Set an authentication manager configured above -
            // authManager to the session.
            repository.setAuthenticationManager(authManager);
            
            // Checking the given node kind
            final SVNNodeKind nodeKind = repository.checkPath("", -1);
            // checkPath with -1 queries HEAD, and NONE means nothing exists at the URL. The
            // location error is recorded, but the method does not return here, so the revision
            // lookup below still runs and the session is still returned.
            if (nodeKind == SVNNodeKind.NONE)
            {
                setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION, locale);
            }
            
        }
        // Collecting errors for error log .
        catch (final SVNException svne)
        {
            logger.error("error while creating an SVNRepository for the location '" + svnSettingDto.getRepositoryPath() + "': "
                    + svne.getMessage());
            // repository is still null if URL parsing or factory creation failed, so the session
            // is closed only when one was actually opened.
            if (repository != null)
            {
                repository.closeSession();
            }
            
            // The SVN error message text is searched for specific codes in order: the first maps
            // to connection lost, the second to authentication failure, the third to a bad
            // repository location, and anything else to the unknown error.
            if (svne.getErrorMessage()
                    .toString()
                    .contains("E210003"))
            {
                setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_CONNECTION_LOST, locale);
            }
            else if (svne.getErrorMessage()
                    .toString()
                    .contains("E170001"))
            {
                // Authorization failed error message
                if (svnSettingDto.getRepositoryPath()
                        .startsWith("svn+ssh://"))
                {
                    // Authentication failures over svn+ssh get the separate SSH
                    // authentication-failure id and message.
                    setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL_SVNSSH, locale);
                }
                else
                {
                    setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL, locale);
                }
            }
            else if (svne.getErrorMessage()
                    .toString()
                    .contains("E210005"))
            {
                setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION, locale);
            }
            else
            {
                setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_UNKNOWN, locale);
            }
            
            // Every path through this catch records an error in repoErrorDto before returning
            // null, so callers must check for null and then read the dto.
            return null;
        }
        
        // Getting the latest repository revision
        try
        {
            // The latest revision is fetched to confirm the session works. Whatever startRevision
            // holds, every branch below returns the same open session.
            endRevision = repository.getLatestRevision();
            if (startRevision == null)
            {
                startRevision = 0L;
                return repository;
            }
            
            // New revisions are available after startRevision
            if (startRevision != endRevision)
            {
                return repository;
            }
            return repository;
            
        }
        
        catch (final SVNException svne)
        {
            logger.error("error while fetching the latest repository revision: " + svne.getMessage());
            // On failure here the session is closed before returning null, and the error is always
            // recorded as connection lost.
            repository.closeSession();
            setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_CONNECTION_LOST, locale);
            return null;
        }
    }
    
    /**
     * Perform SVN commit log
     * 
     * @param svnSettingDto
     */
    public static Collection getSvnLogEntries(final RepoSettingDto svnSettingDto, final SVNRepository repository,
            final Long startRevision, final Long endRevision, final Logger logger)
    {
        // The empty path targets the location the session was opened on. The first true asks for
        // changed paths in each entry, and the second stops history at copies. Passing null
        // instead of a collection makes the entries come back as the return value.
        try
        {
            // Gets log information about a range of revisions.
            return repository.log(new String[] {""}, null, startRevision, endRevision, true, true);
        }
        catch (final SVNException svne)
        {
            logger.error("error while collecting log information for '" + svnSettingDto.getRepositoryPath() + "': "
                    + svne.getMessage());
        }
        // Log failures are only logged and turned into a null return, so callers must handle null.
        return null;
    }
    
    /**
     * @param repository
     * @param filePath
     * @param fileProperties
     * @param revisionId
     * @param fileOutputStream
     */
    public static void getRevisionIdFileContets(final SVNRepository repository, final String filePath,
            final SVNProperties fileProperties, final Long revisionId, final ByteArrayOutputStream fileOutputStream)
        throws SVNException
    {
        // Contents are written into the caller's stream and properties into the caller's
        // SVNProperties. A ByteArrayOutputStream appends, so reusing one without reset mixes
        // files. Errors are printed to standard error and rethrown for the caller to handle.
        try
        {
            repository.getFile(filePath, revisionId, fileProperties, fileOutputStream);
        }
        catch (final SVNException e1)
        {
            System.err.println("error while fetching the file contents and properties: " + e1.getMessage());
            throw e1;
        }
    }
    
    /**
     * @param changedPath
     * @param currRevisionNumber
     * @param prevRevisionNumber
     * @param name
     * @param password
     * @param repository
     * @param logger
     */
    public static int[] getLinesChanged(final String changedPath, final long currRevisionNumber, final long prevRevisionNumber,
            final String name, final String password, final SVNRepository repository, final Logger logger)
    {
        // The default {-1, -1} means unknown. It is kept when there is no previous revision or
        // when any error occurs, because the counts are written only after the whole diff has been
        // read.
        final int[] linesChanged =
        {
                -1, -1
        };
        
        if (prevRevisionNumber == -1)
        {
            return linesChanged;
        }
        try
        {
            // The decoded root URL and changedPath are joined by plain concatenation, so
            // changedPath must be a repository-absolute path starting with '/'. The joined text is
            // then reparsed as an encoded URI.
            final SVNURL svnURLChangedPath = SVNURL.parseURIEncoded(repository.getRepositoryRoot(true)
                    .toDecodedString() + changedPath);
            final SVNRevision currentRevision = SVNRevision.create(currRevisionNumber);
            final SVNRevision previousRevision = SVNRevision.create(prevRevisionNumber);
            // A separate client manager carries the diff credentials and is disposed in the
            // finally block even if the diff throws.
            final SVNClientManager clientManager = SVNClientManager.newInstance(null, name, password);
            final SVNDiffClient diffClient = clientManager.getDiffClient();
            final ByteArrayOutputStream diffBuffer = new ByteArrayOutputStream();
            
            try
            {
                // Depth EMPTY diffs only this single target, and the unified diff text is
                // collected in memory.
                diffClient.doDiff(svnURLChangedPath, previousRevision, svnURLChangedPath, currentRevision, SVNDepth.EMPTY, false,
                        diffBuffer);
            }
            finally
            {
                clientManager.dispose();
            }
            final String uniDiffOutput = diffBuffer.toString();
            final BufferedReader uniDiffReader = new BufferedReader(new StringReader(uniDiffOutput));
            String curLine = null;
            int linesAdded = 0;
            int linesDeleted = 0;
            int lineCnt = 0;
            
            while ((curLine = uniDiffReader.readLine()) != null)
            {
                // Empty lines are ignored entirely and do not count toward the header skip.
                if (!curLine.equals(""))
                {
                    // While skipping, lineCnt runs from 0 to 3, so the first four non-empty lines
                    // are treated as the header. In an SVN unified diff these include the '---'
                    // and '+++' file lines, which would otherwise be counted as a deletion and an
                    // addition.
                    final char firstChar = curLine.charAt(0);
                    
                    // Skip the diff header lines
                    if (lineCnt <= 3)
                    {
                        lineCnt++;
                        continue;
                    }
                    
                    // Example: after the header, the lines '@@ -1,2 +1,3 @@', ' a', '-b', '+c',
                    // '+d' give 2 added and 1 deleted. The '@@' line and context lines match
                    // neither branch.
                    if (firstChar == '+')
                    {
                        linesAdded++;
                        continue;
                    }
                    else if (firstChar == '-')
                    {
                        linesDeleted++;
                    }
                }
            }
            uniDiffReader.close();
            // The result order is {added, deleted}.
            linesChanged[0] = linesAdded;
            linesChanged[1] = linesDeleted;
        }
        catch (final SVNException e)
        {
            // SVN and read errors are both logged, and the {-1, -1} default is returned instead of
            // throwing.
            logger.error(e);
        }
        catch (final IOException ioe)
        {
            logger.error(ioe);
        }
        
        return linesChanged;
    }
    
    /**
     * To fill the synch error details of the given dto
     * 
     * @param repoSynchErrorDto
     * @param repositoryId
     * @param errorId
     * @param locale
     */
    public static RepoSynchErrorDto setSynchErrors(final RepoSynchErrorDto repoSynchErrorDto, final Integer repositoryId,
            final Integer errorId,
            final Locale locale)
    {
        
        // Mutates and returns the given dto. errorId must be non-null because equals is called on
        // it, and any id not matched below, including the unknown id, gets the unknown-error
        // messages.
        repoSynchErrorDto.setRepoId(repositoryId);
        repoSynchErrorDto.setErrorId(errorId);
        if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_CONNECTION_LOST))
        {
            // Each branch looks up the same key under Locale.ENGLISH and Locale.JAPAN, so every
            // key must resolve for both locales; ResourceBundle.getString throws
            // MissingResourceException otherwise.
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorConnectionLost",
                    Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorConnectionLost", Locale.JAPAN));
        }
        else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL))
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorAuthFail", Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorAuthFail", Locale.JAPAN));
        }
        else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION))
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorRepoLocation",
                    Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorRepoLocation", Locale.JAPAN));
        }
        else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_SSH_REQFIELD))
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHRequiredField",
                    Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHRequiredField", Locale.JAPAN));
        }
        else if (errorId.equals(RepositoryPluginConstant.REPO_SYNCH_ERROR_LOCK_ACQ))
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired", Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired", Locale.JAPAN));
        }
        else if (errorId.equals(RepositoryPluginConstant.REPO_SYNCH_SYSTEM_ERROR))
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.systemError", Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.systemError", Locale.JAPAN));
        }
        else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL_SVNSSH))
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHAuthFail", Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHAuthFail", Locale.JAPAN));
        }
        else
        {
            repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorUnknown", Locale.ENGLISH));
            repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorUnknown", Locale.JAPAN));
        }
        
        return repoSynchErrorDto;
    }
    
    public static Map<String, String> makeQueryMap(final String query)
        throws UnsupportedEncodingException
    {
        // A null query throws. An empty query splits into one empty parameter and yields a single
        // entry mapping '' to ''.
        final String[] params = query.split("&");
        final Map<String, String> map = new HashMap<>();
        for (final String param : params)
        {
            // A limit of 2 splits on the first '=' only, so 'a=b=c' gives key 'a' and value 'b=c'.
            // The list copy is needed because Arrays.asList is fixed-size and could not take the
            // added empty value.
            final String[] split = param.split("=", 2);
            final List<String> splitList = new ArrayList<>(Arrays.asList(split));
            // A parameter without a value gets an empty value
            if (splitList.size() < 2)
            {
                splitList.add("");
            }
            // Both sides are decoded as UTF-8 form data, so '+' becomes a space and '%2F' becomes
            // '/'. A malformed percent escape throws IllegalArgumentException, and a repeated key
            // keeps its last value because put overwrites.
            map.put(URLDecoder.decode(splitList.get(0), "UTF-8"), URLDecoder.decode(splitList.get(1), "UTF-8"));
        }
        return map;
    }
    
}
