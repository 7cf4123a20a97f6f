package plugin.repository.model;

import java.util.Date;

/*
 * class for Plugin Repository sync SVN error info model
 */
public class RepoSynchErrorModel {

	/**
	 * Fields have no access modifier, so any class in plugin.repository.model can read or write
	 * them without going through the setters.
	 */
	Integer repoId;
	Integer errorId;
	Date errorUpdateDate;
	/**
	 * The same error is kept in two languages, filled from error_info_en and error_info_ja.
	 */
	String errorMsgEn;
	String errorMsgJa;

	/**
	 * get repo id
	 * @return
	 */
	public Integer getRepoId() {
		return repoId;
	}

	/**
	 * set repo id
	 * @param repoId
	 */
	public void setRepoId(Integer repoId) {
		this.repoId = repoId;
	}

	/**
	 * get error id
	 * @return
	 */
	public Integer getErrorId() {
		return errorId;
	}

	/**
	 * set error id
	 * @param errorId
	 */
	public void setErrorId(Integer errorId) {
		this.errorId = errorId;
	}

	/**
	 * get error update date
	 * @return
	 */
	public Date getErrorUpdateDate() {
		return errorUpdateDate;
	}

	/**
	 * set error update date
	 * @param errorUpdateDate
	 */
	public void setErrorUpdateDate(Date errorUpdateDate) {
		this.errorUpdateDate = errorUpdateDate;
	}

	/**
	 * get error msg en
	 * @return
	 */
	public String getErrorMsgEn() {
		return errorMsgEn;
	}

	/**
	 * set error msg en
	 * @param errorMsgEn
	 */
	public void setErrorMsgEn(String errorMsgEn) {
		this.errorMsgEn = errorMsgEn;
	}

	/**
	 * get error msg ja
	 * @return
	 */
	public String getErrorMsgJa() {
		return errorMsgJa;
	}

	/**
	 * set error msg ja
	 * @param errorMsgJa
	 */
	public void setErrorMsgJa(String errorMsgJa) {
		this.errorMsgJa = errorMsgJa;
	}
}
