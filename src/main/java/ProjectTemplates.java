/*
 * Creates a new project from a numbered template: createProject validates the .cpr path, creates
 * or confirms overwriting that file, copies the template folder into the project folder, fills a
 * ProjectResult with an AntTaskEntry and ProjectInfo, and writes the configuration into the .cpr
 * file. The kind index selects the same position in projectTypes, icons and labels. Kind 0 copies
 * nothing and builds an empty configuration. Every other kind goes through setupProject, which
 * sets source, output, run and server settings for the folder layout that template leaves behind.
 * Any failure shows a message through host and makes createProject return null.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;

public class ProjectTemplates
{
  /**
   * Template folder names under the template root, indexed by kind. Entry 0 is empty because kind
   * 0 never reads it.
   */
  private final String[] projectTypes;
  /**
   * Icons for the project kinds, in the same order as projectTypes and labels.
   */
  public final Icon[] icons;
  /**
   * Display names for the project kinds, in the same order as projectTypes and icons.
   */
  public final String[] labels;
  private AppContext host;

  public ProjectTemplates(AppContext app)
  {
    host = app;

    projectTypes = new String[] {
      "",
      "project_app",
      "project_awt_app",
      "project_jfc_app",
      "project_applet",
      "project_servlet",
      "project_javaserverpage"
    };

    icons = new Icon[] {
      app.getComponentStyle().getIcon("newproject-emptyapp"),
      app.getComponentStyle().getIcon("newproject-app"),
      app.getComponentStyle().getIcon("newproject-awtapp"),
      app.getComponentStyle().getIcon("newproject-jfcapp"),
      app.getComponentStyle().getIcon("newproject-applet"),
      app.getComponentStyle().getIcon("newproject-servlet"),
      app.getComponentStyle().getIcon("newproject-javaserverpage")
    };

    labels = new String[] {
      "Import existing sources...",
      "Application",
      "AWT Application",
      "JFC Application",
      "Applet",
      "Web Application (Servlet)",
      "Web Application (JSP)"
    };
  }

  /**
   * kind must be 0..6: any other value reaches projectTypes[kind] and throws. libFiles, srcPaths
   * and jrePaths may be null, which keeps whatever setupProject chose for that list.
   */
  public ProjectResult createProject(
    int    kind,
    String filePath,
    String projPath,
    String projName,
    List   libFiles,
    List   srcPaths,
    List   jrePaths
  ) {
    ProjectResult res = new ProjectResult();
    res.kind = kind;

    // **** Build the project name from the identifier characters only ****

    StringBuffer sb = new StringBuffer();
    // Keeps only Java identifier characters, so "My Project-1" becomes "MyProject1". The result is
    // used in template folder paths and as the template substitution, and it may come out empty.
    for (int i=0; i<projName.length(); i++) {
      if (Character.isJavaIdentifierPart(projName.charAt(i))) {
        sb.append(projName.charAt(i));
      }
    }
    String newProjName = sb.toString();

    res.path = filePath;
    // The check is case-sensitive, so "a.CPR" is rejected here.
    if (!res.path.endsWith(".cpr")) {
      host.getMessages().showProjectExtensionError();
      return null;
    }

    // **** Make sure that we can overwrite an existing cpr file ****

    NamedNode existing = host.getApplication().getFileTree().find(res.path);
    // An existing entry is only replaced when isFile() holds and the user confirms the
    // overwrite.
    if (existing!=null) {
      // A folder with the same name cannot be replaced by the project file.
      if (!existing.isFile()) {
        host.getMessages().showFileNameTakenByDir(existing.getQualifiedName());
        return null;
      }
      if (!host.getMessages().confirmOverwriteProject()) return null;
    } else {
      // Whichever separator occurs last splits the path, so "C:\work\a.cpr" gives parentIx 7,
      // folder "C:\work" and file "a.cpr". With no separator at all, the path is treated as not
      // absolute.
      int parentIx = Math.max(res.path.lastIndexOf('/'), res.path.lastIndexOf('\\'));
      if (parentIx==-1) {
        host.getMessages().showAbsolutePathRequired();
        return null;
      }
      try {
        // The parent folder is created first so that the find on the next line returns a container
        // in which the file can be created.
        host.getApplication().getFileTree().ensureExists(res.path.substring(0, parentIx));
        ((FileContainer)host.getApplication().getFileTree().find(res.path.substring(0, parentIx))).createFile(
          res.path.substring(parentIx+1, res.path.length())
        );
      } catch (ReportException e) {
        host.getMessages().showFileDirNotWritable(e.getReport().getQualifiedName());
        return null;
      } catch (ParseFailure e) {
        host.getMessages().showDirNameTakenByFile(e.getDetail().getQualifiedName());
        return null;
      } catch (IOException e) {
        host.getMessages().showCreateProjectError();
        return null;
      } catch (AnalysisException e) {
        // AnalysisException is not reported to the user; it becomes an InternalError instead.
        throw new InternalError();
      }
    }

    // Looked up again so that a file created just above is also found. cprEntry is later cast to
    // AbstractFileEntry for writing, and its parent is the base for relative paths.
    NamedNode cprEntry = host.getApplication().getFileTree().find(res.path);

    // **** Find and copy template files ****

    NamedNode projectDir = null;
    // Kind 0 (import existing sources) copies no template, so projectDir stays null and the else
    // branch at the end builds a bare configuration.
    if (kind!=0) {
      NamedNode templDir = host.getApplication().getTemplateRoot().getEntry(projectTypes[kind]);
      // The template folder must exist, must not be a file and must be readable.
      if (templDir==null || templDir.isFile() || !templDir.canRead()) {
        host.getMessages().showTemplateNotFound();
        return null;
      }
      try {
        // Creates the project folder, and any missing parents, before copying into it.
        host.getApplication().getFileTree().ensureExists(projPath);
      } catch (ReportException e) {
        host.getMessages().showDirReadOnly(e.getReport().getQualifiedName());
        return null;
      } catch (ParseFailure e) {
        host.getMessages().showDirNameTakenByFile(e.getDetail().getQualifiedName());
        return null;
      } catch (IOException e) {
        host.getMessages().showDirCreateInError(projPath);
        return null;
      }
      projectDir = host.getApplication().getFileTree().find(projPath);
      // The target folder must report canWrite(), otherwise it is reported as not writable.
      if (!projectDir.canWrite()) {
        host.getMessages().showDirReadOnlyError(projectDir.getQualifiedName());
        return null;
      }

      // The copier gets the placeholder "$project_name$" paired with the sanitised name. A null
      // result from copyAll aborts creation, and the .cpr file already created is left in place.
      SourceCopier copier = new SourceCopier(host,
        (FileContainer)templDir,
        (FileContainer)projectDir,
        new String[] {"$project_name$"},
        new String[] {newProjName},
        null
      );
      if (copier.copyAll()==null) return null;
    }

    // **** Initialise the new Ant entries ****

    if (projectDir!=null) {
      // cprEntry.getParent() is the folder holding the .cpr file. setupProject makes its paths
      // relative to it.
      setupProject(newProjName, (FileContainer)projectDir, cprEntry.getParent(), kind, res);
    } else {
      res.config = new AntTaskEntry();
      res.info   = new ProjectInfo();
      res.info.javaVersion = host.getApplication().getJavaVersion();
    }
    // The version string is matched by substring, so "1.5.0" selects the 1.5 source level and
    // "1.4.2" leaves the default. res.info is set on both branches before this point, so it is
    // never null here.
    if (res.info.javaVersion.indexOf("1.5.")!=-1) {
      res.config.languageVersion = JavaSourceLevel.JAVA_1_5;
    }

    // A non-null list replaces whatever setupProject stored in the same field, even when the list
    // is empty. For example, a jrePaths list replaces the Tomcat boot libraries set for servlet
    // and JSP projects.
    if (libFiles!=null) {
      res.config.projectDirectories = new ResourcePath[libFiles.size()];
      int n = 0;
      for (Iterator it = libFiles.iterator(); it.hasNext(); ) {
        res.config.projectDirectories[n++] = host.getApplication().getClasspathManager().makeRef((String)it.next());
      }
    }
    if (srcPaths!=null) {
      res.config.sourceDirectories = new ResourcePath[srcPaths.size()];
      int n = 0;
      for (Iterator it = srcPaths.iterator(); it.hasNext(); ) {
        res.config.sourceDirectories[n++] = host.getApplication().getClasspathManager().makeRef((String)it.next());
      }
    }
    if (jrePaths!=null) {
      res.config.libraryClassDirectories = new ResourcePath[jrePaths.size()];
      int n = 0;
      for (Iterator it = jrePaths.iterator(); it.hasNext(); ) {
        res.config.libraryClassDirectories[n++] = host.getApplication().getClasspathManager().makeRef((String)it.next());
      }
    }

    // **** Save the new entry ****

    try {
      // The configuration is written over the .cpr file whether it was just created or an existing
      // file was confirmed for overwrite.
      OutputStream ostream = ((AbstractFileEntry)cprEntry).openOutputStream();
      host.getApplication().getClasspathManager().writeConfig(ostream, res.config);
      ostream.close();
    } catch (IOException e) {
      host.getMessages().showCreateProjectError();
      return null;
    }

    return res;
  }

  /**
   * Fills res.config and res.info for a copied template, using paths relative to wkspDir. Both
   * objects are created and javaVersion is set before any early return, so createProject can
   * always read and extend them. A template missing an expected folder causes a return with only
   * the fields set so far.
   */
  private void setupProject(String name, FileContainer projDir, FileContainer wkspDir, int kind, ProjectResult res) {
    res.config = new AntTaskEntry();
    res.info = new ProjectInfo();
    res.info.javaVersion = host.getApplication().getJavaVersion();
    ClasspathManager mgr = host.getApplication().getClasspathManager();
    // Project folder relative to the workspace folder. Applet and application kinds use it as
    // source, project and working directory.
    ResourcePath relPath = mgr.relativeRef(wkspDir, projDir.getQualifiedName());

    switch (kind) {
      // Applets run the template's index.html when it exists. Otherwise target is left unset.
      case 4: {    // Java Applet
        res.config.sourceDirectories = new ResourcePath[] {relPath};
        res.config.projectDirectories  = new ResourcePath[] {relPath};
        res.config.workingDirectory  = relPath;
        res.config.appletTarget = 1;
        if (projDir.getEntry("index.html")!=null) {
          ResourcePath filePath = mgr.relativeRef(
            wkspDir,
            projDir.getEntry("index.html").getQualifiedName()
          );
          res.config.target = filePath;
        }
        ArrayList mappings = new ArrayList();
        // A single compilation mapping with a null output, unlike the servlet and JSP kinds, which
        // name WEB-INF/classes as the output.
        mappings.add(new PathMapping(MappingType.COMPILATION,
          null, "", null
        ));
        res.config.compilationMappings = mappings;

        break;
      }
      case 5: {    // Java Servlet
        // Each required folder must exist and not be a file. The sequence is src, webapps/<name>,
        // its WEB-INF/classes, work/localhost/<name> and work/Standalone/localhost/<name>, where
        // <name> is the sanitised project name.
        NamedNode srcDir = projDir.getEntry("src");
        if (srcDir==null || srcDir.isFile()) {
          return; // Not the correct sort of folder (no 'src' folder)
        }
        NamedNode webAppDir = projDir.findEntry("webapps/"+name);
        if (webAppDir==null || webAppDir.isFile()) {
          return; // Not the correct sort of folder (no 'webapps' folder)
        }
        NamedNode classDir = projDir.findEntry("webapps/"+name+"/WEB-INF/classes");
        if (classDir==null || classDir.isFile()) {
          return; // Not the correct sort of folder (no 'classes' folder)
        }
        ResourcePath[] workPath = new ResourcePath[2];
        NamedNode workDir = projDir.findEntry("work/localhost/"+name);
        if (workDir==null || workDir.isFile()) {
          return; // Not the correct sort of folder (no 'work/localhost' folder)
        }
        workPath[0] = mgr.relativeRef(wkspDir, workDir.getQualifiedName());
        workDir = projDir.findEntry("work/Standalone/localhost/"+name);
        if (workDir==null || workDir.isFile()) {
          return; // Not the correct sort of folder (no 'work/Standalone/localhost' folder)
        }
        workPath[1] = mgr.relativeRef(wkspDir, workDir.getQualifiedName());

        res.config.projectDirectories  = new ResourcePath[] {relPath};
        // Sources are src plus both Tomcat work folders.
        res.config.sourceDirectories = new ResourcePath[] {
          mgr.relativeRef(wkspDir, srcDir.getQualifiedName()),
          workPath[0],
          workPath[1]
        };
        ArrayList mappings = new ArrayList();
        // Compiled classes go to WEB-INF/classes, and the second mapping copies files from src to
        // the same folder.
        mappings.add(new PathMapping(MappingType.COMPILATION,
          null, "", mgr.relativeRef(wkspDir, classDir.getQualifiedName())
        ));
        mappings.add(new PathMapping(MappingType.COPY,
          mgr.relativeRef(wkspDir, srcDir.getQualifiedName()), "",
          mgr.relativeRef(wkspDir, classDir.getQualifiedName())
        ));
        res.config.compilationMappings = mappings;
        res.config.workingDirectory   = relPath;
        res.config.appletTarget      = 0;

        res.config.target = mgr.makeRef("$TOMCAT_HOME_PATH$/bin/bootstrap.jar/org/apache/catalina/startup/Bootstrap.class");
        res.config.webApplicationRoot   = mgr.relativeRef(wkspDir, webAppDir.getQualifiedName());
        res.config.serverType   = AntTaskEntry.TOMCAT;
        String dirName = projDir.getQualifiedName();
        // Trailing separators are removed so catalina.base reads, for example, "/home/u/proj"
        // rather than "/home/u/proj/".
        while (dirName.endsWith(File.separator)) {
          dirName = dirName.substring(0, dirName.length()-1);
        }
        res.config.vmOptions    =
          "-Dcatalina.home=\""+
          "$TOMCAT_HOME_PATH$"+
          "\" "+
          "-Dcatalina.base=\""+dirName+"\"";
        res.config.commandLine      = "start";
        Vector vstr = new Vector();
        vstr.addElement(mgr.relativeRef(wkspDir, "$TOMCAT_LIBRARIES$"));
        vstr.addElement(mgr.relativeRef(wkspDir, "$TOOLS_JAR$"));
        ResourcePath[] bootPaths = new ResourcePath[vstr.size()];
        vstr.copyInto(bootPaths);
        res.config.libraryClassDirectories = bootPaths;
        // When run, the browser is pointed at localhost:8080 after a delay of 8.
        res.config.browserDelay   = 8;
        res.config.browserUrl    = "http://localhost:8080";
        break;
      }
      // Same folder checks and Tomcat launch settings as the servlet kind, but the target is built
      // with relativeRef rather than makeRef.
      case 6: {    // Java Server Page
        NamedNode srcDir = projDir.getEntry("src");
        if (srcDir==null || srcDir.isFile()) {
          return; // Not the correct sort of folder (no 'src' folder)
        }
        NamedNode webAppDir = projDir.findEntry("webapps/"+name);
        if (webAppDir==null || webAppDir.isFile()) {
          return; // Not the correct sort of folder (no 'webapps' folder)
        }
        NamedNode classDir = projDir.findEntry("webapps/"+name+"/WEB-INF/classes");
        if (classDir==null || classDir.isFile()) {
          return; // Not the correct sort of folder (no 'classes' folder)
        }
        res.config.projectDirectories  = new ResourcePath[] {relPath};
        ResourcePath[] workPath = new ResourcePath[2];
        NamedNode workDir = projDir.findEntry("work/localhost/"+name);
        if (workDir==null || workDir.isFile()) {
          return; // Not the correct sort of folder (no 'work/localhost' folder)
        }
        workPath[0] = mgr.relativeRef(wkspDir, workDir.getQualifiedName());
        workDir = projDir.findEntry("work/Standalone/localhost/"+name);
        if (workDir==null || workDir.isFile()) {
          return; // Not the correct sort of folder (no 'work/Standalone/localhost' folder)
        }
        workPath[1] = mgr.relativeRef(wkspDir, workDir.getQualifiedName());
        res.config.projectDirectories  = new ResourcePath[] {relPath};
        res.config.sourceDirectories = new ResourcePath[] {
          mgr.relativeRef(wkspDir, srcDir.getQualifiedName()),
          workPath[0],
          workPath[1]
        };
        ArrayList mappings = new ArrayList();
        mappings.add(new PathMapping(MappingType.COMPILATION,
          null, "", mgr.relativeRef(wkspDir, classDir.getQualifiedName())
        ));
        mappings.add(new PathMapping(MappingType.COPY,
          mgr.relativeRef(wkspDir, srcDir.getQualifiedName()), "",
          mgr.relativeRef(wkspDir, classDir.getQualifiedName())
        ));
        res.config.compilationMappings = mappings;
        res.config.workingDirectory   = relPath;
        res.config.appletTarget      = 0;

        res.config.target    = mgr.relativeRef(wkspDir, "$TOMCAT_HOME_PATH$/bin/bootstrap.jar/org/apache/catalina/startup/Bootstrap.class");
        res.config.webApplicationRoot   = mgr.relativeRef(wkspDir, webAppDir.getQualifiedName());
        res.config.serverType   = AntTaskEntry.TOMCAT;
        String dirName = projDir.getQualifiedName();
        while (dirName.endsWith(File.separator)) {
          dirName = dirName.substring(0, dirName.length()-1);
        }
        res.config.vmOptions    =
          "-Dcatalina.home=\""+
          "$TOMCAT_HOME_PATH$"+
          "\" "+
          "-Dcatalina.base=\""+dirName+"\"";
        res.config.commandLine      = "start";
        Vector vstr = new Vector();
        vstr.addElement(mgr.relativeRef(wkspDir, "$TOMCAT_LIBRARIES$"));
        vstr.addElement(mgr.relativeRef(wkspDir, "$TOOLS_JAR$"));
        ResourcePath[] bootPaths = new ResourcePath[vstr.size()];
        vstr.copyInto(bootPaths);
        res.config.libraryClassDirectories = bootPaths;
        res.config.browserDelay   = 8;
        res.config.browserUrl    = "http://localhost:8080";
        break;
      }
      default: {   // Applications
        res.config.sourceDirectories = new ResourcePath[] {relPath};
        res.config.projectDirectories  = new ResourcePath[] {relPath};
        res.config.workingDirectory  = relPath;
        res.config.appletTarget = 0;
        // Applications run <name>.java when the template produced it, for example
        // "MyProject1.java".
        if (projDir.getEntry(name+".java")!=null) {
          ResourcePath filePath = mgr.relativeRef(
            wkspDir,
            projDir.getEntry(name+".java").getQualifiedName()
          );
          res.config.target = filePath;
        }
        ArrayList mappings = new ArrayList();
        mappings.add(new PathMapping(MappingType.COMPILATION,
          null, "", null
        ));
        res.config.compilationMappings = mappings;
        break;
      }
    }

    // Second pass: fills res.info.rootDirs and sourceDirs from the files the template produced.
    switch (kind) {
      case 5: {
        NamedNode srcDir = projDir.getEntry("src");
        if (srcDir==null || srcDir.isFile()) {
          return; // Not the correct sort of folder (no 'src' folder)
        }
        // For servlets, the root is src, and the source list is every entry directly in src.
        res.info.rootDirs = new ResourcePath[] {
          mgr.relativeRef(wkspDir, srcDir.getQualifiedName())
        };

        AbstractFileEntry[] entries = ((FileContainer)srcDir).getEntryArray();
        Vector vstr = new Vector();
        for (int i=0; i<entries.length; i++) {
          // Uppercasing with Locale.US makes the match independent of the default locale, so
          // "Demo.cpr" and "Demo.CPR" are both left out.
          if ( !(entries[i].getName().toUpperCase(Locale.US).endsWith(".CPR")) ) {
            vstr.addElement(mgr.relativeRef(wkspDir, entries[i].getQualifiedName()));
          }
        }
        ResourcePath[] paths = new ResourcePath[vstr.size()];
        vstr.copyInto(paths);
        res.info.sourceDirs = paths;
        break;
      }
      case 6: {
        NamedNode srcDir = projDir.getEntry("src");
        if (srcDir==null || srcDir.isFile()) {
          return; // Not the correct sort of folder (no 'src' folder)
        }
        NamedNode webAppDir = projDir.findEntry("webapps/"+name);
        if (webAppDir==null || webAppDir.isFile()) {
          return; // Not the correct sort of folder (no 'webapps' folder)
        }

        // For JSP projects, the root is the web application folder, but the listed entries still
        // come from src.
        res.info.rootDirs = new ResourcePath[] {
          mgr.relativeRef(wkspDir, webAppDir.getQualifiedName())
        };

        AbstractFileEntry[] entries = ((FileContainer)srcDir).getEntryArray();
        Vector vstr = new Vector();
        for (int i=0; i<entries.length; i++) {
          if ( !(entries[i].getName().toUpperCase(Locale.US).endsWith(".CPR")) ) {
            vstr.addElement(mgr.relativeRef(wkspDir, entries[i].getQualifiedName()));
          }
        }
        // sample.jsp is added only when the entry exists and isFile() holds.
        NamedNode sampleJSP = projDir.findEntry("webapps/"+name+"/sample.jsp");
        // sample.jsp is added only when it exists as a file.
        if (sampleJSP!=null && sampleJSP.isFile()) {
          vstr.addElement(mgr.relativeRef(wkspDir, sampleJSP.getQualifiedName()));
        }
        ResourcePath[] paths = new ResourcePath[vstr.size()];
        vstr.copyInto(paths);
        res.info.sourceDirs = paths;
        break;
      }
      default: {
        // For other kinds, every entry directly in the project folder except .cpr files is listed,
        // and the project folder itself is the root.
        AbstractFileEntry[] entries = projDir.getEntryArray();
        Vector vstr = new Vector();
        for (int i=0; i<entries.length; i++) {
          if ( !(entries[i].getName().toUpperCase(Locale.US).endsWith(".CPR")) ) {
            vstr.addElement(mgr.relativeRef(wkspDir, entries[i].getQualifiedName()));
          }
        }
        ResourcePath[] paths = new ResourcePath[vstr.size()];
        vstr.copyInto(paths);
        res.info.sourceDirs = paths;
        res.info.rootDirs = new ResourcePath[] {relPath};
        break;
      }
    }
  }
}
