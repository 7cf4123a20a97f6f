package plugin.repository.model;

/*
 * class for Plugin Repository sync SVN commit history file model
 */
public class RepoCommitHistoryFileModel {

	/**
	 * Field is spelled Id with a capital I, so setId assigns it without this. and the getter and
	 * setter are the only way in from outside.
	 */
	private Integer Id;
	private Long repoRevision;
	private String fileName;
	private Integer changeType;
	private Integer bugId;
	/**
	 * Held as text, not a number; RepoCommitHistoryFileExtractor reads it from line_count with
	 * getString.
	 */
	private String lineCountDesc;
	/**
	 * RepoCommitHistoryFileExtractor does not fill bugId or the old and new contents, so they stay
	 * null on the objects it builds unless a setter is called later.
	 */
	private String oldFileContents;
	private String newFileContents;

	/**
	 * get repo revision
	 * @return
	 */
	public Long getRepoRevision() {
		return repoRevision;
	}

	/**
	 * set repo revision
	 * @param repoRevision
	 */
	public void setRepoRevision(Long repoRevision) {
		this.repoRevision = repoRevision;
	}

	/**
	 * get file name
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * set file name
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * get old file contents
	 * @return
	 */
	public String getOldFileContents() {
		return oldFileContents;
	}

	/**
	 * set old file contents
	 * @param oldFileContents
	 */
	public void setOldFileContents(String oldFileContents) {
		this.oldFileContents = oldFileContents;
	}

	/**
	 * get new file contents
	 * @return
	 */
	public String getNewFileContents() {
		return newFileContents;
	}

	/**
	 * set new file contents
	 * @param newFileContents
	 */
	public void setNewFileContents(String newFileContents) {
		this.newFileContents = newFileContents;
	}

	/**
	 * get line count desc
	 * @return
	 */
	public String getLineCountDesc() {
		return lineCountDesc;
	}

	/**
	 * set line count desc
	 * @param lineCountDesc
	 */
	public void setLineCountDesc(String lineCountDesc) {
		this.lineCountDesc = lineCountDesc;
	}

	/**
	 * get id
	 * @return
	 */
	public Integer getId() {
		return Id;
	}

	/**
	 * set id
	 * @param id
	 */
	public void setId(Integer id) {
		Id = id;
	}

	/**
	 * get change type
	 * @return
	 */
	public Integer getChangeType() {
		return changeType;
	}

	/**
	 * set change type
	 * @param changeType
	 */
	public void setChangeType(Integer changeType) {
		this.changeType = changeType;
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
}
