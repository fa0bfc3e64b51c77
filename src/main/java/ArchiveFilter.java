/*
 * Treats a name as an archive when it ends in .zip, .jar, .war or .ear, in any case; null never
 * is.
 */
import java.util.Locale;

public class ArchiveFilter
{
    public int getRank (String mimeType) { return (0); }

    public boolean isArchive (String fileName)
    {
	String fileNameUC;

	if (fileName == null)
	    return (false);

	fileNameUC = fileName.toUpperCase (Locale.US);

	return
	    (fileNameUC.endsWith (".ZIP") ||
	     fileNameUC.endsWith (".JAR") ||
	     fileNameUC.endsWith (".WAR") ||
	     fileNameUC.endsWith (".EAR"));
    }
}
