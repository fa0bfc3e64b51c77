import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An archive shown as a folder whose entries load lazily through ensureLoaded.
 */
public class ZipFileNode extends AbstractFolder implements ResourceOpener {
	private File file;
	private long lastModifiedTime;
	// Load state: 0 not loaded, 1 loading, 2 loaded
	private int loadState;
	private boolean checkEnabled = true;

	public ZipFileNode(FileSystem tree, FileContainer parent,
					   String name) {
		super(tree, parent, name);
		file = new File(getQualifiedName());
	}

	public void loadEntries() {
		// Open the archive
		ZipFile zip;
		try {
			zip = new ZipFile(file);
		} catch (IOException e) {
			// Nothing to load
			return;
		}
		try {
		Enumeration enumeration = zip.entries();
		while (enumeration.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) enumeration.nextElement();
			// Split filename on separators
			StringTokenizer tokenizer = new StringTokenizer(entry.getName(),
					"/\\");
			String[] path = new String[tokenizer.countTokens()];
			for (int j = 0; j < path.length; j++) {
				path[j] = tokenizer.nextToken();
			}
			// Names made only of separators, such as "/", give no tokens.
			if (path.length == 0) {
				// Skip empty names
				continue;
			}
			if (entry.isDirectory()) {
				addDirectory(path, 0, entry.getName());
			} else {
				addFile(path, 0, entry.getName());
			}
		}
		} finally {
			// A failure while closing the archive is ignored.
			try {
				zip.close();
			} catch (IOException e) {
			}
		}
	}

	public void addFile(String[] path, int lvl,
						String name) {
		if (lvl == path.length - 1) {
			// This is endpoint
			if (this.owner.getSettings().isArchive(path[lvl])) {
				addArchiveNode(path[lvl], name);
			} else {
				addUnknownNode(path[lvl], name);
			}
		} else {
			// This is folder
			if (!folders.containsKey(path[lvl])) {
				addDirectoryNode(path[lvl], null);
			}
			((ZipDirectory) folders.get(path[lvl]))
					.addFilePath(path, lvl + 1, name);
		}
	}

	public void addDirectory(String[] path, int lvl,
							 String name) {
		if (lvl == path.length - 1) {
			// This is final, e.g endpoint
			if (!folders.containsKey(path[lvl])) {
				addDirectoryNode(path[lvl], name);
			} else {
				((ZipDirectory) folders.get(path[lvl]))
						.setLabel(name);
			}
		} else {
			// This is not final, it is parent
			if (!folders.containsKey(path[lvl])) {
				addDirectoryNode(path[lvl], null);
			}
			((ZipDirectory) folders.get(path[lvl]))
					.addDirectoryPath(path, lvl + 1, name);
		}
	}

	public void addDirectoryNode(String name, String label) {
		folders.put(name,
				new ZipDirectory(this.owner, this, name, label));
	}

	public void addUnknownNode(String name, String label) {
		files.put(name,
				new ZipEntryFile(this.owner, this, name, label));
	}

	public void addArchiveNode(String name, String label) {
		folders.put(name,
				new ZipContainer(this.owner, this, name, label));
	}

	public InputStream open(String id) throws IOException {
		// Extract stream
		final ZipFile zip = new ZipFile(file);
		ZipEntry entry;
		InputStream in;
		try {
			entry = zip.getEntry(id);
			in = zip.getInputStream(entry);
		} catch (IOException e) {
			zip.close();
			throw e;
		} catch (RuntimeException e) {
			zip.close();
			throw e;
		}
		return new LimitedInputStream(
				in, entry.getSize()) {
					private ZipFile archive = zip;

					public void close() throws IOException {
						// Close the stream, then the archive
						try {
							// The finally block closes the archive even when closing the stream
							// throws.
							super.close();
						} finally {
							archive.close();
						}
					}

					public void finalize() {
						try {
							archive.close();
						} catch (IOException e) {
						}
					}
				};
	}

	public boolean exists() {
		// With checking off, this always reports false.
		if (checkEnabled) {
			if (file.exists()) {
				return true;
			}
			// The archive is gone, drop its children
			unload();
			return false;
		}
		return false;
	}

	public boolean canRead() {
		return exists() && file.canRead();
	}

	public boolean canWrite() {
		return false;
	}

	public long lastModified() {
		// Reports the archive's modification time, not its length, or 0 when the archive is
		// absent.
		return !exists() ? 0 : file.lastModified();
	}

	public void reload(boolean recursive) {
		synchronized (this) {
			switch (loadState) {
				case 0:
					// File is not yet loaded, ignore
					return;
				// Returns once the loader calls notifyAll, without checking the timestamp.
				case 1:
					// Other task is loading this at the moment
					try {
						wait();
					} catch (InterruptedException e) {
					}
					return;
				default:
					// Listeners see the deletion before the children are dropped, and the creation
					// after loadState is back at 0, so the next ensureLoaded rebuilds everything.
					if (canRead() && file.lastModified() != lastModifiedTime) {
						// Remove all children and reload
						lastModifiedTime = file.lastModified();
						owner.fireDeleted(this, false);
						unload();
						files = null;
						folders = null;
						loadState = 0;
						owner.fireCreated(this, false);
					} else if (!exists()) {
						// File does not exist, notify parent
						getParent().reload(false);
					}
			}
		}
	}

	public void ensureLoaded() {
		// Determine loading state
		boolean loadRequired = false;
		// Only the check-and-set of loadState runs under the lock. Loading runs outside it, so
		// other threads can sit in wait, which releases the monitor.
		synchronized (this) {
			switch (loadState) {
				case 2:
					return;
				case 0:
					// Do loading after exiting from synchronized block
					loadState = 1;
					loadRequired = true;
					break;
				case 1:
					// Other task is loading this at the moment
					try {
						wait();
					} catch (InterruptedException e) {
					}
					break;
			}
		}
		if (loadRequired) {
			try {
			initChildren();
			// Recorded before the entries are read; reload compares against it to decide
			// whether to rebuild.
			lastModifiedTime = file.lastModified();
			// A missing or unreadable archive still ends in state 2, with no entries.
			if (canRead()) {
				loadEntries();
			}
			} finally {
				synchronized (this) {
					loadState = 2;
					notifyAll();
				}
			}
		}
	}

	public void renameTo(String newName) throws ReportException, AnalysisException, IOException {
		if (!exists()) {
			throw new IOException();
		}
		// Renaming is only allowed when the parent is writable.
		if (parent == null || !parent.canWrite()) {
			throw new ReportException(parent);
		}
		// Check target state
		File newFile = new File(
				parent.getQualifiedName() + File.separator + newName);
		// An existing target is never overwritten.
		if (newFile.exists()) {
			throw new AnalysisException();
		}
		// Attempt to rename
		if (!file.renameTo(newFile)) {
			throw new IOException();
		}
		file = newFile;
		// If the new name is still an archive, the node is kept and renamed. Otherwise it is
		// removed and the parent creates a replacement entry for the new name.
		if (owner.getSettings().isArchive(newName)) {
			// Rename node and notify listeners
			((DirectoryNode) parent).renameDirEntry(name, newName);
			String oldName = name;
			name = newName;
			owner.fireRenamed(this, oldName);
		} else {
			// Deletion event
			((DirectoryNode) parent).removeEntry(name);
			unload();
			owner.fireDeleted(this, true);
			// Creation event
			((DirectoryNode) parent).addFileChild(newName);
			owner.fireCreated(((DirectoryNode) parent).getEntry(newName),
					true);
		}
	}

	public void delete() throws ReportException, IOException {
		if (!exists()) {
			throw new IOException();
		}
		if (parent == null || !parent.canWrite()) {
			throw new ReportException(parent);
		}
		// Delete the archive and remove it from the parent
		if (!file.delete()) {
			throw new IOException();
		}
		((DirectoryNode) parent).removeEntry(name);
		owner.fireDeleted(this, true);
	}

	public void reset() {
		// Resolve the backing file again from the qualified name
		file = new File(getQualifiedName());
	}
}
