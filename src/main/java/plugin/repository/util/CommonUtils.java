package plugin.repository.util;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import plugin.repository.dto.RepoCommitHistoryFileDto;

public class CommonUtils
{
    
    /**
     * @param str
     *            the input string
     * @param separator
     *            the separator to search for
     * @return the part of <tt>str</tt> after the last occurrence of <tt>separator</tt>.<br/>
     *         If there is no such separator, or nothing follows it, then an empty string is returned
     */
    public static String substringAfterLast(final String str, final String separator)
    {
        // Example: ("a/b/c", "/") gives "c", while ("a/b/", "/") gives "" because the separator
        // ends the string. An empty separator matches at str.length(), so it also gives "".
        final int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == (str.length() - separator.length()))
        {
            return "";
        }
        return str.substring(pos + separator.length());
    }
    
    
    /**
     * We are checking at UI as If changed file(s) are not more than one then singular form of 'File' will be
     * displayed other wise plural form will be displayed
     * 
     * @param listRepoCommitHistoryFileDto
     * @param locale
     */
    public static String getFileLabel(final List<RepoCommitHistoryFileDto> listRepoCommitHistoryFileDto,
            final Locale locale)
    {
        // Lists of size 0 or 1 get the singular label. Only lists of two or more get the plural
        // one.
        if (listRepoCommitHistoryFileDto.size() > 1)
        {
            return CommonUtils.getMessage("plugin.svn.svnTab.filesLabel", locale);
            
        }
        return CommonUtils.getMessage("plugin.svn.svnTab.fileLabel", locale);
        
    }
    
    
    /**
     * To get resource string by using locale
     * 
     * @param messageKey
     * @param locale
     */
    public static String getMessage(final String messageKey, final Locale locale)
    {
        // The bundle is looked up on every call. A key absent from the bundle throws
        // MissingResourceException.
        final ResourceBundle resourceBundle = ResourceBundle.getBundle("publicResources/svnResourceStrings/messages", locale);
        return resourceBundle.getString(messageKey);
    }
    
    
    public static String base64Encode(final String encodeString)
    {
        // Text is encoded as UTF-8 before Base64, and base64Decode reads the result back as UTF-8,
        // so the two round-trip.
        final byte[] encodedBytes = Base64.getEncoder()
                .encode(encodeString.getBytes(Charset.forName("UTF-8")));
        return new String(encodedBytes, Charset.forName("UTF-8"));
    }
    
    
    public static String base64Decode(final String encodeString)
    {
        // Input holding characters outside the Base64 alphabet makes the decoder throw
        // IllegalArgumentException.
        final byte[] decodedBytes = Base64.getDecoder()
                .decode(encodeString.getBytes());
        return new String(decodedBytes, Charset.forName("UTF-8"));
        
    }
    
    
    /**
     * @param fileType
     * @param repoCommitHistoryFileDto
     */
    public static void setFileTypeDetails(final String fileType, final RepoCommitHistoryFileDto repoCommitHistoryFileDto)
    {
        // Both the short and the long form are accepted. Any other value, including null, falls
        // through to the delete branch.
        if ("A".equals(fileType) || "ADD".equals(fileType))
        {
            
            repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.ADD_NEW_FILE);
            repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.ADD_NEW_FILE_STRING);
        }
        else if ("M".equals(fileType) || "MODIFY".equals(fileType))
        {
            repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.UPDATE_FILE);
            repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.UPDATE_FILE_STRING);
        }
        else
        {
            repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.DELETE_FILE);
            repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.DELETE_FILE_STRING);
        }
    }
    
    
    /**
     * @param fileNameWithPath
     * @param repoCommitHistoryFileDto
     */
    public static void setFilePathDetails(final String fileNameWithPath, final RepoCommitHistoryFileDto repoCommitHistoryFileDto)
    {
        // Example: "trunk/src/A.java" gives fileName "A.java" and path "trunk/src". With no '/',
        // both fileName and path are the whole string. Null or "" sets all three fields to "".
        if (fileNameWithPath != null && !fileNameWithPath.equals(""))
        {
            repoCommitHistoryFileDto.setFileName(fileNameWithPath.substring(fileNameWithPath.lastIndexOf("/") + 1));
            repoCommitHistoryFileDto.setFileFullpath(fileNameWithPath);
            repoCommitHistoryFileDto.setPath(fileNameWithPath.lastIndexOf("/") > -1 ? fileNameWithPath.substring(0, fileNameWithPath
                    .lastIndexOf("/")) : fileNameWithPath);
        }
        else
        {
            repoCommitHistoryFileDto.setFileName("");
            repoCommitHistoryFileDto.setFileFullpath("");
            repoCommitHistoryFileDto.setPath("");
        }
        
    }
    
}
