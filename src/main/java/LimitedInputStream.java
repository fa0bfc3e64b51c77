/*
 * Lets at most limit bytes be read or skipped from the wrapped stream, then reports end of stream.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream
{
    private long limit;
    private long count;

    public LimitedInputStream(InputStream in, long limit)
    {
        super(in);
        this.limit = limit;
        count = 0;
    }

    public int read()
        throws IOException
    {
        if(count < limit)
        {
            count++;
            return super.read();
        } 
        else
        {
            return -1;
        }
    }

    public int read(byte[] buffer, int off, int len)
        throws IOException
    {
        if(count >= limit)
            return -1;
        // Shortens the request to what remains: limit 10, count 8 and len 5 read at most 2 bytes.
        if(count + (long)len > limit)
            len = (int)(limit - count);
        int b = super.read(buffer, off, len);
        if(b > 0)
            count += b;
        return b;
    }

    public long skip(long n)
        throws IOException
    {
        // Skip is clamped the same way, and count grows by the bytes actually skipped.
        if(count + n > limit)
            n = (int)(limit - count);
        n = super.skip(n);
        count += n;
        return n;
    }

    public int available()
        throws IOException
    {
        // Reports the remaining allowance, whatever the wrapped stream can supply.
        return (int)(limit - count);
    }
}
