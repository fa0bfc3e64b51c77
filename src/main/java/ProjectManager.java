/*
 * Drives the project lifecycle of the editor window through the shared AppContext: opening a
 * project file, converting older configuration versions, saving, replacing the configuration and
 * falling back to an unsaved project. Each switch runs in the same order: the classpath manager
 * gets the root path and configuration, documents, console and search are reset, panels and tool
 * books load their state, and the opened/closed and changed notifications fire last. An empty root
 * path stands for the unsaved project throughout, and saving, file writes and the menu state
 * branch on it. closeProject and closeAndOpen hold the application's run lock across the save, the
 * close confirmation and the switch.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class ProjectManager {

	private AppContext app;

	public ProjectManager(AppContext app) {
		this.app = app;
	}

	public void saveProject() {
		// Save editors state
		app.getDocumentManager().saveState();
		app.getProjectPanel().saveState();
		app.getDebugPanel().saveState();
		app.getValuesPanel().saveState();
		// Save tool book state
		app.getToolBook().saveState();
		app.getSideToolBook().saveState();

		// Store the selected JDK for the current project
		String rootPath = app.getApplication().getClasspathManager().getRootPath();
		String selJdk = app.getApplication().getConfiguration().getJdks().getEntry(
				app.getApplication().getClasspathManager().getJdkIndex()).name;
		// For the unsaved project the key is "", the entry that newProject creates when it is
		// missing.
		ProjectInfo projectInfo = app.getApplication().getConfiguration().getProjectInfos().getProjectData(rootPath);
		projectInfo.jdkName = selJdk;
		// Only a project with a file on disk has its classpath configuration written; the unsaved
		// project keeps its settings in the ProjectInfo alone. Failed, aborted and I/O failures
		// from FileSaver all end in the same save error and are not rethrown.
		if (!"".equals(rootPath)) {
			final ClasspathManager classpath = app.getApplication().getClasspathManager();
			try {
				FileSaver.getInstance().save(rootPath, new StreamWriter() {
					public void writeTo(OutputStream out) throws IOException {
						classpath.save(out);
					}
				});
			} catch (SaveFailedException e) {
				app.getMessages().showSaveProjectError();
			} catch (SaveAbortedException e) {
				app.getMessages().showSaveProjectError();
			} catch (IOException e) {
				app.getMessages().showSaveProjectError();
			}
		}
	}

	/**
	 * Returns the position of the first JDK whose name equals the given one, and falls back to 0,
	 * the first JDK, when nothing matches. Example: for a list [a, b], "b" gives 1 and "c" gives
	 * 0; isFormatCurrent then checks whether the chosen JDK points at a Java home.
	 */
	public int findIndex(String jdkHomeName) {
		JdkList jdkList = app.getApplication().getConfiguration().getJdks();
		for (int i = 0; i < jdkList.getCount(); i++) {
			if (jdkList.getEntry(i).name.equals(jdkHomeName)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Loads the configuration and branches on its version string: the five listed versions are
	 * converted into a new file, "Sapphire.1" opens directly, and any other version is refused
	 * with the newer-file error. Then it installs the configuration, restores or creates the
	 * project's settings, reloads the panels and enables the project actions. Read and format
	 * failures show a message and return false.
	 */
	private boolean openConverted(AbstractFileEntry file) {
		try {
			AntTaskEntry entry = app.getApplication().getClasspathManager().loadConfig(file);
			boolean isNew = false;
			if (entry.version.equals("CG5") || entry.version.equals("Topaz")
					|| entry.version.equals("6.0") || entry.version.equals("6.0RC")
					|| entry.version.equals("Sapphire")) {
				FileContainer fileContainer = file.getParent();
				// Do conversion
				String name;
				// The base name is cut out by suffix length: "demo-60.cpr" loses 7 characters,
				// "demo-topaz.cpr" loses 10, and any other name loses its last 4, such as ".cpr"
				// in "demo.cpr". All three become "demo", which then gets the "-6_1.cpr" suffix.
				// Upper-casing with Locale.US makes the suffix test case-insensitive.
				if (file.getName().toUpperCase(Locale.US).endsWith("-60.CPR")) {
					name = file.getName().substring(0,
							file.getName().length() - 7);
				} else if (file.getName().toUpperCase(Locale.US).endsWith("-TOPAZ.CPR")) {
					name = file.getName().substring(0,
							file.getName().length() - 10);
				} else {
					name = file.getName().substring(0,
							file.getName().length() - 4);
				}
				// Resolve name conflicts
				String prefResult = name + "-6_1.cpr";
				AbstractFileEntry sureProject = null;
				// If "<base>-sapphire.cpr" or "<base>-6_1.cpr" already exists as a file, that file
				// is opened by a recursive call, which loads it and checks its version again; a
				// matching entry that is not a file leaves isNew set, and "<base>-6_1.cpr" is then
				// created.
				if (fileContainer.getEntry(name + "-sapphire.cpr") != null) {
					// Got it
					NamedNode target = fileContainer.getEntry(name + "-sapphire.cpr");
					if (target.isFile()) {
						// Already converted
						app.getMessages().showOldProjectFileLoaded();
						return openConverted((AbstractFileEntry) target);
					}
					isNew = true;
				} else if (fileContainer.getEntry(prefResult) != null) {
					// Got it
					NamedNode target = fileContainer.getEntry(prefResult);
					if (target.isFile()) {
						// Already converted
						app.getMessages().showOldProjectFileLoaded();
						return openConverted((AbstractFileEntry) target);
					}
					isNew = true;
				} else {
					isNew = true;
				}
				if (isNew) {
					try {
						// Only a file entry found under the target name afterwards counts as
						// success. Any exception leaves sureProject null.
						fileContainer.createFile(prefResult);
						NamedNode target = fileContainer.getEntry(prefResult);
						if (target != null && target.isFile()) {
							sureProject = (AbstractFileEntry) target;
						}
					} catch (IOException e) {
					} catch (ReportException e) {
					} catch (AnalysisException e) {
					}
					if (sureProject == null) {
						// The converted project is not available
						app.getMessages().showProjectFileCreateError();
						return false;
					}
				}
				// The configuration in memory gets the current version, so the save at the end
				// writes it that way, and the old file's ProjectInfo is copied under the new path
				// so its JDK choice carries over.
				app.getMessages().showProjectFileConverted();
				// Mark the configuration as converted
				entry.version = "Sapphire.1";
				// Carry the settings of the old project over to the new one
				ProjectInfo oldInfo = app.getApplication().getConfiguration().getProjectInfos()
						.getProjectData(file.getQualifiedName());
				if (oldInfo != null) {
					app.getApplication().getConfiguration().getProjectInfos().putProjectData(
							sureProject.getQualifiedName(), oldInfo);
				}
				// Continue with new project
				file = sureProject;
			} else if (!entry.version.equals("Sapphire.1")) {
				// Unsupported project version
				app.getMessages().showNewerProjectFileError();
				return false;
			}
			// Store reference to the current project
			ProjectInfo projectInfo = app.getApplication().getConfiguration().getProjectInfos().getProjectData(
					file.getQualifiedName());
			// A project opened for the first time has no ProjectInfo; one is created with the
			// application's default JDK name and stored under the project path, where saveProject
			// later finds it.
			if (projectInfo == null) {
				// Project without stored settings gets the default JDK
				projectInfo = new ProjectInfo();
				projectInfo.jdkName = app.getApplication().getDefaultJdkName();
				app.getApplication().getConfiguration().getProjectInfos().putProjectData(
						file.getQualifiedName(), projectInfo);
			}
			// Apply loaded values to the current editor
			app.getApplication().getClasspathManager().setRootPath(file.getQualifiedName());
			app.getApplication().getClasspathManager().setConfig(entry);
			app.getDocumentManager().reset();
			app.getConsolePanel().reset();
			app.getSearchPanel().reset();
			// Apply the JDK stored for the project
			int oldSelection = findIndex(projectInfo.jdkName);
			app.getApplication().getClasspathManager().setJdkIndex(oldSelection);
			// Set environment
			app.getProjectPanel().loadState();
			app.getDebugPanel().loadState();
			app.getValuesPanel().loadState();
			app.getToolBook().loadState();
			app.getDocumentManager().applySettings();
			app.applyProjectSettings();
			// Other work
			app.projectOpened();
			app.projectChanged();
			// Remember as the current project
			app.getApplication().setCurrentProject(file.getQualifiedName());
			// Enable project menu items
			setProjectMenuEnabled(true);
			// An invalid JDK only triggers a warning; the project stays open.
			if (!isFormatCurrent()) {
				// Notify user about the invalid JDK
				app.getMessages().showDefaultJdkNotFound();
			}
			// Here file refers to the newly created project, so the converted configuration is
			// written under the new name and the next open takes the "Sapphire.1" path. A write
			// failure shows the save error, but the method still returns true.
			if (isNew) {
				// Save converted project
				final ClasspathManager classpath = app.getApplication().getClasspathManager();
				try {
					classpath.save(new FileOutputStream(file.getQualifiedName()));
				} catch (IOException e) {
					app.getMessages().showSaveProjectError();
				}
			}
			// Success
			return true;
		} catch (IOException e) {
			// I/O and format errors share the read message; ConfigIOException gets the parse
			// message instead.
			app.getMessages().showReadProjectError();
			return false;
		} catch (ConfigIOException e) {
			app.getMessages().showParseProjectError();
			return false;
		} catch (ConfigFormatException e) {
			app.getMessages().showReadProjectError();
			return false;
		}
	}

	/**
	 * True when the base directory of the currently selected JDK is a Java home according to
	 * JavaLocator.
	 */
	private boolean isFormatCurrent() {
		// Checks that the project's JDK points to a valid Java home
		final ClasspathManager classpath = app.getApplication().getClasspathManager();
		String jdkHome = app.getApplication().getConfiguration().getJdks().getEntry(
				classpath.getJdkIndex()).baseDir;
		return JavaLocator.isJavaHome(jdkHome);
	}

	/**
	 * The project panel saves its state before the configuration is replaced and loads it again
	 * afterwards. A project with a file gets the new configuration written to its root path, an
	 * unsaved one keeps it in memory, and projectChanged fires in both cases.
	 */
	public void replaceProject(AntTaskEntry entry) {
		app.getProjectPanel().saveState();
		String rootPath = app.getApplication().getClasspathManager().getRootPath();
		// Apply loaded values to the current editor
		app.getApplication().getClasspathManager().setConfig(entry);
		app.getProjectPanel().loadState();
		app.getDocumentManager().reset();
		app.getConsolePanel().reset();
		app.getSearchPanel().reset();
		if (!"".equals(rootPath)) {
			// Write the new configuration to the project file
			File file = new File(rootPath);
			final ClasspathManager classpath = app.getApplication().
					getClasspathManager();
			try {
				classpath.save(new FileOutputStream(file));
			} catch (IOException e) {
				app.getMessages().showSaveProjectError();
			}
		}
		app.projectChanged();
	}

	/**
	 * A name missing from the file tree or naming a folder shows the read error and returns false;
	 * any other node is opened as a project file.
	 */
	public boolean openProject(String name) {
		NamedNode file = app.getApplication().getFileTree().find(name);
		if (file != null) {
			// A node that reports isFolder is refused with the open error.
			if (file.isFolder()) {
				app.getMessages().showReadProjectError();
			} else {
				return openConverted((AbstractFileEntry) file);
			}
		} else {
			app.getMessages().showReadProjectError();
		}
		return false;
	}

	/**
	 * Nothing is closed before the user agrees: first the confirmation, then closeAllEditors,
	 * which can answer false; only when both pass are all documents closed and the tool dialogs
	 * hidden.
	 */
	private boolean confirmClose() {
		if (!app.getMessages().confirmCloseProject()) {
			return false;
		}
		// Close all documents
		if (!app.closeAllEditors()) {
			// Denial, because some work still left
			return false;
		}
		app.getDocumentManager().closeAll();
		// Hide all tool dialogs
		app.getToolDialogs().hideAll();
		return true;
	}

	/**
	 * firstCall applies the document settings, while later calls, such as from closeProject, reset
	 * the document layout instead. The "" ProjectInfo is created only once, so the JDK stored for
	 * the unsaved project survives repeated calls.
	 */
	public void newProject(boolean firstCall) {
		// Ensure settings exist for the unsaved project
		if (app.getApplication().getConfiguration().getProjectInfos().getProjectData("") == null) {
			app.getApplication().getConfiguration().getProjectInfos().putProjectData("", new ProjectInfo());
		}
		AntTaskEntry entry = new AntTaskEntry();
		app.getApplication().getClasspathManager().setRootPath("");
		app.getApplication().getClasspathManager().setConfig(entry);
		app.getProjectPanel().loadState();
		app.getDebugPanel().loadState();
		app.getValuesPanel().loadState();
		app.getToolBook().loadState();
		app.getSideToolBook().loadState();
		app.getDocumentManager().reset();
		app.getConsolePanel().reset();
		app.getSearchPanel().reset();
		if (firstCall) {
			app.getDocumentManager().applySettings();
		} else {
			app.getDocumentManager().resetLayout();
		}
		app.applyProjectSettings();
		app.projectClosed();
		app.projectChanged();
		// Mark the unsaved project as current
		app.getApplication().setCurrentProject("");
		// Disable project menu items
		setProjectMenuEnabled(false);
	}

	/**
	 * newProject sets the empty root path, so this stays true until a project file is opened.
	 */
	public boolean isUnsaved() {
		return "".equals(app.getApplication().getClasspathManager().getRootPath());
	}

	/**
	 * openConverted passes true and newProject false, so these actions are enabled exactly while a
	 * project file is open.
	 */
	private void setProjectMenuEnabled(boolean state) {
		ActionRegistry reg = AppContext.getActionManager(app);
		reg.getAction("closeProject").setEnabled(state);
		reg.getAction("searchProject").setEnabled(state);
		reg.getAction("replaceInProject").setEnabled(state);
		reg.getAction("showProjectSettingsDialog").setEnabled(state);
		reg.getAction("showCodeMetricsDialog").setEnabled(state);
		reg.getAction("addWatch").setEnabled(state);
		reg.getAction("enableAllBreakpoints").setEnabled(state);
		reg.getAction("disableAllBreakpoints").setEnabled(state);
		reg.getAction("removeAllBreakpoints").setEnabled(state);
		reg.getAction("gotoSymbol").setEnabled(state);
		reg.getAction("generifyProject").setEnabled(state);
	}

	/**
	 * The project is saved before asking, so its state is stored even when the user cancels the
	 * close. The finally block releases the run lock when a step throws as well.
	 */
	public void closeProject() {
		// Block running while the project changes
		app.getApplication().getRunLock().lock();
		try {
			saveProject();
			if (confirmClose()) {
				// Close everything
				newProject(false);
			}
		} finally {
			// Release
			app.getApplication().getRunLock().unlock();
		}
	}

	/**
	 * Same sequence as closeProject, but opens the given path instead of resetting; the result of
	 * openProject is dropped, and its failures show only as the messages it raises.
	 */
	public void closeAndOpen(String path) {
		// Block running while the project changes
		app.getApplication().getRunLock().lock();
		try {
			saveProject();
			if (confirmClose()) {
				openProject(path);
			}
		} finally {
			// Release
			app.getApplication().getRunLock().unlock();
		}
	}

	/**
	 * The run lock is taken before the options dialog is shown and released after it is disposed.
	 */
	public void showProjectDialog() {
		app.getApplication().getRunLock().lock();
		OptionsNode optionsNode = new OptionsNode(app);
		optionsNode.show();
		optionsNode.dispose();
		app.getApplication().getRunLock().unlock();
	}

	/**
	 * showSection restricts the options dialog to the named section; the run lock is handled as in
	 * showProjectDialog.
	 */
	public void showProjectDialogFor(String showOnly) {
		app.getApplication().getRunLock().lock();
		OptionsNode optionsNode = new OptionsNode(app);
		optionsNode.showSection(showOnly);
		optionsNode.dispose();
		app.getApplication().getRunLock().unlock();
	}
}
