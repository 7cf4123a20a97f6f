/*
 * Mutable holder for one repository sync error, carrying the error id and time with its message in
 * English, in Japanese and in a separate general field.
 */
package plugin.repository.dto;

import java.util.Date;

public class RepoSynchErrorDto {
    Integer repoId;
    Integer errorId;
    Date updateDate;
    /**
     * The formatted string is stored independently of updateDate; setting the date does not
     * refresh it, so both must be set together.
     */
    String formattedUpadteDate;
    /**
     * errorMsg sits beside the two language-specific texts, and nothing in this class fills it
     * from them.
     */
    String errorMsg;
    String errorMsgEn;
    String errorMsgJa;
    
    public String getFormattedUpadteDate() {
        return formattedUpadteDate;
    }
    public void setFormattedUpadteDate(String formattedUpadteDate) {
        this.formattedUpadteDate = formattedUpadteDate;
    }
    public Integer getRepoId() {
        return repoId;
    }
    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }
    
    public Integer getErrorId() {
        return errorId;
    }
    public void setErrorId(Integer errorId) {
        this.errorId = errorId;
    }
    public Date getUpdateDate() {
        return updateDate;
    }
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
    public String getErrorMsg() {
        return errorMsg;
    }
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    public String getErrorMsgEn() {
        return errorMsgEn;
    }
    public void setErrorMsgEn(String errorMsgEn) {
        this.errorMsgEn = errorMsgEn;
    }
    public String getErrorMsgJa() {
        return errorMsgJa;
    }
    public void setErrorMsgJa(String errorMsgJa) {
        this.errorMsgJa = errorMsgJa;
    }
   
    @Override
    public String toString() {
        return "RepoSynchErrorDto [repoId=" + repoId + ", errorId=" + errorId + ", updateDate=" + updateDate
                + ", formattedUpadteDate=" + formattedUpadteDate + ", errorMsg=" + errorMsg + ", errorMsgEn="
                + errorMsgEn + ", errorMsgJa=" + errorMsgJa + "]";
    }
    
   
    
    
    
    
}
