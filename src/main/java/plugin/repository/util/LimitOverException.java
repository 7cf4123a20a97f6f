/*
 * Unchecked exception with a no-argument and a message-only constructor, so callers need not
 * declare it.
 */
package plugin.repository.util;

public class LimitOverException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public LimitOverException()
    {
        super();
    }
    
    public LimitOverException(final String msg)
    {
        super(msg);
    }
}
