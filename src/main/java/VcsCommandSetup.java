/*
 * Registers preset external-tool commands for three version control clients, chosen by index 0, 1
 * or 2, the same index used by vcsNames, icons, executableHint and executableName. addCommands
 * makes a fixed list of calls to four private helpers. Each helper gets a spec from the
 * application's tool list through findOrCopyTool, keyed by name, command key and type, then
 * overwrites its console, executable, parameters, behavior, working directory and file patterns.
 * Parameter strings hold $...$ placeholders, which are stored unexpanded.
 */
import javax.swing.Icon;

/**
 * VcsCommandSetup adds predefined sets of commands for a version control
 * system to the command registry. Supported are
 * <ul>
 * <li> CVS
 * <li> Perforce
 * <li> BitKeeper
 * </ul>
 */
public class VcsCommandSetup
{
	// fields
	private AppContext context;
	
	

	/**
	 * Display names, in the same index order that addCommands, executableHint and executableName
	 * use.
	 */
	public final String[] vcsNames;
	
	/**
	 * Icons parallel to vcsNames: index i belongs to vcsNames[i].
	 */
	public final Icon[] icons;
	
	// constructor(s)
	public VcsCommandSetup(AppContext context)
	{
		this.context = context;
		vcsNames = new String[3];
		vcsNames[0] = "CVS";
		vcsNames[1] = "Perforce";
		vcsNames[2] = "BitKeeper";
		
		icons = new Icon[3];
		icons[0] = AppContext.getIconManager(context).getIcon("vcs-cvs");
		icons[1] = AppContext.getIconManager(context).getIcon("vcs-perforce");
		icons[2] = AppContext.getIconManager(context).getIcon("vcs-bitkeeper");
	}

	// methods
	
	public static String executableHint(int vcsIndex){
		String extensionIfNeeded = "";
		
		// When os.name contains "Windows", the suggested name gets ".exe", so index 1 yields
		// "(p4.exe)" there and "(p4)" on other platforms.
		if (System.getProperty("os.name").indexOf("Windows") != -1)
			extensionIfNeeded = ".exe";
		
		
		switch(vcsIndex){
			case 0: return "Please specify client executable (cvs"+extensionIfNeeded+")";
			case 1: return "Please specify command-line client executable (p4"+extensionIfNeeded+")";
			case 2: return "Please specify command-line client executable (bk"+extensionIfNeeded+")";
		}
		// Reached for any index outside 0 to 2.
		return "";
	}
	
	/**
	 * Executable of a client to install commands for.
	 */
	public static String executableName(int vcsIndex){
		String extensionIfNeeded = "";
		
		// Same platform rule as executableHint: index 2 becomes "bk.exe" on Windows and "bk"
		// elsewhere.
		if (System.getProperty("os.name").indexOf("Windows") != -1)
			extensionIfNeeded = ".exe";
		
		switch(vcsIndex){
			case 0: return "cvs"+extensionIfNeeded;
			case 1: return "p4"+extensionIfNeeded;
			case 2: return "bk"+extensionIfNeeded;
		}
		return "";
	}
	
	/**
	 * Adds the commands of the given version control system to the registry.
	 */
	public void addCommands(int vcsIndex, String vcsExecutable){
		// The three index checks are independent, so only the block matching vcsIndex runs, and
		// any other value registers nothing.
		if (vcsIndex == 0){ // CVS
			String cvsRootOpt = "";
			String cvsRoot = "$CVSROOT$";
			if (!"".equals(cvsRoot)){	// config has cvsroot
				// Project-level CVS commands get the prefix -d "$CVSROOT$" plus a space before the
				// subcommand, so login becomes -d "$CVSROOT$" login. File and directory commands
				// do not use this prefix.
				cvsRootOpt = "-d \"" + cvsRoot + "\" ";
			}
			// CVS File
			addCommandWithPath("CVS", "Add", vcsExecutable, "add -m \"$VERSION_CONTROL_CHANGE_MESSAGE$\" \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$"); 
			addCommandWithPath("CVS", "Commit", vcsExecutable, "commit -m \"$VERSION_CONTROL_CHANGE_MESSAGE$\" \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$"); 
			addCommandWithPath("CVS", "Update", vcsExecutable, "update \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Status", vcsExecutable, "status \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Remove", vcsExecutable, "remove -f \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Log", vcsExecutable, "log \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Edit", vcsExecutable, "edit \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Unedit", vcsExecutable, "unedit \"$FILE_NAME$\"", "File", "$PARENT_DIRECTORY_PATH$");
			// CVS Directory
			addCommandWithPath("CVS", "Add", vcsExecutable, "add \"$DIRECTORY_NAME$\"", "Directory", "$PARENT_DIRECTORY_PATH$"); 
			// Directory commands reuse the keys of the file commands but pass type Directory and
			// name $DIRECTORY_NAME$. Both groups run in $PARENT_DIRECTORY_PATH$.
			addCommandWithPath("CVS", "Commit", vcsExecutable, "commit -m \"$VERSION_CONTROL_CHANGE_MESSAGE$\" \"$DIRECTORY_NAME$\"", "Directory", "$PARENT_DIRECTORY_PATH$"); 
			// For update, -dP creates new subdirectories and prunes empty ones.
			addCommandWithPath("CVS", "Update", vcsExecutable, "update -dP \"$DIRECTORY_NAME$\"", "Directory", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Status", vcsExecutable, "status \"$DIRECTORY_NAME$\"", "Directory", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("CVS", "Remove", vcsExecutable, "remove -f \"$DIRECTORY_NAME$\"", "Directory", "$PARENT_DIRECTORY_PATH$");
			// CVS Project
			addCommand("CVS", "Login", vcsExecutable, cvsRootOpt + "login", "Menu");
			// These Menu commands leave the working directory empty. They receive every project
			// source directory through $ALL_PROJECT_SOURCE_DIRECTORY_PATHS$, which is not quoted,
			// unlike file names.
			addCommand("CVS", "Commit project", vcsExecutable, cvsRootOpt + "commit -m \"$VERSION_CONTROL_CHANGE_MESSAGE$\" $ALL_PROJECT_SOURCE_DIRECTORY_PATHS$", "Menu"); 
			addCommand("CVS", "Update project", vcsExecutable, cvsRootOpt + "update -dP $ALL_PROJECT_SOURCE_DIRECTORY_PATHS$", "Menu");			
		}
		if (vcsIndex == 1){ // Perforce
			String p4Opt = "";
			String p4port = "$P4PORT$";
			if (!"".equals(p4port)){
				// Every Perforce command gets the prefix -p "$P4PORT$" plus a space, so add
				// becomes -p "$P4PORT$" add "$FILE_PATH$".
				p4Opt = "-p \"" + p4port + "\" ";
			}
			// Perforce File
			addCommand("Perforce", "Add", vcsExecutable, p4Opt+"add \"$FILE_PATH$\"", "File");	
			addCommand("Perforce", "Delete", vcsExecutable, p4Opt+"delete \"$FILE_PATH$\"", "File");
			addCommand("Perforce", "Edit", vcsExecutable, p4Opt+"edit \"$FILE_PATH$\"", "File");
			addCommand("Perforce", "Revert changes", vcsExecutable, p4Opt+"revert \"$FILE_PATH$\"", "File");
			// Perforce Project file
			addCommand("Perforce", "Submit changes", vcsExecutable, p4Opt+"submit", "Menu");
			// Revert changes is registered twice, as a File command and as a Menu command. The two
			// calls differ only in type and in parameters.
			addCommand("Perforce", "Revert changes", vcsExecutable, p4Opt+"revert -a", "Menu");
			addCommand("Perforce", "Sync workspace", vcsExecutable, p4Opt+"sync", "Menu");
		}
		if (vcsIndex == 2){ // BitKeeper
			String bkRepository = "$BKREPOSITORY$";
			// BitKeeper menu commands run in $BKREPOSITORY$ as working directory. The three
			// graphical tools use behavior "detach" instead of "default".
			addCommandWithPathAndMode("BitKeeper", "Checkin tool", vcsExecutable, "citool", "Menu", bkRepository, "detach");
			addCommandWithPathAndMode("BitKeeper", "Revision tool", vcsExecutable, "revtool", "Menu", bkRepository, "detach");
			addCommandWithPathAndMode("BitKeeper", "Changeset tool", vcsExecutable, "csettool", "Menu", bkRepository, "detach");
			addCommandWithPath("BitKeeper","Pull from parent", vcsExecutable, "pull", "Menu", bkRepository);
			addCommandWithPath("BitKeeper","Push to parent", vcsExecutable, "push", "Menu", bkRepository);
			addCommandWithPath("BitKeeper","Show history", vcsExecutable, "changes", "Menu", bkRepository);
			addCommandWithPath("BitKeeper","Commit changes", vcsExecutable, "commit -y\"$VERSION_CONTROL_CHANGE_MESSAGE$\"", "Menu", bkRepository);
			addCommand("BitKeeper", "Check in", vcsExecutable, "ci -l -y\"$VERSION_CONTROL_CHANGE_MESSAGE$\" \"$FILE_PATH$\"", "File");	
			addCommand("BitKeeper","Add to repository", vcsExecutable, "new \"$FILE_PATH$\"", "File");
			addCommand("BitKeeper","Delete", vcsExecutable, "rm \"$FILE_PATH$\"", "File");
			addCommand("BitKeeper","Revision summary", vcsExecutable, "prs \"$FILE_PATH$\"", "File");
			// The file-level revision tool also runs detached, but with no working directory set.
			addCommandWithMode("BitKeeper", "Revision tool", vcsExecutable, "revtool \"$FILE_PATH$\"", "File", "detach");
			// directories and packages
			addCommandWithPath("BitKeeper","Delete", vcsExecutable, "rmdir \"$DIRECTORY_PATH$\"", "Directory", "$PARENT_DIRECTORY_PATH$");

			// file move/rename/delete by refactoring.
			addCommandWithPath("BitKeeper","Move", vcsExecutable, "mv \"$BK_FILE_PATH$\" \"$BK_MOVE_TARGET_DIRECTORY_PATH$\"", "Move directory/file", "$PARENT_DIRECTORY_PATH$");
			// Rename runs mv on the bare file name from the parent directory. Move instead uses
			// the $BK_FILE_PATH$ and target directory placeholders.
			addCommandWithPath("BitKeeper","Rename", vcsExecutable, "mv \"$FILE_NAME$\" \"$RENAME_NEW_NAME$\"", "Rename directory/file", "$PARENT_DIRECTORY_PATH$");
			addCommandWithPath("BitKeeper","Delete file (Refactoring)", vcsExecutable, "rm \"$FILE_PATH$\"", "Delete file", "$PARENT_DIRECTORY_PATH$");
		}
	}
	
	/**
	 * Builds a command with behavior "default" and an empty working directory.
	 */
	private void addCommand(String name, String key, String exe, String prm, String type){
		ToolList vreg = context.getApplication().getTools();

		FileSpec spec = vreg.findOrCopyTool(name,key,type);
		spec.console = name;
		spec.executable = exe;
		spec.parameters = prm;
		spec.behavior = "default";
		
		// Only type "File" gets the pattern "*", and every other type gets an empty pattern array.
		// The comparison is case-sensitive.
		if (type.equals("File"))
			spec.filePatterns = new String[]{"*"};
		else 
			spec.filePatterns = new String[0];
		spec.workingDir = "";
	}
	
	/**
	 * Like addCommand, but the caller chooses the behavior, such as "detach".
	 */
	private void addCommandWithMode(String name, String key, String exe, String prm, String type, String mode){
		ToolList vreg = context.getApplication().getTools();

		FileSpec spec = vreg.findOrCopyTool(name,key,type);
		spec.console = name;
		spec.executable = exe;
		spec.parameters = prm;
		spec.behavior = mode;
		
		if (type.equals("File"))
			spec.filePatterns = new String[]{"*"};
		else 
			spec.filePatterns = new String[0];
		spec.workingDir = "";
	}
	
	/**
	 * Like addCommand, but the working directory is set to pathVar, for example
	 * $PARENT_DIRECTORY_PATH$ or $BKREPOSITORY$.
	 */
	private void addCommandWithPath(String name, String key, String exe, String prm,
	        String type, String pathVar)
	{	ToolList vreg = context.getApplication().getTools();

		FileSpec spec = vreg.findOrCopyTool(name,key,type);
		spec.console = name;
		spec.executable = exe;
		spec.parameters = prm;
		spec.behavior = "default";
		spec.workingDir = pathVar;
		
		if (type.equals("File"))
			spec.filePatterns = new String[]{"*"};
		else 
			spec.filePatterns = new String[0];
	}

	/**
	 * Combines both variations: behavior comes from mode and working directory from pathVar. Used
	 * for the detached BitKeeper menu tools.
	 */
	private void addCommandWithPathAndMode(String name, String key, String exe, String prm,
	        String type, String pathVar, String mode)
	{	ToolList vreg = context.getApplication().getTools();

		FileSpec spec = vreg.findOrCopyTool(name,key,type);
		spec.console = name;
		spec.executable = exe;
		spec.parameters = prm;
		spec.behavior = mode;
		spec.workingDir = pathVar;
		
		if (type.equals("File"))
			spec.filePatterns = new String[]{"*"};
		else 
			spec.filePatterns = new String[0];
	}

}
