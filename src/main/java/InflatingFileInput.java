/*
 * Reads a file through the caller's Inflater, buffering the inflated bytes so DataInputStream
 * methods decode primitive values from the decompressed data.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class InflatingFileInput extends DataInputStream
{
    public InflatingFileInput (String path, Inflater inf)
        throws IOException
    {
        super(new BufferedInputStream(new InflaterInputStream(new FileInputStream(path), inf)));
    }
}
