package plugin.repository.util;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream that holds at most a given number of bytes;
 * a write that would pass the limit throws {@link LimitOverException}.
 */
public class LimitedByteArrayOutputStream extends ByteArrayOutputStream
{
    private final int limit;
    
    public LimitedByteArrayOutputStream(final int limit)
    {
        super();
        this.limit = limit;
    }
    
    @Override
    public synchronized void write(final int b)
    {
        checkLimit(1);
        super.write(b);
    }
    
    @Override
    public synchronized void write(final byte[] b, final int off, final int len)
    {
        checkLimit(len);
        super.write(b, off, len);
    }
    
    private void checkLimit(final int len)
    {
        if (count + len > limit)
        {
            throw new LimitOverException("Over the limit of " + limit + " bytes");
        }
    }
}
