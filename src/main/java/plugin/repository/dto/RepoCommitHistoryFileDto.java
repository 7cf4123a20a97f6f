/*
 * Carries the data for one file touched by a repository revision between layers, with no logic
 * beyond plain getters and setters. It pairs current and previous revision numbers with the file's
 * name and locations, keeps a numeric change type beside a text form for display, holds full
 * before and after contents, and keeps a few identifiers and flags as strings.
 */
package plugin.repository.dto;

public class RepoCommitHistoryFileDto {
    /**
     * The field name is capitalized, but getId and setId read and write it, so bean tools see the
     * property as id.
     */
    private Integer Id;
    private Long repositoryRevision;
    private Long previousRepoRevision;
    private String fileName;
    private String fileFullpath;
    private String path;
    /**
     * changeType holds the numeric code and displayChangeType a text form; nothing here keeps the
     * two in step, so whoever sets one must set the other.
     */
    private Integer changeType;
    private String displayChangeType;
    private Integer bugId;
    private String lineCountDetailed;
    /**
     * Holds whole file contents rather than a diff, so a single instance can be large.
     */
    private String oldFileContents;
    private String newFileContents;
    private String validFileFormatFlg;
    private String requestId;
    
    public String getFileFullpath() {
        return fileFullpath;
    }
    public void setFileFullpath(String fileFullpath) {
        this.fileFullpath = fileFullpath;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getValidFileFormatFlg() {
        return validFileFormatFlg;
    }
    public void setValidFileFormatFlg(String validFileFormatFlg) {
        this.validFileFormatFlg = validFileFormatFlg;
    }
    public Long getRepositoryRevision() {
        return repositoryRevision;
    }
    public void setRepositoryRevision(Long repositoryRevision) {
        this.repositoryRevision = repositoryRevision;
    }
    public Long getPreviousRepoRevision() {
        return previousRepoRevision;
    }
    public void setPreviousRepoRevision(Long previousRepoRevision) {
        this.previousRepoRevision = previousRepoRevision;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getOldFileContents() {
        return oldFileContents;
    }
    public void setOldFileContents(String oldFileContents) {
        this.oldFileContents = oldFileContents;
    }
    public String getNewFileContents() {
        return newFileContents;
    }
    public void setNewFileContents(String newFileContents) {
        this.newFileContents = newFileContents;
    }
    public String getLineCountDetailed() {
        return lineCountDetailed;
    }
    public void setLineCountDetailed(String lineCountDetailed) {
        this.lineCountDetailed = lineCountDetailed;
    }
    public Integer getId() {
        return Id;
    }
    public void setId(Integer id) {
        Id = id;
    }
    
    public Integer getChangeType() {
        return changeType;
    }
    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }
    public Integer getBugId() {
        return bugId;
    }
    public void setBugId(Integer bugId) {
        this.bugId = bugId;
    }
    
    public String getDisplayChangeType() {
        return displayChangeType;
    }
    public void setDisplayChangeType(String displayChangeType) {
        this.displayChangeType = displayChangeType;
    }
    
    public String getRequestId() {
        return requestId;
    }
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    @Override
    public String toString() {
        // Leaves out fileFullpath and path but includes both full file contents, so logging an
        // instance can write very large output.
        return "RepoCommitHistoryFileDto [Id=" + Id + ", repositoryRevision=" + repositoryRevision
                + ", previousRepoRevision=" + previousRepoRevision + ", fileName=" + fileName + ", changeType="
                + changeType + ", displayChangeType=" + displayChangeType + ", bugId=" + bugId + ", lineCountDetailed="
                + lineCountDetailed + ", oldFileContents=" + oldFileContents + ", newFileContents=" + newFileContents
                + ", validFileFormatFlg=" + validFileFormatFlg + ", requestId=" + requestId + "]";
    }
    
   
}
