/*
 * A file tree, built from the application's file tree and home folder, that creates, renames and
 * deletes entries at the current selection. Each create method takes the selected folder node and
 * its container and adds a child with a default name. It then starts in-place editing on that new
 * node so it can be renamed at once. A ReportException is reported as an unwritable parent, and an
 * IOException as a general error, through the owner's message object. Deletion first asks for
 * confirmation and is routed by node type.
 */
import java.io.IOException;

import javax.swing.tree.TreePath;

/**
 * This class is the navigation tree with options for adding and deleting files
 */
public class FileTreeActions extends OptionsTree
{
  /**
   * Gives access to the application and to the messages used for confirmations and errors.
   */
  private AppContext owner;

   /**
   * Creates a new file tree
   * @param owner the owner
   */
  public FileTreeActions (AppContext owner)
  {
    super (owner.getApplication ().getFileTree (), owner.getApplication ().getHomeFolder ());
    this.owner = owner;
  }

	/**
	 * Folder and item nodes both expose their item. The result is null when nothing is selected or
	 * the last node is of another kind.
	 */
	public NamedNode getSelectedNode ()
	{
    TreePath tp = getSelectionPath ();
		if (tp == null)
			return null;

		Object last = tp.getLastPathComponent ();
		if (last instanceof FolderNode)
			return ((FolderNode) last).getItem ();
		else if (last instanceof ItemNode)
			return ((ItemNode) last).getItem ();
		else return null;
	}

   /**
   * Create a new file
   */
  public void createNewFile ()
  {
		// The selection must end at a folder node whose item is a FileContainer, because both
		// casts depend on it.
		FileContainer dc = (FileContainer) getSelectedNode ();
		FolderNode dn = (FolderNode) getSelectionPath ().getLastPathComponent ();
		try {
			// getPath on the new child gives the node array from the root, which becomes the
			// TreePath used to begin editing.
			TreeNode[] nodes = dn.addChild (newFileEntry (dc, "New file"), true).getPath ();
			TreePath tp = new TreePath (nodes);
			startEditingAtPath (tp);
		} catch (ReportException exc) {
			owner.getMessages ().showNewFileParentNotWritable ();
		} catch (IOException exc) {
			owner.getMessages ().showNewFileError (exc);
		}
	}

   /**
   * Create a new directory
   */
  public void createNewDirectory ()
  {
		FileContainer dc = (FileContainer) getSelectedNode ();
		FolderNode dn = (FolderNode) getSelectionPath ().getLastPathComponent ();
		try {
			TreeNode[] nodes = dn.addChild (newDirectoryEntry (dc, "New directory"), true).getPath ();
			TreePath tp = new TreePath (nodes);
			startEditingAtPath (tp);
		}	catch (ReportException exc) {
			owner.getMessages ().showNewDirParentNotWritable ();
		} catch (IOException exc) {
			owner.getMessages ().showNewDirError (exc);
		}
	}

   /**
   * Create a new archive
   */
  public void createNewArchive ()
  {
		FileContainer dc = (FileContainer) getSelectedNode ();
		FolderNode dn = (FolderNode) getSelectionPath ().getLastPathComponent ();
		try {
			TreeNode[] nodes = dn.addChild (newArchiveEntry (dc, "New archive"), true).getPath ();
			TreePath tp = new TreePath (nodes);
			startEditingAtPath (tp);
		}	catch (ReportException exc) {
			owner.getMessages ().showNewJarParentNotWritable ();
		} catch (IOException exc) {
			// An archive error is also printed to standard output before the dialog is shown.
			System.out.println ("ex: " + exc);
			owner.getMessages ().showNewJarError (exc);
		}	
	}

   /**
   * Edit the selected entry in the tree
   */
  public void editSelected ()
  {
   startEditingAtPath (this.getSelectionPath ());
  }


  public void removeSelected ()
  {
    // Folder nodes are deleted as files and item nodes as archive entries; any other node is
    // ignored.
    Object last = getSelectionPath ().getLastPathComponent ();
    if (last instanceof FolderNode)
      deleteFile (((FolderNode) last).getItem ());
    else if(last instanceof ItemNode)
      deleteArchiveEntry (((ItemNode) last).getItem ());
  }


  /**
   * Delete the given file after confirmation
   */
  public void deleteFile (FileContainer file)
  {
    // Declining the confirmation leaves the file untouched.
    if (!owner.getMessages ().confirmDeleteFile (file.getName ()))
      return;
		try {
			file.delete ();
		} catch (ConfigurationException exc) {
			owner.getMessages ().showDirNotEmptyDeleteError ();
		} catch (ReportException exc) {
			owner.getMessages ().showDeleteDirParentNotWritable ();
		} catch (IOException exc) {
			owner.getMessages ().showDeleteFileError ();
		}
	}

  public void deleteArchiveEntry (AbstractFileEntry entry)
  {
    if(!owner.getMessages ().confirmDeleteItem (entry.getName ()))
      return;

    try
    {
      // A version control client that has a delete command deletes the file and tells its
      // repository; the folder is read again afterwards.
      RepositoryFileOps vcs = new RepositoryFileOps (owner);
      if (vcs.canDelete ())
      {
        vcs.deleteResource (entry);
        // Only the repository path resets the entry's owner to its parent here; the plain delete
        // path relies on entry.delete alone.
        entry.getOwner ().setRootAndNotify (entry.getParent (), false);
      }
      else
        entry.delete ();
    } catch (ReportException exc) {
      owner.getMessages ().showDeleteFileParentNotWritable ();
    } catch (IOException exc) {
      owner.getMessages ().showDeleteFileError ();
    } catch (VcsCommandException exc) {
      owner.getMessages ().showDeleteFileError ();
    }
	}
}
