/*
 * Serves a project's repository settings screens and the commit history tab shown on an issue. The
 * platform calls action, which picks a private handler by the exact action string. Each handler
 * reads request parameters and looks up the project's RepoSettingDto through the settings service.
 * It then renders a Velocity template filled with localized labels, or returns a JSON or "0"/"1"
 * string. Saving a setting with the enable flag at 1 starts an asynchronous first integration, and
 * each load of the tab body first pulls new repository data and then reads back the stored history
 * and errors. The migration hooks compare semantic versions and create the initial tables.
 */
package plugin.repository.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginBase;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.ProjectSettingMenu;
import net.catcloud.plugin.ProjectSettingPlugin;
import net.catcloud.plugin.annotation.CATPlugin;
import net.catcloud.plugin.async.AsyncContext;
import net.catcloud.plugin.async.AsyncContextFactory;
import net.catcloud.plugin.util.SemanticVersion;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import plugin.repository.asyncEntry.SvnRepoCommitHistoryAsyncEntryPoint;
import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.service.CreateInitialSvnTablesService;
import plugin.repository.service.SvnRepoCommitHistoryService;
import plugin.repository.service.SvnRepositorySettingsService;
import plugin.repository.util.CatPluginException;
import plugin.repository.util.CommonUtils;

/**
 * CATSVNPlugin is entry point of this plugin. 
 */

@CATPlugin(name="CATSVNPlugin", version="1.1.1")
@Component
public class CATSVNPlugin extends PluginBase 
	implements BtsReferenceActivityPlugin, ProjectSettingPlugin, Migration {

    /**
     * Loads the .vm templates by path; every screen handler merges its VelocityContext into a
     * StringWriter and returns the text.
     */
    @Autowired
    private VelocityEngine velocityEngine;
    
    /**
     * Reads and writes the per-project repository setting and its stored integration errors;
     * almost every handler consults it first.
     */
    @Autowired
    private SvnRepositorySettingsService svnSettingsService;
    
    /**
     * Fetches new commits from the repository and serves stored history and file contents for the
     * tab and the comparison view.
     */
    @Autowired
    private SvnRepoCommitHistoryService  commitHistoryService;

    /**
     * Used only by doMigration to create the plugin's tables.
     */
    @Autowired
    private CreateInitialSvnTablesService createInitialSvnTablesService;
    
    
    @Autowired
    private CATLogger catLogger;
    
    /**
     * Runs the first full integration off the request thread once a setting has been saved as
     * enabled.
     */
    @Autowired
    private SvnRepoCommitHistoryAsyncEntryPoint svnRepoCommitHistoryAsyncEntryPoint;

    /**
     * Builds the AsyncContext from the current PluginContext that the async entry point needs.
     */
    @Autowired
    private AsyncContextFactory asyncContextFactory;
    
    
    @Override
    public String getTabName(Locale locale) {
        // The tab title is a localized message looked up by key, so it follows the caller's
        // locale.
        return CommonUtils.getMessage("plugin.svn.htmlLabel.btsReferenceActivity.pluginTabName",locale);
    }

    /**
     * Determines whether SCM tab should be displayed;
     */
    @Override
    public boolean isHiddenTab(int projectId, int processId) {
        // The tab is hidden when the project has no setting or its enable flag is 0; a null flag
        // or any other value shows it, e.g. flag 1 falls through to the final return false.
        RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySetting(projectId); 
        if (null != svnSettingDto) {
            if (svnSettingDto.getSettingEnableFlag() == null) {
                return false;
            } else if (svnSettingDto.getSettingEnableFlag().intValue() == 0) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void init(PluginContext context) {
        // Only logs the plugin name and the parsed version; no state is set up here.
        SemanticVersion version = new SemanticVersion(context.getPluginVersion());
        catLogger.getLogger().info("# " + context.getPluginName() + "(" + version + ") init." );
    }

    /**
     * action handler
     */
    @Override
    public String action(PluginContext context) throws Exception { 
        // Set before dispatch so every reply, the JSON and "0"/"1" strings and the unknown-action
        // text included, goes out with this content type.
        context.getResponse().setContentType("text/html; charset=UTF-8");

        // Action strings are matched exactly and case-sensitively; "jspHandler" and
        // "jspHandler/svnSettingScreen" are distinct actions.
        String action = context.getAction();
        if ("jspHandler".equals(action)) {
            return svnRepoInitSettingAction(context);
        } else if ("jspHandler/svnSettingScreen".equals(action)) {
            return svnRepoMainSettingAction(context);
        } else if ("saveSetting".equals(action)) {
            return createSvnRepoSetting(context);
        }else if("testSvnRepo".equals(action)) {
            return testSvnRepoSetting(context);
        }  else if ("initView".equals(action)) {
            return initSvnRepoBtsTab(context);
        }  else if ("loadSvnTabBody".equals(action)) {
            return svnRepoBtsTab(context);
        } else if ("getFileComparison".equals(action)){
            return getFilesForComparison(context);
        } else {
            // An unknown action gets status 404, and the body echoes the action name, e.g.
            // "Unknown action=foo".
            context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        return "Unknown action=" + action;
    }
    
    
    private String getFilesForComparison(PluginContext context) {
        HttpServletRequest request = context.getRequest();
        Locale locale = context.getLocale();
        // projectId, revisionId and fileType must be present and numeric; otherwise the parse
        // throws NumberFormatException, which leaves action uncaught.
        Integer projectId = Integer.parseInt(request.getParameter("projectId"));
        Long revisionId =  Long.valueOf(request.getParameter("revisionId"));
        String filePath  = request.getParameter("filePath");
        Integer fileType = Integer.valueOf(request.getParameter("fileType"));
        String requestId = request.getParameter("requestId");    
        RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySetting(projectId); 
        if(null != svnSettingDto){
            // Unlike isHiddenTab, this dereferences the flag, so the stored setting must carry a
            // non-null enable flag here.
            if (svnSettingDto.getSettingEnableFlag().equals(0)){
                return "0";
            } else {
                // The reply has the shape {"svnFileDetails": {...}}, with the file contents of
                // that path at that revision.
                Map<String, RepoCommitHistoryFileDto> json = new HashMap<String, RepoCommitHistoryFileDto>();
                RepoCommitHistoryFileDto pluginTranSvnFileDto = commitHistoryService.getRepositoryCommitFileContents(revisionId, projectId,filePath,fileType, locale);             
                // The requestId from the request is copied onto the DTO, so it comes back inside
                // the JSON unchanged.
                pluginTranSvnFileDto.setRequestId(requestId);
                json.put("svnFileDetails", pluginTranSvnFileDto); 
                try {
                    // A serialization failure returns "0", the same reply as a disabled or missing
                    // setting, so the caller cannot tell these three cases apart.
                    return new ObjectMapper().writeValueAsString(json);
                 } catch (Exception e) {
                     e.printStackTrace();
                     return "0";
                }
            }
        } else { 
             return "0";
        }
              
       
    }
    private String testSvnRepoSetting(PluginContext context) throws IOException  {
        HttpServletRequest req = context.getRequest();
        // Under the servlet API this must come before the first getParameter call, or the
        // parameters are already decoded with the default encoding.
        req.setCharacterEncoding("UTF-8");
        Locale locale = context.getLocale();
        RepoSettingDto  svnSettingDto = new RepoSettingDto();
        // svnId must parse as an int, or NumberFormatException ends the request.
        svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("svnId")));
        // String.valueOf turns an absent path parameter into the literal text "null" rather than
        // null.
        svnSettingDto.setRepositoryPath(String.valueOf(req.getParameter("scmRepoPath")));
        svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
        svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
        svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
        svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
        // portNumber must be present, since equals is called on it; an empty value is stored as
        // port 0.
        if(!req.getParameter("portNumber").equals("")) {
            svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
        }else{
            svnSettingDto.setPortNumber(0);
            }
        // The setting is built only in memory and never saved; an empty returned string counts as
        // success, and any other text is the error to show.
        String errorMsg = svnSettingsService.testRepositoryWithErros(svnSettingDto, locale);
        Map<String, String> mapObject = new HashMap<String, String>();
                  
        // The reply is {"testResponce":"1"|"0","testMsg":...}; on failure the localized label is
        // joined to the service's error text with a colon.
        if("".equals(errorMsg)){
            mapObject.put("testResponce", "1");
            mapObject.put("testMsg", CommonUtils.getMessage("plugin.svn.testConnectionMessage.sucessMsg", locale));
        }else{
            mapObject.put("testResponce", "0");
            mapObject.put("testMsg", CommonUtils.getMessage("plugin.svn.testConnectionMessage.testConnectionResultFail.errorLabel", locale) + ":" + errorMsg);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // errorMsg is reused to hold the JSON; if serialization fails, the raw error text (""
            // on success) is returned instead.
            errorMsg = objectMapper.writeValueAsString(mapObject);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        return errorMsg;
    }
    

    private String initSvnRepoBtsTab(PluginContext context) {    
        Locale locale = context.getLocale();
        HttpServletRequest request = context.getRequest();
        // projectId and bugId are required integers; a missing or non-numeric value throws
        // NumberFormatException.
        Integer projectId = Integer.parseInt(request.getParameter("projectId"));
        Integer bugId = Integer.parseInt(request.getParameter("bugId"));
        String filter = request.getParameter("bts_id"); 
        
        // Colons are stripped and the result trimmed, e.g. "ABC-12 :" becomes "ABC-12"; a null
        // bts_id stays null.
        if(null != filter && filter.contains(":")) {
            filter = filter.replace(":", "").trim(); 
        }
        String basePath = context.getPluginContextPath(); 
        VelocityContext vmContext = new VelocityContext();
        
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath); 
        // The whole plugin context goes to the template as JSON, along with the ids and filter it
        // needs for the later loadSvnTabBody call.
        vmContext.put("pluginContextJson", context.toJson()); 
        vmContext.put("bugId", bugId);
        vmContext.put("filter", filter);
        vmContext.put("projectId", projectId);
        
        RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySetting(projectId); 
        // This only renders the shell: flag 0 or no setting gives repositorySettingFlag 0 and the
        // off message, anything else gives 1 and loading text, and no repository access happens
        // here.
        if(null != svnSettingDto){
            if (svnSettingDto.getSettingEnableFlag().equals(0)){
                vmContext.put("repositorySettingFlag", 0);
                vmContext.put("repoSettingOffMessage",CommonUtils.getMessage("plugin.svnTab.repoSettingsOffLabel", locale));
            } else {
                vmContext.put("loadingRepo",CommonUtils.getMessage("plugin.svnTab.loadingRepo", locale));
                vmContext.put("repositorySettingFlag", 1);
            }                
        } else {
            vmContext.put("repositorySettingFlag", 0);
            vmContext.put("repoSettingOffMessage",CommonUtils.getMessage("plugin.svnTab.repoSettingsOffLabel", locale));
        }
        
        StringWriter writer = new StringWriter();
        // The same render pattern as the other screens: fetch the template by path, merge the
        // context and return the text.
        Template  template  = velocityEngine.getTemplate("velocity/repoTabInitScreen.vm");
        template.merge(vmContext, writer);
        return writer.toString(); 
    }

    private String svnRepoBtsTab(PluginContext context) {
        Locale locale = context.getLocale();
        HttpServletRequest request = context.getRequest();
        Integer projectId = Integer.parseInt(request.getParameter("projectId"));
        Integer bugId = Integer.parseInt(request.getParameter("bugId"));
        String projectKey = request.getParameter("projectKey");
        // This filter value is later searched for in the first commit's message to detect a
        // changed project key.
        String searchText = request.getParameter("filter"); 
        String basePath = context.getPluginContextPath(); 
        Template  template  = velocityEngine.getTemplate("velocity/repoTabScreen.vm");
        
        VelocityContext vmContext = new VelocityContext();
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath); 
        vmContext.put("pluginContextJson", context.toJson()); 
        vmContext.put("bugId", bugId);
        vmContext.put("filter", searchText);
        vmContext.put("projectId", projectId);
        
        RepoSettingDto repoSettingDto = svnSettingsService.getRepositorySetting(projectId); 
        if(null != repoSettingDto){
            if (repoSettingDto.getSettingEnableFlag().equals(0)){
                // IllegalAccessError is an Error, not an Exception, so it passes any catch
                // (Exception) above action; a missing setting raises the same error below.
                throw new IllegalAccessError("Repository setting does not exist.");
            }
            // The latest stored revision for this repository is where fetching of newer commits
            // starts.
            Long startRevision = commitHistoryService.getLatestRevisionId(repoSettingDto.getRepoId());
            List<RepoCommitHistoryDto> listCommitHistoryDto =  new ArrayList<RepoCommitHistoryDto>(); 
            List<RepoSynchErrorDto> listSvnErrorMsg = new ArrayList<RepoSynchErrorDto>();
            
            try {
                // Syncs new commits before reading history; the key gets a trailing dash, e.g.
                // "ABC" becomes "ABC-", for the service to match against commit messages.
                commitHistoryService.getUpdatedRepositoryData(repoSettingDto, projectKey+ "-", startRevision,bugId,locale);
            } catch (CatPluginException e) {
                // Error code 1 gets the lock-acquired message plus the stored errors; any other
                // plugin error is only logged, and the tab renders as if the sync had succeeded.
                if (e.getErrorCode() == 1 ) {
                    listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(),locale);
                    vmContext.put("syncError",CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired", locale));
                } else {
                    catLogger.getLogger().error(e);
                }
            } catch(Exception e) {
                catLogger.getLogger().error(e);
                listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(),locale);
                vmContext.put("syncError",CommonUtils.getMessage("plugin.svn.testSVNRepository.systemError", locale));
            }
            // History is read in its own try, so stored commits still show after a failed sync; a
            // success here replaces the error list set in the catch blocks above.
            try {
                listCommitHistoryDto = commitHistoryService.getRepositoryCommitHistory(repoSettingDto.getRepoId(), bugId,locale);
                listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(),locale);
            } catch(Exception e) { 
                catLogger.getLogger().error(e);
            }
            boolean prevnetRepoAccessErrorLabel = false;
            // The check runs only when there are commits and no errors; e.g. filter "ABC-12"
            // against the message "ABC-12 fix login" adds nothing, while the message "XYZ-12 fix"
            // adds the caution and sets the flag. A null filter with a non-null message would
            // throw here.
            if(listCommitHistoryDto.size() > 0 && listSvnErrorMsg.size() == 0) {
                RepoCommitHistoryDto commitHistory = listCommitHistoryDto.get(0);
                String logMessage = commitHistory.getMessage();
                if(logMessage != null && logMessage.indexOf(searchText) == -1){
                    listSvnErrorMsg.add(createChangedProjectKeyCaution(locale));
                    prevnetRepoAccessErrorLabel = true;
                }
            }
            // prevnetRepoAccessErrorLabel tells the template that the only entry in the list is
            // this caution, not a real sync error.
            vmContext.put("svnErrorMsgList", listSvnErrorMsg);
            vmContext.put("prevnetRepoAccessErrorLabel", prevnetRepoAccessErrorLabel);
            vmContext.put("repositorySettingFlag", 1);
            vmContext.put("listBtsSvnDto",  listCommitHistoryDto); 
            
            // Label texts for the commit table, the detail table and the file change types, all
            // resolved for the caller's locale.
            vmContext.put("svnTabNoRecordsString",CommonUtils.getMessage("plugin.svnTab.noHistoryRecords", locale));
            vmContext.put("showMoreLabel",CommonUtils.getMessage("plugin.svnTab.showMoreLabel", locale));
            vmContext.put("commitTableRevisionLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.revision", locale));
            vmContext.put("commitTableAuthorLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.author", locale));
            vmContext.put("commitTableDateLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.date", locale));
            vmContext.put("commitTableCommentLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.comment", locale));
            vmContext.put("commitTableChangesLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.changes", locale));
            vmContext.put("detailTableChangesLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.changes", locale));
            vmContext.put("detailTableTtypeLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.type", locale));
            vmContext.put("detailTableNameLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.name", locale));
            vmContext.put("detailTablePathLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.path", locale));
            vmContext.put("fileNewLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.newFile", locale));
            vmContext.put("fileDeleteLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.deleteFile", locale));
            vmContext.put("fileUpdateLabel",CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.updateFile", locale));
            vmContext.put("btsTabRepositoryError",
                    CommonUtils.getMessage("plugin.svnTab.error.repoConnectError", locale));
            
            StringWriter writer = new StringWriter(); 
            template.merge(vmContext, writer);
            return writer.toString(); 

        } else {
        	throw new IllegalAccessError("Repository setting does not exist.");
        }
    }
    
    private RepoSynchErrorDto createChangedProjectKeyCaution(Locale locale) {
        RepoSynchErrorDto error = new RepoSynchErrorDto();
        // A new formatter per call gives minute precision in the JVM's default time zone; the
        // caution's time is when the tab was rendered, not when any commit was made.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        error.setFormattedUpadteDate(df.format(new Date()));
        String msg = CommonUtils.getMessage("plugin.svnTab.caution.projectKeyIsChanged", locale);
        error.setErrorMsg(msg);
        return error;
    }
    
    
    private String createSvnRepoSetting(PluginContext context) throws Exception {
        HttpServletRequest req  = context.getRequest();
        
        Locale locale           = context.getLocale();
        // projectId and scmEnable must be numeric; a missing or bad value throws
        // NumberFormatException, which leaves action as an exception.
        Integer projectId       = Integer.valueOf(req.getParameter("projectId"));
        String  projectKey      = req.getParameter("projectKey");
        Integer repoEnable      = Integer.valueOf(req.getParameter("scmEnable"));
        RepoSettingDto  svnSettingDto = new RepoSettingDto();
        svnSettingDto.setSettingEnableFlag(repoEnable);
        svnSettingDto.setProjectId(projectId);
        svnSettingDto.setProjectkey(projectKey);
        
        // The saved setting records the logged-in user's id.
        svnSettingDto.setUserId(context.getLoginUser().getUserId());
        
        // Turning the setting off saves only the flag, project, key and user; no connection
        // details are read from the request.
        if(repoEnable.equals(0)) {
            svnSettingsService.createRepositorySettings(svnSettingDto, locale);
        } else {
            // repoType must be numeric whenever the setting is enabled.
            svnSettingDto.setRepositoryType(Integer.valueOf(req.getParameter("repoType")));
            svnSettingDto.setRepositoryPath(req.getParameter("scmRepoPath"));
            svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
            svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
            svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
            svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
            // An empty port is stored as 0; an absent portNumber reaches Integer.valueOf(null) and
            // throws NumberFormatException.
            if(!"".equals(req.getParameter("portNumber"))) {
            svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
            }else {
            	svnSettingDto.setPortNumber(0);
            	}
            svnSettingsService.createRepositorySettings(svnSettingDto,locale);
        }
        
        // Only a flag of exactly 1 starts the async first integration; other nonzero values are
        // saved without it.
        if(svnSettingDto.getSettingEnableFlag().equals(1)) {  //Status 1 -> on repository
            AsyncContext asyncContext = asyncContextFactory.create(context);
            svnRepoCommitHistoryAsyncEntryPoint.initialIntegration(asyncContext, svnSettingDto, locale);
        } 
        // "1" is returned whenever the save did not throw; the integration result is not awaited.
        return "1";
    }
    
    private String svnRepoInitSettingAction(PluginContext context) throws Exception {
        Logger logger = catLogger.getLogger();
        String basePath = context.getPluginContextPath();
        Template template  = velocityEngine.getTemplate("velocity/initialRepositorySetting.vm");
        VelocityContext vmContext = new VelocityContext();
        Locale locale = context.getLocale()  ;
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath);
        vmContext.put("pluginContextJson", context.toJson());  
        // projectId and projectKey go to the template as raw strings, and only when present.
        if(context.getRequest().getParameter("projectId") != null){ 
            vmContext.put("projectId",context.getRequest().getParameter("projectId"));
        }
        if(context.getRequest().getParameter("projectKey") != null){
            vmContext.put("projectKey",context.getRequest().getParameter("projectKey"));
        }      
        
        // Logs the raw projectId parameter, which may be null.
        logger.info("Initial SVN Setting view starts project ID :" +context.getRequest().getParameter("projectId"));
        
        RepoSettingDto repositorySettingDto = null;
        // A missing or non-numeric projectId, or a service failure, is logged and leaves the
        // setting null, so the screen renders as off instead of failing.
        try {
            repositorySettingDto = svnSettingsService.getRepositorySetting(Integer.parseInt(context.getRequest().getParameter("projectId")));
        } catch(Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
        List<RepoSynchErrorDto> listSvnErrorMsg = new ArrayList<RepoSynchErrorDto>();
        
        // The screen counts as on only when a setting exists and its flag equals 1; every other
        // case renders the off state.
        if(repositorySettingDto != null && repositorySettingDto.getSettingEnableFlag().equals(1)){
            vmContext.put("svnOnOff", 1);
            vmContext.put("svnSettingDto",repositorySettingDto);
            
            // Even when the error lookup fails, svnErrorMsgList is still set (empty), so every
            // path gives the template this variable.
            try {
                listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repositorySettingDto.getRepoId(),locale);
                vmContext.put("svnErrorMsgList", listSvnErrorMsg);
            }catch(Exception e) {
                vmContext.put("svnErrorMsgList", listSvnErrorMsg);
                e.printStackTrace();
                logger.error(e);
            }
        }  else {
            vmContext.put("svnOnOff", 0);
            vmContext.put("svnErrorMsgList", listSvnErrorMsg);
        } 
        // Localized labels for the read-only settings view; unlike the edit screen, no password,
        // test, save or cancel labels are sent.
        vmContext.put("settingHeaderLabel",CommonUtils.getMessage("plugin.svn.htmlLabel.settingHeaderLabel", locale));
        vmContext.put("onOffLabel",CommonUtils.getMessage("plugin.svn.htmlLabel.onOffLabel", locale));
        vmContext.put("repositoryLabel",CommonUtils.getMessage("plugin.svn.htmlLabel.repositoryLabel", locale));
        vmContext.put("usernameLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.usernameLabel", locale));
        vmContext.put("backToProjectButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.backToProjectButtonLabel", locale));
        vmContext.put("editButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.editButtonLabel", locale));
        vmContext.put("repositoryTypeLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.repoTypeLabel",locale));
        vmContext.put("repoSVNName", CommonUtils.getMessage("plugin.svn.htmlLabel.repoSelection.svnLabel",locale));
        vmContext.put("repoGitName", CommonUtils.getMessage("plugin.svn.htmlLabel.repoSelection.gitLabel",locale));
        vmContext.put("privateKeyLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyLabel",locale));
        vmContext.put("portNumberLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberLabel",locale));
        vmContext.put("sshPassphraseLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseLabel",locale));
        vmContext.put("svnUrlDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.svnUrlDesc",locale));
        vmContext.put("optionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.optionLabel",locale));
        vmContext.put("showOptionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.showOptionLabel",locale));
        vmContext.put("privateKeyDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyDesc",locale));
        vmContext.put("sshPassphraseDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseDesc",locale));
        vmContext.put("portNumberDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberDesc",locale));
        vmContext.put("labelLatestError", CommonUtils.getMessage("plugin.svn.initialSettingScreen.label.latestLabel",locale));
        
        StringWriter writer = new StringWriter(); 
        template.merge(vmContext, writer); 
        return writer.toString();      
    }
    
    
    private String svnRepoMainSettingAction(PluginContext context) throws Exception {
        String basePath = context.getPluginContextPath();
        // Here projectId is required; a missing or non-numeric value throws, unlike the lenient
        // parse on the initial screen.
        Integer projectId = Integer.valueOf(context.getRequest().getParameter("projectId"));
        String projectKey = context.getRequest().getParameter("projectKey"); 
        Template  template  = velocityEngine.getTemplate("velocity/repositorySettingScreen.vm");
        VelocityContext vmContext = new VelocityContext();
        Locale locale = context.getLocale();
        vmContext.put("locale", locale);
        vmContext.put("basePath", basePath);
        vmContext.put("pluginContextJson", context.toJson());
        vmContext.put("projectId",projectId);
        vmContext.put("projectKey", projectKey);
       
        RepoSettingDto repoSettingDto = svnSettingsService.getRepositorySetting(projectId);
        // When enabled, the setting goes to the template both as an object and as JSON under
        // svnSettingDtoJSON; if serialization fails, only the JSON entry is missing.
        if(repoSettingDto != null && repoSettingDto.getSettingEnableFlag().equals(1)){
            vmContext.put("svnOnOff", 1);
            vmContext.put("svnSettingDto",repoSettingDto);
            vmContext.put("repositoryType", repoSettingDto.getRepositoryType());
            ObjectMapper mapperObj = new ObjectMapper();
            try {
                String jsonStr = mapperObj.writeValueAsString(repoSettingDto );
                vmContext.put("svnSettingDtoJSON", jsonStr);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } else {
            // With no setting or a flag other than 1, the form renders empty and no setting data
            // goes to the template.
            vmContext.put("svnOnOff", 0);
        }
        
        // Edit-form labels, including password, test, save and cancel, which the initial screen
        // does not send.
        vmContext.put("settingHeaderLabel",CommonUtils.getMessage("plugin.svn.htmlLabel.settingHeaderLabel", locale));
        vmContext.put("onOffLabel",CommonUtils.getMessage("plugin.svn.htmlLabel.onOffLabel", locale));
        vmContext.put("repositoryLabel",CommonUtils.getMessage("plugin.svn.htmlLabel.repositoryLabel", locale));
        vmContext.put("usernameLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.usernameLabel", locale));
        vmContext.put("passwordLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.passwordLabel", locale));
        vmContext.put("testButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.testButtonLabel", locale));
        vmContext.put("saveButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.saveButtonLabel", locale));
        vmContext.put("cancelButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.cancelButtonLabel", locale));
        vmContext.put("repositoryTypeLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.repoTypeLabel",locale));
        vmContext.put("repoSVNName", CommonUtils.getMessage("plugin.svn.htmlLabel.repoSelection.svnLabel",locale));
        vmContext.put("privateKeyLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyLabel",locale));
        vmContext.put("portNumberLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberLabel",locale));
        vmContext.put("loadingText", CommonUtils.getMessage("plugin.svn.label.common.pageloading",locale));
        vmContext.put("sshPassphraseLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseLabel",locale));
        vmContext.put("svnUrlDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.svnUrlDesc",locale));
        vmContext.put("optionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.optionLabel",locale));
        vmContext.put("showOptionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.showOptionLabel",locale));
        vmContext.put("privateKeyDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyDesc",locale));
        vmContext.put("sshPassphraseDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseDesc",locale));
        vmContext.put("portNumberDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberDesc",locale));
        vmContext.put("editButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.editButtonLabel", locale));
        vmContext.put("closeImgTitle", CommonUtils.getMessage("plugin.svn.htmlLabel.CloseEditPrivatekey.title",locale));
        StringWriter writer = new StringWriter(); 
        template.merge(vmContext, writer); 
        return writer.toString();      
    }

    @Override
    public ProjectSettingMenu getMenu(Locale locale) {
        // The menu entry's title and description are localized messages; no other menu fields are
        // set here.
        ProjectSettingMenu projectSettingMenu = new ProjectSettingMenu();
        projectSettingMenu.setDescription(CommonUtils.getMessage("plugin.svn.htmlLabel.projectSettingMenuList.description", locale));
        projectSettingMenu.setTitle(CommonUtils.getMessage("plugin.svn.htmlLabel.projectSettingMenuList.title", locale));
        return projectSettingMenu;
    }

    @Override
    public boolean needMigration(PluginContext context, String previousVersion) {
        // Both versions are parsed as semantic versions; only major and minor take part in the
        // decision.
        SemanticVersion curVersion = new SemanticVersion(context.getPluginVersion());
        SemanticVersion prevVersion = new SemanticVersion(previousVersion);
        boolean need = false;
        // A 0.1.x to 1.0.x upgrade would need migration under the next branch because the major
        // rises, so it is excluded here first.
        if (prevVersion.getMajor() == 0 && prevVersion.getMinor() == 1 && 
                curVersion.getMajor() == 1 && curVersion.getMinor() == 0) {
            // 0.1.x -> 1.0.x : don't need migration
            need = false;
        } else if (curVersion.getMajor() > prevVersion.getMajor() || curVersion.getMinor() > prevVersion.getMinor()) {
            // A rise in either major or minor needs migration, e.g. 1.0.2 to 1.1.1 (minor 0 to 1)
            // gives true, while 1.1.0 to 1.1.1 (patch only) gives false.
            need = true;
        }
        // Logs the decision along with the current and previous versions.
        catLogger.getLogger().info("needMigration " + need + " (" + curVersion + ") <- (" + prevVersion + "). " );
        return need;
    }

    @Override
    public void doMigration(PluginContext context, String previousVersion) {
        // The versions are parsed only for the log line; the same table creation runs whatever
        // versions needMigration saw.
        SemanticVersion curVersion = new SemanticVersion(context.getPluginVersion());
        SemanticVersion prevVersion = new SemanticVersion(previousVersion); 
        catLogger.getLogger().info("doMigration (" + curVersion + ") <- (" + prevVersion + "). " );
        createInitialSvnTablesService.createInitTables();
    }
}
