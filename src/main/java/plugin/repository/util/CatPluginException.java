package plugin.repository.util;

/**
 * Plugin failure with an error code; 1 means another sync holds the repository lock.
 */
public class CatPluginException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    private final int errorCode;
    
    public CatPluginException(final int errorCode)
    {
        super("CAT plugin error code " + errorCode);
        this.errorCode = errorCode;
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }
}
