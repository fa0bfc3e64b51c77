/*
 * Collects the program's user-facing error, warning, information and yes/no messages in one
 * object. Each method builds a fixed or parameterized text and hands it to a static JOptionPane
 * dialog, with the shared owner passed as the parent. Show methods return nothing. Most confirm
 * methods return true only when YES_OPTION comes back, while four return the raw JOptionPane
 * result so callers can tell No, Cancel and a closed window apart. The only state is the owner
 * reference set by the constructor, and confirmCloseProject also reads and may stop the running
 * process through it. Each dialog is modal, so a call blocks until the user dismisses it, and as
 * with all Swing calls these belong on the event dispatch thread.
 */
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Apart from the owner reference the object holds no state, so one instance can serve any number
 * of calls in any order; no method reads or writes anything but parent.
 */
public class MessageDialogs {
	
	/**
	 * Owner of every dialog shown here, passed as the first JOptionPane argument so the dialog is
	 * placed over it and blocks its window while open; confirmCloseProject also reaches the
	 * process controller through it. Because JOptionPane takes it as a Component, AppContext must
	 * be an AWT Component subtype.
	 */
	private AppContext parent;

	/**
	 * Keeps the owner as given with no null check; a null owner lets the plain dialogs fall back
	 * to JOptionPane's default frame, but confirmCloseProject dereferences it and would throw
	 * NullPointerException.
	 */
	public MessageDialogs(AppContext parent) {
		this.parent = parent;
	}
	
	/**
	 * Error-level text for generifying a whole project whose source level is not 1.5;
	 * showFileNotJava15 below shows the same text with "file" in place of "project".
	 */
	public void showProjectNotJava15() {
		JOptionPane.showMessageDialog(parent, "The project can be generified only if Java 1.5 "
				+ "is selected as the source version in the Project Settings Dialog.",
				"Incompatible source version", JOptionPane.ERROR_MESSAGE);
	}
	
	public void showFileNotJava15() {
		JOptionPane.showMessageDialog(parent, "The file can be generified only if Java 1.5 "
				+ "is selected as the source version in the Project Settings Dialog.",
				"Incompatible source version", JOptionPane.ERROR_MESSAGE);
	}	
	
	/**
	 * Uses INFORMATION_MESSAGE rather than ERROR_MESSAGE, so the user sees the information icon
	 * and a guidance text naming the dialog where the settings live.
	 */
	public void showVersionControlNotConfigured() {
		String msg = "Version control settings have to be configured for each project "
				+ "in the Project Settings dialog.";
		JOptionPane.showMessageDialog(parent, msg, 
				"Version control configuration", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * The reason, unsaved modified files, is fixed in the text, so the caller decides when this
	 * condition holds.
	 */
	public void showEncodingChangeBlocked() {
		String msg = "The file encoding can not be changed if there are unsaved modified files.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The three ...Missing methods use WARNING_MESSAGE and say support will not work; the
	 * ...MissingError variants further down reuse the same opening sentence with an error icon and
	 * a pointer to the project settings.
	 */
	public void showBitKeeperRootMissing() {
		String msg = "The BitKeeper repository root directory was not specified. "
			+ "BitKeeper support will not work.";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public void showPerforceServerMissing() {
		String msg = "The Perforce server was not specified. Perforce support will not work.";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public void showCvsRepositoryMissing() {
		String msg = "The CVS repository was not specified. Project-wide CVS commands will not work.";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Error-level counterpart of showBitKeeperRootMissing, ending with a pointer to the project
	 * settings instead of a statement that support will not work.
	 */
	public void showBitKeeperRootMissingError() {
		String msg = "The BitKeeper repository root directory was not specified. "
			+ "Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showPerforceServerMissingError() {
		String msg = "The Perforce server was not specified. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showCvsRepositoryMissingError() {
		String msg = "The CVS repository was not specified. Check the project settings.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The three ...NotConfigured version control texts share the same Tools menu hint and differ
	 * only in the system name, so a change to the menu path touches all three strings.
	 */
	public void showBitKeeperNotConfigured() {
		String msg = "BitKeeper support is not configured. "
			+ "Please configure it first using the Tools | Configure version control "
			+ "menu entry";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showPerforceNotConfigured() {
		String msg = "Perforce support is not configured. "
			+ "Please configure it first using the Tools | Configure version control "
			+ "menu entry";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showCvsNotConfigured() {
		String msg = "CVS support is not configured. "
			+ "Please configure it first using the Tools | Configure version control "
			+ "menu entry";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Error-level text for a paste request with nothing to offer, naming both the current
	 * clipboard and the list of recent clipboard contents as empty.
	 */
	public void showClipboardEmpty() {
		String msg = "The clipboard is empty and there are no recent clipboard contents.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Each tool here has a pair of texts, one for a configuration judged incorrect and one for
	 * none at all; each pair shares a title.
	 */
	public void showTomcatNotCorrectlyConfigured() {
		String msg = "Tomcat support is not correctly configured.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showTomcatNotConfigured() {
		String msg = "Tomcat support is not configured.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * These build-tool texts use the title "Build error" instead of the plain "Error" of the pair
	 * above, and showJUnitNotConfigured follows the same pattern.
	 */
	public void showAntNotCorrectlyConfigured() {
		String msg = "Ant support is not correctly configured.";
		JOptionPane.showMessageDialog(parent, msg, "Build error", JOptionPane.ERROR_MESSAGE);
	}

	public void showAntNotConfigured() {
		String msg = "Ant support is not configured.";
		JOptionPane.showMessageDialog(parent, msg, "Build error", JOptionPane.ERROR_MESSAGE);
	}

	public void showJUnitNotConfigured() {
		String msg = "JUnit support is not configured.";
		JOptionPane.showMessageDialog(parent, msg, "Build error", JOptionPane.ERROR_MESSAGE);		
	}

	/**
	 * Reported with an error icon and a plain "Error" title although it describes an empty search
	 * result; showInvalidSearchPattern covers a malformed pattern instead.
	 */
	public void showSearchNotFound() {
		String msg = "No occurances of the search expression have been found.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Fixed-text counterpart of showNewFileError for the case where the parent directory denies
	 * writing, so there is no exception text to show.
	 */
	public void showNewFileParentNotWritable() {
		String msg = "An error occured creating the new file: Parent directory is not writable.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The exception detail follows a colon when present, otherwise the text ends with a period: a
	 * message of "Disk full" gives "An error occured creating the new file: Disk full", a null
	 * message gives "An error occured creating the new file.". A null ioex itself throws
	 * NullPointerException here.
	 */
	public void showNewFileError(IOException ioex) {
		String s = ioex.getMessage() != null ? ": " + ioex.getMessage() : ".";
		String msg = "An error occured creating the new file" + s;
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showNewDirParentNotWritable() {
		String msg = "An error occured creating the new directory: Parent directory is not writable.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);		
	}

	/**
	 * Same message-or-period rule as showNewFileError, applied to directory creation; getMessage()
	 * is called twice, once for the test and once for the text.
	 */
	public void showNewDirError(IOException ioex) {
		String s = ioex.getMessage() != null ? ": " + ioex.getMessage() : ".";
		String msg = "An error occured creating the new directory" + s;
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showNewJarParentNotWritable() {
		String msg = "An error occured creating the new JAR archive: Parent directory is not writable.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Same rule again for a JAR archive; the three creation-error methods differ only in the noun,
	 * so another kind of creation can follow the same two-step pattern.
	 */
	public void showNewJarError(IOException ioex) {
		String s = ioex.getMessage() != null ? ": " + ioex.getMessage() : ".";
		String msg = "An error occured creating the new JAR archive" + s;
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * I/O-level error with a fixed text; no exception detail is passed in, so the cause is not
	 * shown.
	 */
	public void showLicenseWriteError() {
		String msg = "Could not write license information to disk.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns true only for YES_OPTION; choosing No or closing the window (CLOSED_OPTION) both
	 * give false, so dismissing the dialog counts as refusal.
	 */
	public boolean confirmDeleteSelected() {
		String msg = "Do you really want to delete the selected files/directories?";
		int res = JOptionPane.showConfirmDialog(parent, msg, 
			"Confirm deletion",	JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}
	
	/**
	 * The name is concatenated as given, so a null filename shows up as the text "null" rather
	 * than throwing.
	 */
	public boolean confirmDeleteFile(String filename) {
		String msg = "Do you really want to delete " + filename + "?";
		int res = JOptionPane.showConfirmDialog(parent, msg, "Confirm deletion", 
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}

	/**
	 * Fixed text for one specific cause, a non-empty directory; showDeleteDirError and
	 * showDeleteDirParentNotWritable below cover the generic and permission cases.
	 */
	public void showDirNotEmptyDeleteError() {
		String msg = "An error occured deleting the directory: Directory is not empty.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showDeleteSelectedError() {
		String msg = "An error occured deleting the selected files/directories.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showDeleteDirError() {
		String msg = "An error occured deleting the directory.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showDeleteDirParentNotWritable() {
		String msg = "An error occured deleting the directory: Parent directory is not writable.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Explains that a deletion stopped because the named file is open and modified; the name is
	 * inserted verbatim between fixed sentences.
	 */
	public void showFileBeingEditedDeleteAborted(String filename) {
		String msg = "The file " + filename + " is currently being edited and has been modified. "
			+ "Deletion aborted.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Error-level text stating that deleting several items at once requires the change history to
	 * be enabled.
	 */
	public void showMultiDeleteNoHistory() {
		String msg = "Deletion of multiple files/directories cannot be performed if the change "
			+ "history is disabled.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The before and after pair differ in consequence: this one says deletion was aborted, the
	 * next warns it might not be reversible; both use the plain Error title.
	 */
	public void showStateBeforeDeleteError() {
		String msg = "Could not record state before deletion. Deletion aborted.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showStateAfterDeleteError() {
		String msg = "Could not record state after deletion. Deletion might not be reversable";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}	

	/**
	 * Like confirmDeleteFile, but nothing is appended after the item, so the item text ends the
	 * question; true only for YES_OPTION.
	 */
	public boolean confirmDeleteItem(String item) {
		String msg = "Do you really want to delete " + item;
		int res = JOptionPane.showConfirmDialog(parent, msg,
			"Confirm deletion", JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}

	public void showDeleteFileParentNotWritable() {
		String msg = "An error occured deleting the file: Parent directory is not writable.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showDeleteFileError() {
		String msg = "An error occured deleting the file.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Builds the text in three appends, e.g. "a.java" and "b.java" give "An error occured renaming
	 * a.java to b.java: Parent directory is not writable!".
	 */
	public void showRenameParentNotWritable(String fileName, String newFileName) {
		String msg = "An error occured renaming " + fileName;
		msg += " to " + newFileName;
		msg += ": Parent directory is not writable!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shows the caller's text unchanged under an "Error" title, so the caller owns wording,
	 * punctuation and any line breaks.
	 */
	public void showRawErrorMessage(String errorMessage) {
		JOptionPane.showMessageDialog(parent, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Same dialog as showRawErrorMessage: identical title, icon and unmodified caller text.
	 */
	public void showStringError(String str) {
		JOptionPane.showMessageDialog(parent, str, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Same three-step construction as showRenameParentNotWritable, with the cause changed to a
	 * name that is already taken.
	 */
	public void showRenameExistsError(String fileName, String newFileName) {
		String msg = "An error occured renaming " + fileName;
		msg += " to " + newFileName;
		msg += ": A file or directory with this name already exists!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Generic rename failure with no cause; the sentence ends with a period after the new name.
	 */
	public void showRenameError(String fileName, String newFileName) {
		String msg = "An error occured renaming " + fileName + " to " + newFileName + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The debugger texts share the "Debugger Error" title; the port, hostname and connection
	 * failures that follow use "I/O Error" instead.
	 */
	public void showHotSwapUnsupported() {
		String msg = "HotSwap is not supported by this VM!";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showDebuggerCommError() {
		String msg = "An error occured communicating with the debugger!";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showDebuggerNotResponding() {
		String msg = "The debugger is not responding!";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showDebuggerActionFailed() {
		String msg = "The debugger could not carry out the requested action!";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}

	
	/**
	 * The remote and local debugging server variants differ only in the word "remote"; both point
	 * the user to the preferences.
	 */
	public void showRemoteDebugServerPortError() {
		String msg = "The remote debugging server could not be started on the specified port. Check your preferences!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showDebugServerPortError() {
		String msg = "The debugging server could not be started on the specified port. Check your preferences!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showHostnameUnresolved() {
		String msg = "The hostname could not be resolved.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showRemoteVmConnectFailed() {
		String msg = "Could not establish a connection to the remote VM.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}

	
	/**
	 * Shows a fixed range text only; the method does no checking of its own, so the port test lies
	 * with the caller.
	 */
	public void showInvalidPortError() {
		String msg = "The port must be a positive integer between 0 and 65535.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showHostnameRequired() {
		String msg = "You must specify a hostname.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Plain "Error" title, unlike the neighbouring port and connection failures titled "I/O
	 * Error".
	 */
	public void showRemoteDebugServerNotRunning() {
		String msg = "The remote debugging server is not running. Check your preferences";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Name clash where a file occupies the directory name; showFileNameTakenByDir handles the
	 * reverse case.
	 */
	public void showDirNameTakenByFile(String dirName) {
		String msg = "Could not create directory. A file named " + dirName + " exists!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showFileNameTakenByDir(String fileName) {
		String msg = "Could not create a file. A directory named " + fileName + " exists!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Names the directory that blocked creation; showDirReadOnlyError below shows the same fact
	 * without the creation context.
	 */
	public void showDirReadOnly(String dirName) {
		String msg = "Could not create directory. The directory " + dirName + " is read-only!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Warning-icon yes/no question; e.g. "a.txt" and "/tmp" give "A file named a.txt does already
	 * exist in /tmp. Overwrite?". Only YES_OPTION means overwrite, so closing the dialog keeps the
	 * existing file.
	 */
	public boolean confirmOverwriteFile(String filename, String dir) {
		String msg = "A file named " + filename + " does already exist in " + dir + ".";
		msg += " Overwrite?";
		int res = JOptionPane.showConfirmDialog(parent, msg,
			"Warning", JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}


	public void showDirReadOnlyError(String dirName) {
		String msg = "The directory " + dirName + " is read-only!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showDirCreateInError(String parentDirName) {
		String msg = "Could not create a directory in " + parentDirName + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * JOptionPane splits String messages at newline characters, so the embedded line break shows
	 * these project-file notices on two lines.
	 */
	public void showOldProjectFileLoaded() {
		String msg = "This project file was created by an older version of CodeGuide.\n";
		msg += "A corresponding new project file was found and is being loaded instead.";
		JOptionPane.showMessageDialog(parent, msg, "Old project file", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showProjectFileConverted() {
		String msg = "This project file was created by an older version of CodeGuide.\n";
		msg += "It has been converted to the new format and stored under a different name.";
		JOptionPane.showMessageDialog(parent, msg, 
				"Project file conversion", JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Error counterpart of the two notices above, for a project file whose version is newer rather
	 * than older.
	 */
	public void showNewerProjectFileError() {
		String msg = "This project file was created by a newer version of CodeGuide.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showProjectFileCreateError() {
		String msg = "Could not create the project file.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Takes the parent directory name and closes the sentence with a period after it.
	 */
	public void showFileCreateInError(String parentDirName) {
		String msg = "Could not create the file in " + parentDirName + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Builds the text in two appends, e.g. "/opt" gives "An error occured creating a file: The
	 * directory /opt is not writable.".
	 */
	public void showFileDirNotWritable(String parentDirName) {
		String msg = "An error occured creating a file: The directory " + parentDirName;
		msg += " is not writable.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showCopyFileError() {
		String msg = "Could not copy file!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showTemplateNotFound() {
		String msg = "Template not found!";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * The run-related texts share the title "Run" and, except where noted, end by pointing to the
	 * project settings.
	 */
	public void showNoStartingPoint() {
		String msg = "You have not selected an application starting point. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Run", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showStartingPointNotFound() {
		String msg = "The application starting point was not found. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Run", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showStartingPointNotInProject() {
		String msg = "The application starting point does not belong to the current project. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Run", JOptionPane.ERROR_MESSAGE);
	}

	
	public void showInvalidWorkingDir() {
		String msg = "The specified working directory is invalid. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Run", JOptionPane.ERROR_MESSAGE);
	}

	
	/**
	 * Each source-directory message puts the directory on its own line between two fixed lines,
	 * e.g. "/src" gives "The source directory", "/src", "does not exist." shown on separate lines.
	 */
	public void showSourceDirMissing(String dirName) {
		String msg = "The source directory\n";
		msg += dirName + "\n";
		msg += "does not exist.\n";
		JOptionPane.showMessageDialog(parent, msg, "Compilation", JOptionPane.ERROR_MESSAGE);
	}

	public void showSourceDirInvalid(String dirName) {
		String msg = "The source directory\n";
		msg += dirName + "\n";
		msg += "is invalid.\n";
		JOptionPane.showMessageDialog(parent, msg, "Compilation", JOptionPane.ERROR_MESSAGE);
	}

	public void showSourceDirNotInSourcepath(String dirName) {
		String msg = "The source directory\n";
		msg += dirName + "\n";
		msg += "is not contained in the SOURCEPATH.\n";
		JOptionPane.showMessageDialog(parent, msg, "Compilation", JOptionPane.ERROR_MESSAGE);
	}

	public void showSourceDirNotInProject(String dirName) {
		String msg = "The source directory\n";
		msg += dirName + "\n";
		msg += "is not part of the project.\n";
		JOptionPane.showMessageDialog(parent, msg, "Compilation", JOptionPane.ERROR_MESSAGE);		
	}

	
	/**
	 * Compile-stage texts share the title "Compile Error", separating them from the "Compilation"
	 * title of the source-directory messages.
	 */
	public void showCompilationNotConfigured() {
		String msg = "Compilation is not configured. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Compile Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showJarCreateError() {
		String msg = "The destination JAR archive could not be created. Check the project settings!";
		JOptionPane.showMessageDialog(parent, msg, "Compile Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * showOptionDialog returns the index of the chosen button; with Create at index 0 and Change
	 * at index 1, comparing with YES_OPTION (0) gives true only for Create. Change gives 1 and
	 * closing gives CLOSED_OPTION, both false.
	 */
	public boolean confirmCreateDestDir(String destDir, boolean modal) {
		String msg = "The destination directory\n";
		msg += destDir + "\n";
		msg += "was not found.\n";
		// The modal flag only changes the second label, adding an ellipsis when false; options[0]
		// as the initial value makes Create the default button.
		Object[] options = { "Create", modal ? "Change" : "Change..." };
		int res = JOptionPane.showOptionDialog(parent, msg, "Destination directory", JOptionPane.YES_NO_OPTION, 
			JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		return res == JOptionPane.YES_OPTION;
	}


	/**
	 * Same button layout and index rule as confirmCreateDestDir, worded for a JAR archive and
	 * titled accordingly.
	 */
	public boolean confirmCreateDestJar(String jarFile, boolean modal) {
		String msg = "The destination JAR archive\n";
		msg += jarFile + "\n";
		msg += "was not found.\n";
		Object[] options = { "Create", modal ? "Change" : "Change..." };
		int res = JOptionPane.showOptionDialog(parent, msg, "Destination JAR archive",
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, 
			options, options[0]);
		return res == JOptionPane.YES_OPTION;
	}


	/**
	 * The destination texts that follow share "Compile Error" and distinguish failed creation,
	 * absence, invalidity and a read-only directory.
	 */
	public void showDestDirCreateError() {
		String msg = "The destination directory could not be created.";
		JOptionPane.showMessageDialog(parent, msg, "Compile Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showDestNotFound() {
		String msg = "The destination directory or JAR archive was not found.";
		JOptionPane.showMessageDialog(parent, msg, "Compile Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showDestInvalid() {
		String msg = "The destination directory or JAR archive is invalid.";
		JOptionPane.showMessageDialog(parent, msg, "Compile Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showDestReadOnly() {
		String msg = "The destination directory is read-only.";
		JOptionPane.showMessageDialog(parent, msg, "Compile Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Fixed error text without the failing path or exception detail.
	 */
	public void showConfigWriteError() {
		String msg = "Could not write configuration file!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showInvalidSearchPattern() {
		String msg = "Invalid search pattern!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * True only for YES_OPTION, which asks to cancel the running tool; No or closing the window
	 * leaves it running.
	 */
	public boolean confirmCancelExternalTool() {
		String msg = "An external tool is currently running on this console. Do you want to cancel execution?";
		int res = JOptionPane.showConfirmDialog(parent, msg, "Confirm cancellation",
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}


	public void showExternalToolError() {
		String msg = "An error occured invoking the external tool!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Error-level text with no list of paths; confirmInvalidPaths further down shows the paths
	 * themselves.
	 */
	public void showNoValidProjectPaths() {
		String msg = "There are no valid project paths";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	
	/**
	 * Uses WARNING_MESSAGE, unlike showCreateProjectError below, which reports its failure at
	 * error level.
	 */
	public void showSaveProjectError() {
		String msg = "Could not save current project!";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	
	public void showCreateProjectError() {
		String msg = "Could not create project file!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showAbsolutePathRequired() {
		String msg = "Please use absolute path names!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);		
	}


	/**
	 * The escaped quotes display the required extension in quotation marks inside the message.
	 */
	public void showProjectExtensionError() {
		String msg = "Project files need to end with \".cpr\"!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);		
	}

	
	public void showReadProjectError() {
		String msg = "Could not read project file!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);		
	}


	/**
	 * Warning rather than error level, pointing to the JDK settings.
	 */
	public void showDefaultJdkNotFound() {
		String msg = "The default JDK for this project could not be found. Check your JDK settings!";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);		
	}

	
	public void showParseProjectError() {
		String msg = "Could not parse the project file!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);		
	}


	/**
	 * Information-level text saying the font size or look and feel change applies from the next
	 * start.
	 */
	public void showFontChangeInfo() {
		String msg = "The font size or the Look&Feel will be changed the next time you start CodeGuide!";
		JOptionPane.showMessageDialog(parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE);		
	}


	/**
	 * Yes/no question shown with the error icon; YES_OPTION means search again, while No or
	 * closing returns false.
	 */
	public boolean confirmSearchJdk() {
		String msg = "No JDK was found. A JDK is needed for CodeGuide to function properly. Search again?";
		int res = JOptionPane.showConfirmDialog(parent, msg, "Error", 
			JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
	    return res == JOptionPane.YES_OPTION;
	}

	
	/**
	 * Although phrased as an instruction, this is a yes/no dialog, and the caller receives true
	 * only for Yes.
	 */
	public boolean confirmConfigureBrowser() {
		String msg = "No web browser is configured. Please configure a web browser tool using the "
			+ "Preferences Dialog";
		int res = JOptionPane.showConfirmDialog(parent, msg, "Error", 
			JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
	    return res == JOptionPane.YES_OPTION;
	}
	
	
	/**
	 * The filename starts the sentence; true only for YES_OPTION, which the caller can use as
	 * permission to edit the read-only file.
	 */
	public boolean confirmEditReadOnly(String filename) {
		int res = JOptionPane.showConfirmDialog(parent, filename + " is read-only. Edit anyway? ", "Warning",
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}
	
	
	/**
	 * Warning-level statement with no question attached; nothing is returned.
	 */
	public void showClassFileReadOnly(String filename) {
		String msg = "Class file " + filename + " cannot be modified.";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}
	
	
	/**
	 * True only for YES_OPTION, allowing a run despite reported compiler errors; closing the
	 * dialog gives false.
	 */
	public boolean confirmRunWithErrors() {
		int res = JOptionPane.showConfirmDialog(parent, "The compiler reported errors. Run anyway? ", "Warning",
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}
	
	
	/**
	 * Warning icon; true only for YES_OPTION, so closing the dialog leaves the existing project
	 * file alone.
	 */
	public boolean confirmOverwriteProject() {
		int res = JOptionPane.showConfirmDialog(parent, "A project file with this name does already exit. Overwrite?",
			"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}

	/**
	 * The caller's message is shown unchanged; only the title differs from showRefactoringError.
	 */
	public void showCannotRenameError(String message) {
		JOptionPane.showMessageDialog(parent, message, "Cannot rename", JOptionPane.ERROR_MESSAGE);			
	}

	public void showRefactoringError(String message) {
		JOptionPane.showMessageDialog(parent, message, "Refactoring error", JOptionPane.ERROR_MESSAGE);			
	}

	/**
	 * Asks only when something is running: state 0 returns true at once with no dialog. State 1
	 * names the compiler; any other state names the debugger if isDebugging() is true, else the
	 * application. On Yes the process is stopped before true is returned; No or closing returns
	 * false and leaves it running.
	 */
	public boolean confirmCloseProject() {
		// Assigned on every path that reaches the dialog; case 0 returns before it, so the
		// compiler sees it as definitely assigned.
		String process;
		// 0: nothing running, 1: compiler running, otherwise application or debugger
		switch (parent.getProcessController().getProcessState()) {
			case 0: return true;
			case 1: process = "compiler"; break;
			default: 
				if (parent.getProcessController().isDebugging()) {
					process = "debugger";
				} 
				else {
					process = "application";
				}
				break;
		}
		// e.g. a state other than 0 or 1 while debugging gives "The debugger is still running.
		// Close project and stop debugger? ".
		int res = JOptionPane.showConfirmDialog(parent, "The " + process + " is still running. Close project and stop " + process + "? ",
			"Close project", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (res == JOptionPane.YES_OPTION) {
			// Stopping happens inside this method before the result is returned, so a true result
			// means the process was already told to stop.
			parent.getProcessController().stopProcess();
		}
		return res == JOptionPane.YES_OPTION;
	}

	/**
	 * Returns the raw result so the caller can tell YES_OPTION, which renames the class and its
	 * references, from NO_OPTION and CANCEL_OPTION; closing the window yields CLOSED_OPTION, a
	 * fourth value callers must account for.
	 */
	public int confirmRenameClass() {
		return JOptionPane.showConfirmDialog(parent, 
			"Do you want to rename the class contained in this file and change all references to it as well?",
			"Refactoring", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Same three-way question as confirmRenameClass, applied to a directory and its package; the
	 * same four return values are possible.
	 */
	public int confirmRenameDirectory() {
		return JOptionPane.showConfirmDialog(parent, 
			"Do you want to rename this directory and change all references to the corresponding package as well?",
			"Refactoring", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * The file name sits between fixed text and a closing period; the title marks it as an I/O
	 * failure.
	 */
	public void showRefactoringSaveError(String file) {
		String msg = "Could not save refactoring changes to " + file + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);			
	}


	/**
	 * The file text is appended after a colon with no closing period.
	 */
	public void showFileNotFound(String file) {
		String msg = "File not found: " + file;
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);			
	}


	public void showReadError(String name) {
		String msg = "Could not read " + name + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);			
	}


	/**
	 * Source and target names appear in order, closed by a period; showRenameFileError below uses
	 * the same shape with "rename".
	 */
	public void showMoveError(String sourceName, String targetName) {
		String msg = "Could not move " + sourceName + " to " + targetName + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);			
	}


	public void showRenameFileError(String sourceName, String targetName) {
		String msg = "Could not rename " + sourceName + " to " + targetName + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);			
	}


	public void showDeleteError(String name) {
		String msg = "Could not delete " + name + ".";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);			
	}


	/**
	 * Both not-writable refactoring texts state that refactoring was aborted and use the plain
	 * Error title.
	 */
	public void showDirNotWritableRefactor(String name) {
		String msg = "The directory " + name + " is not writable. Refactoring aborted.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);			
	}


	public void showFileNotWritableRefactor(String name) {
		String msg = "The file " + name + " is not writable. Refactoring aborted.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);			
	}


	public void showRefactoringFailed() {
		String msg = "Refactoring failed!";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	
	/**
	 * Picks the launcher name by checking whether os.name, upper-cased in Locale.US so the test
	 * does not depend on the default locale's casing rules, contains WINDOWS; if so the .bat name
	 * is used. The text then names -Xss, the JVM thread stack size option.
	 */
	public void showStackOverflowError() {
		String scriptFile = System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1
			? "CodeGuide.bat" : "CodeGuide";	
		String msg = "A stack overflow has occured. Please adjust the -Xss setting in the supplied "; 
		msg += scriptFile + " shell script\n ";
		msg += "and start CodeGuide using the script.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Same launcher choice as showStackOverflowError but names -Xmx, the JVM heap limit; both
	 * texts put a newline and a space after the script name, so the second line begins with a
	 * space.
	 */
	public void showOutOfMemoryError() {
		String scriptFile = System.getProperty("os.name").toUpperCase(Locale.US).indexOf("WINDOWS") != -1
			? "CodeGuide.bat" : "CodeGuide";	
		String msg = "CodeGuide has run out of memory. Please adjust the -Xmx setting in the supplied "; 
		msg += scriptFile + " shell script\n ";
		msg += "and start CodeGuide using the script.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * This and showInfoCacheError show identical text for a directory that could not be opened and
	 * differ only in the dialog title.
	 */
	public void showChangeHistoryDisabled(String name) {
		String msg = "Could not open " + name + ". Please make that this directory exists and is writable.";
		JOptionPane.showMessageDialog(parent, msg, "Change history disabed", JOptionPane.ERROR_MESSAGE);					
	}


	public void showInfoCacheError(String name) {
		String msg = "Could not open " + name + ". Please make that this directory exists and is writable.";
		JOptionPane.showMessageDialog(parent, msg, "Source code analysis project information cache", JOptionPane.ERROR_MESSAGE);					
	}


	/**
	 * The history texts that follow use "I/O Error" for access and restore failures and plain
	 * "Error" for lookups that found nothing.
	 */
	public void showUndoFailed() {
		String msg = "Undo failed.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);					
	}


	public void showFileHistoryError() {
		String msg = "Could not access file change history.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);					
	}


	public void showGlobalHistoryError() {
		String msg = "Could not access global change history.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);					
	}


	/**
	 * Information level only; the undo decision itself happens elsewhere.
	 */
	public void showUndoSubsequentInfo() {
		String msg = "To undo this change several subsequent changes have to be undone as well.";
		JOptionPane.showMessageDialog(parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE);					
	}


	/**
	 * The embedded newline puts the hint about enabling the global change history on its own line.
	 */
	public void showNoRecentRefactoring() {
		String msg = "No refactoring was performed recently. \nPlease enable the global change history to record refactorings persistently.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);					
	}


	public void showSaveModifiedAborted() {
		String msg = "Could not save modified files. Refactoring aborted.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);					
	}


	/**
	 * Warning icon under an "I/O Error" title; true only for Yes, so closing the dialog counts as
	 * not proceeding with the refactoring.
	 */
	public boolean confirmProceedWithoutUndo() {
		String msg = "Could not save state preceding in change in global change history.\n ";
		msg += "You will not be able to undo this refactoring. Proceed?";
		int res = JOptionPane.showConfirmDialog(parent, msg, 
			"I/O Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.YES_OPTION;
	}


	/**
	 * Error-level counterpart of the question above, stating that undo will be incomplete without
	 * asking anything.
	 */
	public void showHistoryRecordError() {
		String msg = "Could not record changes in global change history.\n You will not be able to completely undo this refactoring.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);					
	}


	public void showTransactionNotFound() {
		String msg = "The transaction was not found.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);					
	}


	public void showFileVersionNotFound() {
		String msg = "The file version was not found.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showNoPreviousVersions() {
		String msg = "No previous versions of this file have been stored.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showRestoreError() {
		String msg = "Could not restore this file.";
		JOptionPane.showMessageDialog(parent, msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Fixed text; the expression that failed to parse is not included.
	 */
	public void showWatchParseError() {
		String msg = "Could not parse watch expression.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	
	/**
	 * The build-tool texts share the title "Ant Error"; this one names both remedies, a working
	 * directory or an explicit build file.
	 */
	public void showAntBuildFileNotFoundSetDir() {
		String msg = "Ant build file not found. Please either set the Ant working directory "
			+ "or select a build file.";
		JOptionPane.showMessageDialog(parent, msg, "Ant Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showAntWorkingDirNotFound() {
		String msg = "Ant working directory not found.";
		JOptionPane.showMessageDialog(parent, msg, "Ant Error", JOptionPane.ERROR_MESSAGE);		
	}


	public void showAntBuildFileNotFound() {
		String msg = "Ant build file not found.";
		JOptionPane.showMessageDialog(parent, msg, "Ant Error", JOptionPane.ERROR_MESSAGE);		
	}


	/**
	 * The replaced-class limits below share the "Debugger Error" title and differ only in the kind
	 * of change the VM refuses.
	 */
	public void showVmNoAddedMethods() {
		String msg = "The VM does not support added methods in replaced classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showVmNoSchemaChanges() {
		String msg = "The VM does not support schema changes in replaced classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showVmNoHierarchyChanges() {
		String msg = "The VM does not support hierarchy changes in replaced classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showVmNoRemovedMethods() {
		String msg = "The VM does not support removed methods in replaced classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showVmNoClassModifierChanges() {
		String msg = "The VM does not support changed class modifiers in replaced classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showVmNoMethodModifierChanges() {
		String msg = "The VM does not support changed method modifiers in replaced classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showModifiedClassesIoError() {
		String msg = "An I/O error occured reading the modified classes.";
		JOptionPane.showMessageDialog(parent, msg, "Debugger Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * The two HotSwap preconditions use the plain Error title, unlike the debugger messages above.
	 */
	public void showHotSwapNotWithAnt() {
		String msg = "HotSwap is not available if Ant is used for building the project.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	public void showHotSwapRequiresBuild() {
		String msg = "HotSwap is only available if the \"Build before run\" option is enabled.";
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Warning level; the text names the required JDK release for the newer language features.
	 */
	public void showJava15Required() {
		String msg = "You need to install Sun J2SDK 1.5.0 or later to make use of the new language features.";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);		
	}


	/**
	 * maxErrors is concatenated in decimal, e.g. 500 gives "...more than 500 errors in your
	 * project...", and the explicit newline splits the text into two lines.
	 */
	public void showTooManyErrors(int maxErrors) {
		String msg = "CodeGuide has found more than " + maxErrors + " errors in your project. It is very likely that your \n";
		msg += "project is not correctly configured. Please check your Project Settings!";
		JOptionPane.showMessageDialog(parent, msg, "Too many errors", JOptionPane.ERROR_MESSAGE);		
	}


	/**
	 * Warning only; the method does not check the entries itself, so detecting the overlap is left
	 * to the caller.
	 */
	public void showSourcepathOverlap() {
		String msg = "Some of the SOURCEPATH entries are overlapping. This can lead to problems with sourcecode analysis and compilation";
		JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);		
	}


	/**
	 * Builds one question from four raw lists of path strings, joining each into a block headed
	 * "the SOURCEPATH" or "the CLASSPATH". Returns the raw showConfirmDialog result, so
	 * YES_OPTION, NO_OPTION or CLOSED_OPTION reach the caller. Elements are read through unchecked
	 * casts, so a non-String element throws ClassCastException in its loop and a null list throws
	 * NullPointerException.
	 */
	public int confirmInvalidPaths(List invalidSourcePaths, List validSourcePaths, List invalidRuntimePaths, List validRuntimePaths) {
		String invalidSourcepath = "";
		// The separator goes before every entry but the first, e.g. a and b on a Unix-like system
		// give "a:\nb"; on Windows File.pathSeparator is ";" instead.
		for (String path : (List<String>)invalidSourcePaths) {
			if (invalidSourcepath.length() > 0) invalidSourcepath += File.pathSeparator + "\n";
			invalidSourcepath += path;
		}
		// The heading is added only after joining, so an empty list stays an empty string and adds
		// nothing to the message.
		if (invalidSourcepath.length() > 0) invalidSourcepath = 
			"the SOURCEPATH\n\n" + invalidSourcepath;
		String validSourcepath = "";
		for (String path : (List<String>)validSourcePaths) {
			if (validSourcepath.length() > 0) validSourcepath += File.pathSeparator + "\n";
			validSourcepath += path;
		}
		if (validSourcepath.length() > 0) validSourcepath = 
			"the SOURCEPATH\n\n" + validSourcepath;
		String invalidClasspath = "";
		for (String path : (List<String>)invalidRuntimePaths) {
			if (invalidClasspath.length() > 0) invalidClasspath += File.pathSeparator + "\n";
			invalidClasspath += path;
		}
		if (invalidClasspath.length() > 0) invalidClasspath = 
			"the CLASSPATH\n\n" + invalidClasspath;
		String validClasspath = "";
		for (String path : (List<String>)validRuntimePaths) {
			if (validClasspath.length() > 0) validClasspath += File.pathSeparator + "\n";
			validClasspath += path;
		}
		if (validClasspath.length() > 0) validClasspath = 
			"the CLASSPATH\n\n" + validClasspath;
		// When both valid blocks exist the second gets a blank line and "and " in front, giving
		// "the SOURCEPATH ... and the CLASSPATH ..."; with only one present no connector appears.
		if (validSourcepath.length() > 0 && validClasspath.length() > 0) {
			validClasspath = "\n\nand " + validClasspath;
		}
		if (invalidSourcepath.length() > 0 && invalidClasspath.length() > 0) {
			invalidClasspath = "\n\nand " + invalidClasspath;
		}
		// The invalid part is always followed by a blank line before "seems to be invalid."; with
		// both invalid lists empty the message therefore starts with two newlines.
		String qmsg = invalidSourcepath + invalidClasspath + "\n\n";
		qmsg += "seems to be invalid. ";
		// With any valid alternative the question offers to take it instead; with none it asks "Do
		// you really want to take it?".
		if (validSourcepath.length() > 0 || validClasspath.length() > 0) {
			qmsg += "Do you want to take ";
			qmsg += validSourcepath;
			qmsg += validClasspath;
			qmsg += "\n\ninstead?\n";
		} 
		else {
			qmsg += "Do you really want to take it?\n";
		}
		// Upper-cases only the first character so the leading "the" of a heading reads "The".
		// Example on a Unix-like system with invalid sources [a, b], invalid runtime [c], valid
		// runtime [d]: "The SOURCEPATH\n\na:\nb\n\nand the CLASSPATH\n\nc\n\nseems to be invalid.
		// Do you want to take the CLASSPATH\n\nd\n\ninstead?\n".
		qmsg = qmsg.toUpperCase().charAt(0) + qmsg.substring(1, qmsg.length());
		// No message type is passed, so showConfirmDialog uses QUESTION_MESSAGE despite the
		// "Warning" title.
		int res = JOptionPane.showConfirmDialog(parent, qmsg, "Warning", JOptionPane.YES_NO_OPTION);
		return res;
	}
	
	
	/**
	 * Joins the raw list with the same separator-plus-newline rule as confirmInvalidPaths and
	 * returns the raw result; an empty list leaves only a blank gap between "Do you want to add"
	 * and "to the SOURCEPATH?", and a non-String element fails with ClassCastException.
	 */
	public int confirmAddToSourcepath(List sourcePaths) {
		String sps = "";
		for (String sourcePath : (List<String>)sourcePaths) {
			if (sps.length() > 0) {
				sps += File.pathSeparator + "\n";
			}
			sps += sourcePath;
		}
		String msg = "Do you want to add\n\n" + sps + "\n\nto the SOURCEPATH?\n";
		int res = JOptionPane.showConfirmDialog(parent, msg, "Warning", JOptionPane.YES_NO_OPTION);
		return res;		
	}

	/**
	 * Java 1.5 sources need the JSR 14 directory or a Java 1.5 runtime.
	 */
	public void showGjHomeDialog() {
		// Shown at information level under a "Java 1.5" title; the text names the Paths page of
		// the Preferences Dialog as the place to set the directory.
		String msg = "Java 1.5 sources need the JSR 14 v2.2 directory, which the Paths page of the "
			+ "Preferences Dialog sets, or a Java 1.5 runtime.";
		JOptionPane.showMessageDialog(parent, msg, "Java 1.5", JOptionPane.INFORMATION_MESSAGE);
	}
}
