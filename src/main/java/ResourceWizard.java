/*
 * Creates new resources from templates for a chosen kind, an index shared by three parallel arrays
 * of display names, icons and template ids. Every public operation makes sure a target path exists
 * in the file tree. On failure it reports the problem through the host's messages and returns
 * null; otherwise it looks the node up. createComponent and createFromTemplate then copy a
 * template folder into the target with placeholders replaced. createComponent and openFile may
 * first register extra source path folders.
 */
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

public class ResourceWizard
{
    /**
     * Provides the application, file tree, template root, messages and project state that the
     * operations use.
     */
    private AppContext host;

    /**
     * Display names. Entry i matches icons[i] and componentIds[i], so the three arrays must keep
     * the same length and order.
     */
    public final String typeNames[];
    public final Icon[] icons;
    private final String[] componentIds;

    public ResourceWizard(AppContext host)
    {
	this.host = host;
	typeNames = new String[] {
	    "File",
	    "Directory",
	    "Class",
	    "Interface",
	    "Package",
	    "AWT Frame",
	    "AWT Dialog",
	    "JFC Frame",
	    "JFC Dialog",
	    "JDBC Client",
            "HTML File",
	    "XML File",
	    "Java Server Page",
	};

	icons = new Icon[] {
	    (host.getComponentStyle().getIcon ("newcomponent-file")),
	    (host.getComponentStyle().getIcon ("newcomponent-folder")),
	    (host.getComponentStyle().getIcon ("newcomponent-class")),
	    (host.getComponentStyle().getIcon ("newcomponent-interface")),
	    (host.getComponentStyle().getIcon ("newcomponent-package")),
	    (host.getComponentStyle().getIcon ("newcomponent-awtframe")),
	    (host.getComponentStyle().getIcon ("newcomponent-awtdialog")),
	    (host.getComponentStyle().getIcon ("newcomponent-jfcframe")),
	    (host.getComponentStyle().getIcon ("newcomponent-jfcdialog")),
	    (host.getComponentStyle().getIcon ("newcomponent-jdbcclient")),
            (host.getComponentStyle().getIcon ("newcomponent-htmlfile")),
	    (host.getComponentStyle().getIcon ("newcomponent-xmlfile")),
	    (host.getComponentStyle().getIcon ("newcomponent-jspfile")),
	};

	// Template folder names under the template root. Directory (1) and Package (4) share the plain
	// file template.
	componentIds = new String[] {
	    "component_file",
	    "component_file",
	    "component_class",
	    "component_interface",
	    "component_file",
	    "component_awtframe",
	    "component_awtdialog",
	    "component_jfcframe",
	    "component_jfcdialog",
	    "component_jdbcclient",
            "component_htmlfile",
            "component_xmlfile",
            "component_jspfile",
	};
    }

    // Kinds are indices into typeNames.

    public boolean isFileKind (int kind)
    {
        // Directory (1) and Package (4) are neither file kinds nor class kinds.
        return
	    (kind == 0 ||
	    kind == 10 ||
	    kind == 11 ||
	    kind == 12);
    }

    public boolean isClassKind (int kind)
    {
	return
	    (kind == 2 ||
             kind == 3 ||
	     kind == 5 ||
	     kind == 6 ||
	     kind == 7 ||
	     kind == 8 ||
	     kind == 9);
    }

    /**
     * Only the markup kinds get a suffix: for example, kind 11 gives ".xml". File and every other
     * kind get an empty one.
     */
    public String getExtension (int kind)
    {
	if (kind == 0)
	    return ("");
	if (kind == 10)
	    return (".html");
	if (kind == 11)
	    return (".xml");
	if (kind == 12)
	    return (".jsp");

	return ("");
    }

    /**
     * Returns null after any reported failure. On success it returns the first node produced by
     * the template copy.
     */
    public NamedNode createComponent
    (int kind, String classFileName, Vector sourcePath, String componentName, String packageName)
    {
	// Register the source path folders past the workspace's current entries.

	if (!host.getProjectManager().isUnsaved())
	{
	    List workspace = host.getApplication().getClasspathManager().getEntries();
	    Vector tmpNames = new Vector();

	    for (int i = 0; i < workspace.size(); i++)
		tmpNames.addElement (((FileContainer)workspace.get (i)).getQualifiedName());

	    // The scan starts past as many entries as the workspace already has. With 2 workspace
	    // entries and 4 source path entries, only sourcePath[2] and [3] are registered; names that
	    // do not resolve to a container are skipped.
	    for (int i = tmpNames.size(); i < sourcePath.size(); i++)
	    {
		NamedNode tmpNode = host.getApplication().getFileTree().find (((String)sourcePath.elementAt (i)));

		if (tmpNode instanceof FileContainer)
		    host.getApplication().getClasspathManager().register ((FileContainer)tmpNode);
	    }
	}

	// kind must be a valid index, or this array access throws.
	NamedNode templateFolder =
	    host.getApplication().getTemplateRoot().getEntry (componentIds[kind]);

	// The template must exist, not be a file and be readable. Otherwise the missing template is
	// reported and nothing is created.
	if (templateFolder == null || templateFolder.isFile() ||
	    !templateFolder.canRead())
	{
	    host.getMessages().showTemplateNotFound();
	    return (null);
	}

	// Ensure that the file or class we are creating exists in the tree.

	try { host.getApplication().getFileTree().ensureExists (classFileName); }
	catch (ReportException e)
	{
	    // The ReportException carries the node that refused creation, and its name goes into the
	    // read-only message.
	    host.getMessages().
		showDirReadOnly (e.getReport().getQualifiedName());
	    return (null);
	}
	catch (ParseFailure e)
	{
	    host.getMessages().
		showDirNameTakenByFile (e.getDetail().getQualifiedName());
	    return (null);
	}
	catch (IOException e)
	{
	    host.getMessages().showFileCreateInError (classFileName);
	    return (null);
	}

	NamedNode tmpNode = host.getApplication().getFileTree().
	    find (classFileName);

	// Only a writable entry gets the template copied into it. Any other is reported as read-only
	// instead.
	if (tmpNode.canWrite())
	{
	    SourceCopier viewFolder;
	    String packageLine = "";

	    // An empty package name leaves the declaration blank; "util" gives "package util;\n".
	    if (!"".equals (packageName))
		packageLine = "package " + packageName + ";\n";

	    // Each placeholder in the template text is replaced by the value at the same index in the
	    // second array.
	    viewFolder = new SourceCopier
		(host, (FileContainer) templateFolder,
		 (FileContainer) tmpNode,
		 new String[] {
		     "$class_name$",
		     "$package_declaration$" }, 
		 new String[] {
		     componentName,
		     packageLine },
		 host.getApplication().getClasspathManager().getConfig().fileEncoding);

	    Vector generatedViews = viewFolder.copyAll();

	    // Only the first copied entry is returned, cast to AbstractFileEntry.
	    return ((AbstractFileEntry)generatedViews.elementAt (0));
	}
	else
	    host.getMessages().
		showDirReadOnlyError (tmpNode.getQualifiedName());

	return (null);
    }

    /**
     * Registers extra source path folders the same way createComponent does, then ensures the file
     * exists and returns its node, without copying any template.
     */
    public NamedNode openFile (String fileName, Vector sourcePath)
    {
        // Register the source path folders past the workspace's current entries.

	if (!host.getProjectManager().isUnsaved())
	{
	    List workspace = host.getApplication().getClasspathManager().getEntries();
	    Vector tmpNames = new Vector();

	    for (int i = 0; i < workspace.size(); i++)
		tmpNames.addElement (((FileContainer)workspace.get (i)).getQualifiedName());

	    for (int i = tmpNames.size(); i < sourcePath.size(); i++)
	    {
		NamedNode tmpNode = host.getApplication().getFileTree().find (((String)sourcePath.elementAt (i)));

		if (tmpNode instanceof FileContainer)
		    host.getApplication().getClasspathManager().register ((FileContainer)tmpNode);
	    }
	}

	// Ensure that the file exists in the tree.

	try { host.getApplication().getFileTree().ensureExists (fileName); }
	catch (ReportException e)
	{
	    host.getMessages().
		showDirReadOnly (e.getReport().getQualifiedName());
	    return (null);
	}
	catch (ParseFailure e)
	{
	    host.getMessages().
		showDirNameTakenByFile (e.getDetail().getQualifiedName());
	    return (null);
	}
	catch (IOException e)
	{
	    host.getMessages().showFileCreateInError (fileName);
	    return (null);
	}

	NamedNode createdView =
	    host.getApplication().getFileTree().find (fileName);

	return (createdView);
    }

    /**
     * Works like createComponent without the source path registration or the package line; only
     * $file_name$ is replaced, with componentName.
     */
    public NamedNode createFromTemplate (int kind, String destinationFile, String componentName)
    {
        NamedNode templateFolder =
	    host.getApplication().getTemplateRoot().getEntry (componentIds[kind]);

    	if (templateFolder == null || templateFolder.isFile() ||
	    !templateFolder.canRead())
	{
	    host.getMessages().showTemplateNotFound();
	    return (null);
	}

	// Ensure that the file that we are creating exists in the tree.

	try { host.getApplication().getFileTree().ensureExists (destinationFile); }
	catch (ReportException e)
	{
	    host.getMessages().
		showDirReadOnly (e.getReport().getQualifiedName());
	    return (null);
	}
	catch (ParseFailure e)
	{
	    host.getMessages().
		showDirNameTakenByFile (e.getDetail().getQualifiedName());
	    return (null);
	}
	catch (IOException e)
	{
	    host.getMessages().showFileCreateInError (destinationFile);
	    return (null);
	}

	NamedNode tmpNode =
	    host.getApplication().getFileTree().find (destinationFile);

	if (tmpNode.canWrite())
	{
	    SourceCopier viewFolder = new SourceCopier
		(host, (FileContainer) templateFolder,
		 (FileContainer) tmpNode,
		 new String[] { "$file_name$" }, 
		 new String[] { componentName },
		 host.getApplication().getClasspathManager().getConfig().fileEncoding);

	    Vector generatedViews = viewFolder.copyAll();

	    return ((AbstractFileEntry)generatedViews.elementAt (0));
	}
	else
	    host.getMessages().showDirReadOnlyError (tmpNode.getQualifiedName());

	return (null);
    }

    /**
     * Ensures the path exists and returns its node, or returns null after reporting the failure.
     */
    public NamedNode loadFile (String fileName)
    {
	// Ensure that the file exists in the tree.

	try
	{
	    host.getApplication().getFileTree().ensureExists (fileName);
	}
	catch (ReportException e)
	{
	    host.getMessages().
		showDirReadOnly (e.getReport().getQualifiedName());
	    return (null);
	}
	catch (ParseFailure e)
	{
	    host.getMessages().
		showDirNameTakenByFile (e.getDetail().getQualifiedName());
	    return (null);
	}
	catch (IOException e)
	{
	    host.getMessages().showFileCreateInError (fileName);
	    return (null);
	}

	NamedNode createdView =
	    host.getApplication().getFileTree().find (fileName);

	return (createdView);
    }
}
