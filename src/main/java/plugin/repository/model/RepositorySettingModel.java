package plugin.repository.model;

import java.util.Date;

/*
 * class for Plugin Repository Setting model
 */
public class RepositorySettingModel {

	/**
	 * Fields have no access modifier, so other classes in plugin.repository.model can bypass these
	 * setters; nothing here checks ranges or nulls.
	 */
	Integer repositoryId;
	Integer projectId;
	/**
	 * Stored as an Integer, not a boolean; the setter accepts any value, null included.
	 */
	Integer repoSettingEnable;
	Integer repoType;
	String repositoryPath;
	String repoUserName;
	/**
	 * Password, private key and pass phrase are plain String fields, and the getters return the
	 * same references that were set.
	 */
	String repoPassword;
	String repoPrivateKey;
	String repoPassPhrase;
	/**
	 * Boxed Integer, so it is null until set; callers that unbox it must check for null first.
	 */
	Integer portNumber;
	Date settingUpdateDate;
	Integer userId;

	/**
	 * get portNumber
	 * @return
	 */
	public Integer getPortNumber() {
		return portNumber;
	}

	/**
	 * set portNumber
	 * @param portNumber
	 */
	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	/**
	 * get repositoryId
	 * @return
	 */
	public Integer getRepositoryId() {
		return repositoryId;
	}

	/**
	 * set repositoryId
	 * @param repositoryId
	 */
	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * get projectId
	 * @return
	 */
	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * set projectId
	 * @param projectId
	 */
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * get repoSettingEnable
	 * @return
	 */
	public Integer getRepoSettingEnable() {
		return repoSettingEnable;
	}

	/**
	 * set repoSettingEnable
	 * @param repoSettingEnable
	 */
	public void setRepoSettingEnable(Integer repoSettingEnable) {
		this.repoSettingEnable = repoSettingEnable;
	}

	/**
	 * get repoType
	 * @return
	 */
	public Integer getRepoType() {
		return repoType;
	}

	/**
	 * set repoType
	 * @param repoType
	 */
	public void setRepoType(Integer repoType) {
		this.repoType = repoType;
	}

	/**
	 * get repositoryPath
	 * @return
	 */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * set repositoryPath
	 * @param repositoryPath
	 */
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * get repoUserName
	 * @return
	 */
	public String getRepoUserName() {
		return repoUserName;
	}

	/**
	 * set repoUserName
	 * @param repoUserName
	 */
	public void setRepoUserName(String repoUserName) {
		this.repoUserName = repoUserName;
	}

	/**
	 * get repoPassword
	 * @return
	 */
	public String getRepoPassword() {
		return repoPassword;
	}

	/**
	 * set repoPassword
	 * @param repoPassword
	 */
	public void setRepoPassword(String repoPassword) {
		this.repoPassword = repoPassword;
	}

	/**
	 * get repoPrivateKey
	 * @return
	 */
	public String getRepoPrivateKey() {
		return repoPrivateKey;
	}

	/**
	 * set repoPrivateKey
	 * @param repoPrivateKey
	 */
	public void setRepoPrivateKey(String repoPrivateKey) {
		this.repoPrivateKey = repoPrivateKey;
	}

	/**
	 * get settingUpdateDate
	 * @return
	 */
	public Date getSettingUpdateDate() {
		return settingUpdateDate;
	}

	/**
	 * set settingUpdateDate
	 * @param settingUpdateDate
	 */
	public void setSettingUpdateDate(Date settingUpdateDate) {
		this.settingUpdateDate = settingUpdateDate;
	}

	/**
	 * get userId
	 * @return
	 */
	public Integer getUserId() {
		return userId;
	}

	/**
	 * set userId
	 * @param userId
	 */
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * get repoPassPhrase
	 * @return
	 */
	public String getRepoPassPhrase() {
		return repoPassPhrase;
	}

	/**
	 * set repoPassPhrase
	 * @param repoPassPhrase
	 */
	public void setRepoPassPhrase(String repoPassPhrase) {
		this.repoPassPhrase = repoPassPhrase;
	}
}
