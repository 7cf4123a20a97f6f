package plugin.repository.model;

import java.util.Date;
import java.util.List;

/*
 * class for Plugin Repository sync SVN commit history model
 */
public class RepoCommitHistoryModel {

	private Integer repositoryId;
	private Integer bugId;
	private Long revision;
	private String author;
	private String message;
	private Date date;
	private List<RepoCommitHistoryFileModel> listCommitHistoryFileModel;

	/**
	 * get repository id
	 * @return
	 */
	public Integer getRepositoryId() {
		return repositoryId;
	}

	/**
	 * set repository id
	 * @param repositoryId
	 */
	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * get bug id
	 * @return
	 */
	public Integer getBugId() {
		return bugId;
	}

	/**
	 * set bug id
	 * @param bugId
	 */
	public void setBugId(Integer bugId) {
		this.bugId = bugId;
	}

	/**
	 * get revision
	 * @return
	 */
	public Long getRevision() {
		return revision;
	}

	/**
	 * set revision
	 * @param revision
	 */
	public void setRevision(Long revision) {
		this.revision = revision;
	}

	/**
	 * get author
	 * @return
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * set author
	 * @param author
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * get message
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * set message
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * get date
	 * @return
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * set date
	 * @param date
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * get list of commit history file model
	 * @return
	 */
	public List<RepoCommitHistoryFileModel> getListCommitHistoryFileModel() {
		return listCommitHistoryFileModel;
	}

	/**
	 * set list of commit history file model
	 * @param listCommitHistoryFileModel
	 */
	public void setListCommitHistoryFileModel(List<RepoCommitHistoryFileModel> listCommitHistoryFileModel) {
		this.listCommitHistoryFileModel = listCommitHistoryFileModel;
	}
}
