/*
 * Maps a file name to an integer rank by its extension, compared without case. Unknown extensions
 * rank 0, and some extensions share a rank, such as .C and .H, which both give 9.
 */
import java.util.Locale;

public class FileTypeResolver
extends ArchiveFilter
{
	public int getRank( String name )
	{
		// Upper-casing with Locale.US keeps the match independent of the default locale. For
		// example, "Main.java" becomes "MAIN.JAVA", matches ".JAVA" and gives 6. A null name
		// throws NullPointerException here.
		name = name.toUpperCase( Locale.US );

		if( name.endsWith( ".CLASS" ) )
			return 1;
		else if( name.endsWith( ".JPG" ) )
			return 2;
		else if( name.endsWith( ".JPEG" ) )
			return 2;
		else if( name.endsWith( ".GIF" ) )
			return 3;
		else if( name.endsWith( ".TXT" ) )
			return 4;
		else if( name.endsWith( ".HTML" ) )
			return 5;
		else if( name.endsWith( ".HTM" ) )
			return 5;
		else if( name.endsWith( ".JAVA" ) )
			return 6;
		else if( name.endsWith( ".JSP" ) )
			return 12;
		else if( name.endsWith( ".IDL" ) )
			return 7;
		else if( name.endsWith( ".XML" ) )
			return 8;
		else if( name.endsWith( ".XSD" ) )
			return 8;
		else if( name.endsWith( ".XSL" ) )
			return 8;
		else if( name.endsWith( ".TLD" ) )
			return 8;
		else if( name.endsWith( ".C" ) )
			return 9;
		else if( name.endsWith( ".H" ) )
			return 9;
		else if( name.endsWith( ".CPP" ) )
			return 10;
		else if( name.endsWith( ".HPP" ) )
			return 10;
		else if( name.endsWith( ".C++" ) )
			return 10;
		else if( name.endsWith( ".H++" ) )
			return 10;
		else if( name.endsWith( ".CPR" ) )
			return 11;
		else
			return 0;
	}
}
