/*
 * Writes typed data to the named file, buffered first and then compressed by the caller's
 * Deflater; closing this stream closes the whole chain and finishes the compressed output.
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class DeflatingDataWriter extends DataOutputStream
{
    public DeflatingDataWriter(String filename, Deflater deflater) throws IOException
    {
	super(new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(filename), deflater)));
    }
}
