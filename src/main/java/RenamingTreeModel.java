import java.util.Locale;

import javax.swing.tree.TreePath;

public class RenamingTreeModel extends ItemTreeModel {

	private final FileTree tree;

	public RenamingTreeModel(FileTree fileTree, FileSystem model) {
		super(model);
		tree = fileTree;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		// Find the parent container node:
		Object parentNode = path.getPathComponent(path.getPathCount() - 2);
		if (!(parentNode instanceof FolderNode)) {
			// Not a container node:
			return;
		}
		FolderNode parent = (FolderNode) parentNode;

		// Find the node to be modified:
		NamedNode toBeRenamed;
		Object oldNode = path.getLastPathComponent();
		if (oldNode instanceof FolderNode) {
			toBeRenamed = ((FolderNode) oldNode).getItem();
		} else if (oldNode instanceof ItemNode) {
			toBeRenamed = ((ItemNode) oldNode).getItem();
		} else {
			// Unknown node type:
			return;
		}

		// Ignore the renaming if the new and old name are identical:
		if (toBeRenamed.getName().equals(newValue)) {
			return;
		}

		// Ignore the renaming if the node is not a child of the parent:
		int index = this.getIndexOfChild(path.getPathComponent(path.getPathCount() - 2),
				path.getLastPathComponent());
		if (index == -1) {
			return;
		}

		// The comparison above accepts any value, but from here on the new value must be a String.
		String newName = (String) newValue;

		// See if the rename action is to be delegated to
		// the filesystem:
		boolean delegate = false;

		// Directories not named as new ones, with a valid new name:
		if (toBeRenamed.isFolder()) {
			// Directories still named "New directory..." are renamed only in the model.
			if (!toBeRenamed.getName().startsWith("New directory")) {
				if (FileNames.isValidName(newName)) {
					delegate = true;
				}
			}
		}

		// Java sources keeping their extension, with a valid new name:
		if (toBeRenamed.isFile()) {
			if (toBeRenamed.getName().toUpperCase(Locale.US).endsWith(".JAVA")
					&& newName.toUpperCase(Locale.US).endsWith(".JAVA")) {
				// Strips the five characters of ".java", so "Foo.java" gives "Foo". The extension
				// test ignores case.
				String core = newName.substring(0, newName.length() - 5);
				if (FileNames.isValidName(core)) {
					delegate = true;
				}
			}
		}

		if (!delegate) {
			super.valueForPathChanged(path, newValue);
		} else {
			int action;

			if (toBeRenamed.isFile()) {
				action = FileTree.getFileSystem(tree).getMessages().confirmRenameClass();
			} else
				action = FileTree.getFileSystem(tree).getMessages().confirmRenameDirectory();

			// Static nodes use the default action and others the fallback action. Action 0 renames
			// through the file system, 1 renames only in the model, and any other value ignores
			// the edit.
			switch (action) {
				case 0:
				FileTree.getFileSystem(tree).getOperations().rename(toBeRenamed, newName);
				break;

				case 1:
				super.valueForPathChanged(path, newValue);
				break;

				default:
				break;
			}
		}
	}
}
