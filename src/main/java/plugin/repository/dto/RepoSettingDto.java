/*
 * Mutable transfer object for one repository connection setting, covering project and repository
 * identity, connection details and credentials, and the time of the change and the user who made
 * it.
 */
package plugin.repository.dto;

import java.util.Date;

public class RepoSettingDto {
    /**
     * Fields have package access, so classes in plugin.repository.dto can read and write them
     * without the accessors; all numeric fields are boxed and default to null.
     */
    Integer repoId;
    Integer projectId;
    String projectkey;
    Integer settingEnableFlag;
    Integer repositoryType; 
    String repositoryPath;
    String repoUserName; 
    String repoPassword;
    /**
     * Names here differ from the getters the DAO reads on RepositorySettingModel
     * (repoPrivateKeyString versus getRepoPrivateKey, settingEnableFlag versus
     * getRepoSettingEnable, repositoryType versus getRepoType), so converting between the two must
     * map fields one by one.
     */
    String repoPrivateKeyString;
    String repoPassPhrase;
    Integer portNumber;
    Date settingDatetime;
    Integer userId;
    
    
    
    public String getProjectkey() {
        return projectkey;
    }
    public void setProjectkey(String projectkey) {
        this.projectkey = projectkey;
    }
    public Integer getPortNumber() {
        return portNumber;
    }
    public void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }
    public Integer getRepoId() {
        return repoId;
    }
    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }
    public Integer getSettingEnableFlag() {
        return settingEnableFlag;
    }
    public void setSettingEnableFlag(Integer settingEnableFlag) {
        this.settingEnableFlag = settingEnableFlag;
    }
    public String getRepositoryPath() {
        return repositoryPath;
    }
    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }
    public String getRepoUserName() {
        return repoUserName;
    }
    public void setRepoUserName(String repoUserName) {
        this.repoUserName = repoUserName;
    }
    public String getRepoPassword() {
        return repoPassword;
    }
    public void setRepoPassword(String repoPassword) {
        this.repoPassword = repoPassword;
    }
    
    public String getRepoPrivateKeyString() {
        return repoPrivateKeyString;
    }
    public void setRepoPrivateKeyString(String repoPrivateKeyString) {
        this.repoPrivateKeyString = repoPrivateKeyString;
    }
    public String getRepoPassPhrase() {
        return repoPassPhrase;
    }
    public void setRepoPassPhrase(String repoPassPhrase) {
        this.repoPassPhrase = repoPassPhrase;
    }
    public Integer getProjectId() {
        return projectId;
    }
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }
    public Integer getRepositoryType() {
        return repositoryType;
    }
    public void setRepositoryType(Integer repositoryType) {
        this.repositoryType = repositoryType;
    }
    public Date getSettingDatetime() {
        return settingDatetime;
    }
    public void setSettingDatetime(Date settingDatetime) {
        this.settingDatetime = settingDatetime;
    }

    public Integer getUserId() {
        return userId;
    }
    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
