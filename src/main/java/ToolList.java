/*
 * Keeps an ordered list of FileSpec tool definitions and saves it to, and loads it from, "Tool"
 * child elements of an XML element. It also adds default web-browser and JDK tools suited to the
 * host operating system. Those default helpers go through findOrCreateTool, which matches on
 * category, name and kind and appends a tool only when none matches. The methods that touch the
 * Vector directly are synchronized on the list. The search, copy and XML loops call them one step
 * at a time, so each step on its own holds the lock.
 */
import com.vallaren.nativeinterface.win32.Win32Interface;

import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ToolList
implements Cloneable
{
	/**
	 * Holds FileSpec objects only; getTool casts every element back to FileSpec.
	 */
	private Vector tools;


	public ToolList()
	{
		this.tools = new Vector();
	}


	/**
	 * Grows the list with blank tools until the index exists. For example, with size 2, getTool(4)
	 * appends three new tools and returns the last one. A negative index skips the loop, and
	 * Vector then throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized FileSpec getTool( int index )
	{
		while( this.tools.size() <= index )
			addTool();
		
		return (FileSpec) this.tools.elementAt( index );
	}
	

	/**
	 * Later tools shift down one index, and an index at or past size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized void removeTool( int index )
	{
		this.tools.removeElementAt( index );
	}


	/**
	 * Unlike getTool, this does not grow the list, so the index must already be below size.
	 */
	public synchronized void setTool( FileSpec tool, int index )
	{
		this.tools.setElementAt( tool, index );
	}
	
	
	/**
	 * Appends a new blank FileSpec and returns the same object that is in the list, so the
	 * caller's field assignments change the stored tool.
	 */
	public synchronized FileSpec addTool()
	{
		FileSpec tool = new FileSpec();
		this.tools.addElement( tool );
		return tool;
	}


	/**
	 * The key is the triple of category, name and kind. Because a match yields a detached object,
	 * the callers in addWebBrowserTool and addJdkTools only configure tools that were not present
	 * before. A user's existing tool with the same key keeps all of its fields.
	 */
	private FileSpec findOrCreateTool( String category, String name, String kind )
	{
		int i = 0;
		while( i < size() )
		{
			// Since i stays below size(), getTool never grows the list here. A stored tool with a
			// null name, kind or category throws NullPointerException.
			if( getTool( i ).name.equals( name )
				&& getTool( i ).kind.equals( kind )
				&& getTool( i ).category.equals( category ) )
			{
				// An existing tool is left untouched; the returned copy is not in the list
				FileSpec copy = new FileSpec();
				copy.category = category;
				copy.name = name;
				copy.kind = kind;
				
				return copy;
			}
			else
				i++;
		}

		FileSpec newTool = addTool();
		newTool.category = category;
		newTool.name = name;
		newTool.kind = kind;
		
		return newTool;
	}


	/**
	 * Uses the same key as findOrCreateTool, but on a match the stored tool is swapped for a new
	 * FileSpec that carries only the three key fields. The returned object is the one now in the
	 * list.
	 */
	public FileSpec findOrCopyTool( String category, String name, String kind )
	{
		int i = 0;
		while( i < size() )
		{
			if( getTool( i ).name.equals( name )
				&& getTool( i ).kind.equals( kind )
				&& getTool( i ).category.equals( category ) )
			{
				FileSpec copy = new FileSpec();

				// The fresh object goes into the list before its fields are set. Any fields of the
				// replaced tool other than category, name and kind are dropped.
				setTool( copy, i );
				
				copy.category = category;
				copy.name = name;
				copy.kind = kind;
				
				return copy;
			}
			else
				i++;
		}
		
		FileSpec newTool = addTool();
		newTool.category = category;
		newTool.name = name;
		newTool.kind = kind;
		
		return newTool;
	}
	
	
	public synchronized int size()
	{
		return this.tools.size();	
	}


	/**
	 * The new list gets the result of each tool's own copy(), so the two ToolLists never share a
	 * Vector.
	 */
	public ToolList copy()
	{
		ToolList copy = new ToolList();
		
		int i = 0;
		while( i < size() )
		{
			copy.tools.addElement( getTool( i ).copy() );
			i++;
		}
		
		return copy;
	}
	
	
	/**
	 * Delegates to copy rather than calling super.clone, so no CloneNotSupportedException can
	 * arise.
	 */
	public Object clone()
	{
		return copy();
	}

	
	/**
	 * Appends to the current tools and does not clear them first, so reading twice doubles the
	 * list. Tools are added in the order of the child elements. If load throws PacketException,
	 * the blank tool that addTool just appended stays in the list, along with any tools loaded
	 * before it.
	 */
	public void readFrom( Element parent )
	throws PacketException
	{
		NodeList toolNodes = XmlUtils.getChildElements( parent, "Tool" );

		int i = 0;
		while( i < toolNodes.getLength() )
		{
			Element tool = (Element) toolNodes.item( i );
			addTool().load( tool );
			i++;
		}
	}

	
	/**
	 * Writes one "Tool" element per tool in list order, created from the parent's owner document.
	 * readFrom on the same parent rebuilds them in that order.
	 */
	public void writeTo( Element parent )
	{
		Document document = parent.getOwnerDocument();
		
		int i = 0;
		while( i < size() )
		{
			Element tool = document.createElement( "Tool" );
			getTool( i ).save( tool );
			parent.appendChild( tool );
			
			i++;
		}
	}

	
	/**
	 * The tool has an empty category, and both its name and kind are "Web Browser". Its empty
	 * pattern array means it is not tied to any file type.
	 */
	public void addWebBrowserTool()
	{
		FileSpec webBrowserTool = findOrCreateTool( "", "Web Browser", "Web Browser" );
		webBrowserTool.behavior = "detach";
		webBrowserTool.console = "Web Browser";
		webBrowserTool.parameters = "\"$URL$\"";
		webBrowserTool.filePatterns = new String[ 0 ];

		// os.name is lower-cased with Locale.US and searched for "windows", so values such as
		// "Windows 10" match. On that platform the browser reported by Win32Interface is used when
		// both it and the interface are non-null, otherwise "iexplore.exe". Every other system
		// gets "mozilla".
		if( System.getProperty( "os.name" ).toLowerCase( Locale.US ).indexOf( "windows" ) != -1 )
			if( Win32Interface.getInterface() != null && Win32Interface.getInterface().getBrowser() != null )
				webBrowserTool.executable = Win32Interface.getInterface().getBrowser();
			else
				webBrowserTool.executable = "iexplore.exe";
		else
			webBrowserTool.executable = "mozilla";
	}


	/**
	 * Picks one of three tool sets. One is for any os.name containing "windows" (case ignored),
	 * one for os.name exactly "Mac OS X", and one for everything else. Tokens between dollar signs
	 * are kept literally in the strings set here.
	 */
	public void addJdkTools()
	{
		if( System.getProperty( "os.name" ).toLowerCase( Locale.US ).indexOf( "windows" ) != -1 )
		{
			// Two "View in Explorer" entries are created, one of kind File and one of kind
			// Directory. Because kind is part of the key, findOrCreateTool treats them as separate
			// tools.
			FileSpec explorerDirTool = findOrCreateTool( "", "View in Explorer", "File" );
			explorerDirTool.behavior = "detach";
			explorerDirTool.executable = "explorer.exe";
			explorerDirTool.parameters = "\"$PARENT_DIRECTORY_PATH$\"";
			explorerDirTool.filePatterns = new String[] { "*" };
			
			FileSpec jdkBytesTool = findOrCreateTool( "JDK Tools", "Show disassembled bytecode", "File" );
			jdkBytesTool.behavior = "default";
			jdkBytesTool.console = "JAVAP";
			jdkBytesTool.executable = "\"$JDK_HOME_DIRECTORY_PATH$\\bin\\javap.exe\"";
			jdkBytesTool.parameters = "-private -classpath \"$CLASSPATH$\" -c $FILE_CLASSNAME$";
			jdkBytesTool.filePatterns = new String[] { "*.java", "*.class" };

			FileSpec jniTool = findOrCreateTool( "JDK Tools", "Generate JNI headers", "File" );
			jniTool.behavior = "default";
			jniTool.console = "JAVAH";
			jniTool.executable = "\"$JDK_HOME_DIRECTORY_PATH$\\bin\\javah.exe\"";
			jniTool.parameters = "-jni -classpath \"$CLASSPATH$\" $FILE_CLASSNAME$";
			jniTool.workingDir = "$PARENT_DIRECTORY_PATH$";
			jniTool.filePatterns = new String[] { "*.java", "*.class" };

			FileSpec rmiTool = findOrCreateTool( "JDK Tools", "Compile RMI stubs", "File" );
			rmiTool.behavior = "default";
			rmiTool.console = "RMIC";
			rmiTool.executable = "\"$JDK_HOME_DIRECTORY_PATH$\\bin\\rmic.exe\"";
			rmiTool.parameters = "-classpath \"$CLASSPATH$\" $FILE_CLASSNAME$";
			rmiTool.workingDir = "$PARENT_DIRECTORY_PATH$";
			rmiTool.filePatterns = new String[] { "*.java", "*.class" };

			FileSpec explorerPkgTool = findOrCreateTool( "", "View in Explorer", "Directory" );
			explorerPkgTool.behavior = "detach";
			explorerPkgTool.executable = "explorer.exe";
			explorerPkgTool.parameters = "\"$PARENT_DIRECTORY_PATH$\"";
			explorerPkgTool.filePatterns = new String[ 0 ];

			FileSpec junitTool = findOrCreateTool( "", "Run JUnit", "File" );
			junitTool.behavior = "default";
			junitTool.console = "JUnit";
			junitTool.executable = "$JDK_HOME_DIRECTORY_PATH$\\bin\\java.exe";
			// The Windows classpath joins entries with ";", while the Ant entry in the generic
			// branch uses ":".
			junitTool.parameters = "-classpath \"$CLASSPATH$;$JUNIT_LIBRARY_PATHS$\" junit.textui.TestRunner $FILE_CLASSNAME$";
			junitTool.filePatterns = new String[] { "*Test*.java" };
			
			FileSpec antTool = findOrCreateTool( "", "Run Ant", "File" );
			antTool.behavior = "default";
			antTool.console = "Ant";
			antTool.executable = "$JDK_HOME_DIRECTORY_PATH$\\bin\\java.exe";
			antTool.parameters = "-Dbuild.compiler.emacs=true \"-Dant.home=$ANT_HOME_PATH$\" -classpath \"$CLASSPATH$;$ANT_LIBRARY_PATHS$\" org.apache.tools.ant.Main -emacs -buildfile \"$FILE_PATH$\"";
			antTool.workingDir = "$PARENT_DIRECTORY_PATH$";
			antTool.filePatterns = new String[] { "build.xml" };
			
			FileSpec jarTool = findOrCreateTool( "", "Create JAR archive", "Directory" );
			jarTool.behavior = "default";
			jarTool.console = "JAR";
			jarTool.executable = "\"$JDK_HOME_DIRECTORY_PATH$\\bin\\jar.exe\"";
			// On Windows the jar command packs "*" from the directory itself. The other branches
			// list the contained directories and files instead.
			jarTool.parameters = "cf \"$DIRECTORY_PATH$.jar\" *";
			jarTool.workingDir = "$DIRECTORY_PATH$";
			jarTool.filePatterns = new String[ 0 ];
	
			FileSpec jdbTool = findOrCreateTool( "", "Start JDB Debugger", "Menu" );
			jdbTool.behavior = "default";
			jdbTool.console = "JDB";
			jdbTool.executable = "\"$JDK_HOME_DIRECTORY_PATH$\\bin\\jdb.exe\"";
			jdbTool.parameters = "-classpath \"$CLASSPATH$\" -sourcepath \"$PROJECT_SOURCE_DIRECTORIES$\"";
			jdbTool.filePatterns = new String[ 0 ];

			FileSpec rmiregTool = findOrCreateTool( "", "Start RMI Registry", "Menu" );
			rmiregTool.behavior = "default";
			rmiregTool.console = "RMI Registry";
			rmiregTool.executable = "\"$JDK_HOME_DIRECTORY_PATH$\\bin\\rmiregistry.exe\"";
			rmiregTool.filePatterns = new String[ 0 ];
		}
		else
		{
			// This is an exact, case-sensitive comparison, unlike the Windows test above. This
			// branch adds no Ant or JUnit tool and no Explorer tools.
			if( "Mac OS X".equals( System.getProperty( "os.name" ) ) )
			{
				FileSpec jdkBytesTool = findOrCreateTool( "JDK Tools", "Show disassembled bytecode", "File" );
				jdkBytesTool.behavior = "default";
				jdkBytesTool.console = "JAVAP";
				// The Mac executables are bare command names, with no JDK home path, so they are
				// looked up by name rather than under the JDK home directory.
				jdkBytesTool.executable = "javap";
				jdkBytesTool.parameters = "-private -classpath \"$CLASSPATH$\" -c $FILE_CLASSNAME$";
				jdkBytesTool.filePatterns = new String[] { "*.java", "*.class" };

				FileSpec jniTool = findOrCreateTool( "JDK Tools", "Generate JNI headers", "File" );
				jniTool.behavior = "default";
				jniTool.console = "JAVAH";
				jniTool.executable = "javah";
				jniTool.parameters = "-jni -classpath \"$CLASSPATH$\" $FILE_CLASSNAME$";
				jniTool.workingDir = "$PARENT_DIRECTORY_PATH$";
				jniTool.filePatterns = new String[] { "*.java", "*.class" };

				FileSpec rmiTool = findOrCreateTool( "JDK Tools", "Compile RMI stubs", "File" );
				rmiTool.behavior = "default";
				rmiTool.console = "RMIC";
				rmiTool.executable = "rmic";
				rmiTool.parameters = "-classpath \"$CLASSPATH$\" $FILE_CLASSNAME$";
				rmiTool.workingDir = "$PARENT_DIRECTORY_PATH$";
				rmiTool.filePatterns = new String[] { "*.java", "*.class" };

				FileSpec jarTool = findOrCreateTool( "", "Create JAR archive", "Directory" );
				jarTool.behavior = "default";
				jarTool.console = "JAR";
				jarTool.executable = "jar";
				jarTool.parameters = "cf $DIRECTORY_PATH$.jar $ALL_CONTAINED_DIRECTORIES$ $ALL_CONTAINED_FILES$";
				jarTool.workingDir = "$DIRECTORY_PATH$";
				jarTool.filePatterns = new String[ 0 ];

				FileSpec jdbTool = findOrCreateTool( "", "Start JDB Debugger", "Menu" );
				jdbTool.behavior = "default";
				jdbTool.console = "JDB";
				jdbTool.executable = "jdb";
				jdbTool.parameters = "-classpath \"$CLASSPATH$\" -sourcepath \"$PROJECT_SOURCE_DIRECTORIES$\"";
				jdbTool.filePatterns = new String[ 0 ];

				FileSpec rmiregTool = findOrCreateTool( "", "Start RMI Registry", "Menu" );
				rmiregTool.behavior = "default";
				rmiregTool.console = "RMI Registry";
				rmiregTool.executable = "rmiregistry";
				rmiregTool.filePatterns = new String[ 0 ];
			}
			else
			{
				// The generic branch builds each executable from the JDK home path with "/"
				// separators. It adds an Ant tool but no JUnit tool.
				FileSpec jdkBytesTool = findOrCreateTool( "JDK Tools", "Show disassembled bytecode", "File" );
				jdkBytesTool.behavior = "default";
				jdkBytesTool.console = "JAVAP";
				jdkBytesTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/javap";
				jdkBytesTool.parameters = "-private -classpath \"$CLASSPATH$\" -c $FILE_CLASSNAME$";
				jdkBytesTool.filePatterns = new String[] { "*.java", "*.class" };

				FileSpec jniTool = findOrCreateTool( "JDK Tools", "Generate JNI headers", "File" );
				jniTool.behavior = "default";
				jniTool.console = "JAVAH";
				jniTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/javah";
				jniTool.parameters = "-jni -classpath \"$CLASSPATH$\" $FILE_CLASSNAME$";
				jniTool.workingDir = "$PARENT_DIRECTORY_PATH$";
				jniTool.filePatterns = new String[] { "*.java", "*.class" };

				FileSpec rmiTool = findOrCreateTool( "JDK Tools", "Compile RMI stubs", "File" );
				rmiTool.behavior = "default";
				rmiTool.console = "RMIC";
				rmiTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/rmic";
				rmiTool.parameters = "-classpath \"$CLASSPATH$\" $FILE_CLASSNAME$";
				rmiTool.workingDir = "$PARENT_DIRECTORY_PATH$";
				rmiTool.filePatterns = new String[] { "*.java", "*.class" };

				FileSpec antTool = findOrCreateTool( "", "Run Ant", "File" );
				antTool.behavior = "default";
				antTool.console = "Ant";
				antTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/java";
				antTool.parameters = "-Dbuild.compiler.emacs=true \"-Dant.home=$ANT_HOME_PATH$\" -classpath \"$CLASSPATH$:$ANT_LIBRARY_PATHS$\" org.apache.tools.ant.Main -emacs -buildfile \"$FILE_PATH$\"";
				antTool.workingDir = "$PARENT_DIRECTORY_PATH$";
				antTool.filePatterns = new String[] { "build.xml" };
				
				FileSpec jarTool = findOrCreateTool( "", "Create JAR archive", "Directory" );
				jarTool.behavior = "default";
				jarTool.console = "JAR";
				jarTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/jar";
				jarTool.parameters = "cf $DIRECTORY_PATH$.jar $ALL_CONTAINED_DIRECTORIES$ $ALL_CONTAINED_FILES$";
				jarTool.workingDir = "$DIRECTORY_PATH$";
				jarTool.filePatterns = new String[ 0 ];

				FileSpec jdbTool = findOrCreateTool( "", "Start JDB Debugger", "Menu" );
				jdbTool.behavior = "default";
				jdbTool.console = "JDB";
				jdbTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/jdb";
				jdbTool.parameters = "-classpath \"$CLASSPATH$\" -sourcepath \"$PROJECT_SOURCE_DIRECTORIES$\"";
				jdbTool.filePatterns = new String[ 0 ];

				FileSpec rmiregTool = findOrCreateTool( "", "Start RMI Registry", "Menu" );
				rmiregTool.behavior = "default";
				rmiregTool.console = "RMI Registry";
				rmiregTool.executable = "$JDK_HOME_DIRECTORY_PATH$/bin/rmiregistry";
				rmiregTool.filePatterns = new String[ 0 ];
			}
		}
	}
}
