/*
 * Holds one commit's repository id, bug id, revision, author, message, date, per-file entries and
 * a file size label as plain mutable properties. The setters store values with no checks, so any
 * field may be null until it is set.
 */
package plugin.repository.dto;

import java.util.Date;
import java.util.List;

public class RepoCommitHistoryDto {
    private Integer repositoryId;
    private Integer bugId;
    private Long revision;
    private String author;
    private String message;
    private Date date;
    /**
     * Unlike the other fields, this has no counterpart in RepoCommitHistoryModel.
     */
    private List<RepoCommitHistoryFileDto> listRepoCommitFileDto;
    /**
     * The label is stored as text as given, with no parsing or formatting here.
     */
    private String fileSizeLabel;
    
    public Integer getRepositoryId() {
        return repositoryId;
    }
    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }
    public Integer getBugId() {
        return bugId;
    }
    public void setBugId(Integer bugId) {
        this.bugId = bugId;
    }
    public Long getRevision() {
        return revision;
    }
    public void setRevision(Long revision) {
        this.revision = revision;
    }
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
    public List<RepoCommitHistoryFileDto> getListRepoCommitFileDto() {
        return listRepoCommitFileDto;
    }
    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it show
     * through the getter.
     */
    public void setListRepoCommitFileDto(List<RepoCommitHistoryFileDto> listRepoCommitFileDto) {
        this.listRepoCommitFileDto = listRepoCommitFileDto;
    }
    public String getFileSizeLabel() {
        return fileSizeLabel;
    }
    public void setFileSizeLabel(String fileSizeLabel) {
        this.fileSizeLabel = fileSizeLabel;
    }
}
