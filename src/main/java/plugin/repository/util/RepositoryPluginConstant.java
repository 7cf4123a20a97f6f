package plugin.repository.util;

/**
 * Constant class for SVN plugin
 */

public interface RepositoryPluginConstant
{
    
    /**
     * Constants for file type
     */
    public static final Integer ADD_NEW_FILE = 0;
    /**
     * Each numeric code is paired with the display string below it. setFileTypeDetails always sets
     * the code and its string together.
     */
    public static final Integer UPDATE_FILE = 1;
    public static final Integer DELETE_FILE = 2;
    public static final String ADD_NEW_FILE_STRING = "New";
    public static final String UPDATE_FILE_STRING = "Update";
    public static final String DELETE_FILE_STRING = "Delete";
    
    /**
     * Constant s for repository type
     */
    public static final Integer REPOSITORY_TYPE_FOR_SVN = 1;
    public static final Integer REPOSITORY_TYPE_FOR_GIT = 2;
    
    
    /**
     * Constants for error id's
     */
    public static final Integer REPO_SYNC_ERROR_CONNECTION_LOST = 1;
    /**
     * setSynchErrors maps each of these ids to a message key. Any id it does not list gets the
     * unknown-error message.
     */
    public static final Integer REPO_SYNC_ERROR_AUTHFAIL = 2;
    public static final Integer REPO_SYNC_ERROR_REPOLOCATION = 3;
    public static final Integer REPO_SYNC_ERROR_UNKNOWN = 4;
    public static final Integer REPO_SYNC_SSH_REQFIELD = 5;
    public static final Integer REPO_SYNCH_ERROR_LOCK_ACQ = 6;
    public static final Integer REPO_SYNCH_SYSTEM_ERROR = 7;
    public static final Integer REPO_SYNC_ERROR_AUTHFAIL_SVNSSH = 8;
    
    // Constant For Directory
    public static final String FILE_FORMAT_DIR = "DIR";
    // Constant For Valid Format
    public static final String FILE_FORMAT_VALID = "VALID";
    // Constant For Invalid Format
    public static final String FILE_FORMAT_INVALID = "INVALID";
    
    // Constants for sync flag
    public static final Integer SYNC_FLAG_ENABLE = 1;
    /**
     * 1 enables sync and 0 disables it.
     */
    public static final Integer SYNC_FLAG_DISABLE = 0;
    
    // Constant for the file size
    public static final String FILE_OVERSIZE = "OVERSIZE";
    /**
     * 1024 * 1024 = 1,048,576.
     */
    public static final int MAX_FILE_SIZE = 1024 * 1024;
    /**
     * At most 500.
     */
    public static final int COMMIT_MESSAGE_LIMIT = 500;
    
}
