/*
 * Copies a tree of file entries from a source container into a target container, substituting
 * tokens in both the names and the text. copyAll walks the source tree. For each leaf, visitLeaf
 * rebuilds the matching target folder path through resolveDirectory, creating missing folders,
 * then creates or overwrites the target file with token-replaced contents. exitBranch resolves
 * each branch, so a folder gets its target folder even when it holds no files. A shared failed
 * flag halts further work after the first hard error, and results collects the destination entries
 * written.
 */
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

public class SourceCopier extends TreeWalker {

    public SourceCopier(AppContext context, FileContainer src, FileContainer dest, String[] fromTokens, String[] toTokens, String encoding) {
        this.context = context;
        this.sourceRoot = src;
        this.targetRoot = dest;
        this.fromTokens = fromTokens;
        this.toTokens = toTokens;
        this.encoding = encoding;
    }

    /**
     * Starts a fresh results list, but failed is not reset, so after one failed run later calls on
     * the same instance also return null.
     */
    public Vector copyAll() {
        // Walk source tree
        results = new Vector();
        walk((NamedNode) sourceRoot);
        // Any hard error yields null, even when some files were already written.
        if (failed)
            return null;
        return results;
    }

    /**
     * Implementation of <code>TreeWalker.visitLeaf()</code> to copy
     * the leaf found to its corresponding destination.
     */
    public void visitLeaf(AbstractFileEntry src) {
        if (failed)
            return;

        // Destination
        FileContainer srcParent = resolveDirectory(src.getParent());
        // Null means the target folder could not be resolved, so this file is skipped. Whether the
        // whole run stops depends on whether resolveDirectory set failed.
        if (srcParent == null)
            return;

        // Destination
        String name = src.getName();
        for (int i = 0; i < fromTokens.length; i++) {
            // Token pairs apply in order, each to the output of the previous one: fromTokens
            // {"a","b"} with toTokens {"b","c"} turns "a.txt" into "c.txt". toTokens needs at
            // least as many entries as fromTokens.
            name = replaceAll(name, fromTokens[i], toTokens[i]);
        }
        NamedNode d = srcParent.getEntry(name);
        // A new name is created and then looked up again. An existing file is overwritten only
        // after the user confirms; declining skips it without marking failure or adding it to
        // results.
        if (d == null) {
            // Non-existent?
            try {
                // After createFile(name), the entry is looked up again under the same name.
                srcParent.createFile(name);
                d = srcParent.getEntry(name);
            } catch (ReportException ex) {
                // A ReportException from createFile is reported as a read-only folder and stops
                // the run.
                context.getMessages().showDirReadOnlyError(srcParent.getQualifiedName());
                failed = true;
                return;
            } catch (AnalysisException ex) {
                try {
                    // Interpolate entry name
                    String canonicalPath = new File(srcParent.getQualifiedName() + File.separator + name).getCanonicalPath();
                    // Takes the text after the last backslash of the canonical path as the entry
                    // name; a path ending in \out\Readme.txt gives Readme.txt. With no backslash,
                    // lastIndexOf returns -1 and the whole path is used.
                    String entryName = canonicalPath.substring(canonicalPath.lastIndexOf('\\')+1, canonicalPath.length());

                    // Found?
                    d = srcParent.getEntry(entryName);
                    if (d == null)
                        throw new InternalError("null entry - "+srcParent.getQualifiedName()+" : "+entryName+"!");
                    // An existing entry that is not a folder falls through and is copied into.
                    if (d.isFolder()) {
                        // Yes, bail out
                        context.getMessages().showFileNameTakenByDir(canonicalPath);
                        failed = true;
                        return;
                    }
                } catch (IOException ex2) {
                    throw new InternalError("getCanonicalPath!");
                }
            } catch (IOException ex) {
                context.getMessages().showFileCreateInError(srcParent.getQualifiedName());
                failed = true;
                return;
            }
        } else {
            // Existing - check if folder
            if (d.isFolder()) {
                // A folder with the same name blocks the copy and stops the whole run.
                context.getMessages().showFileNameTakenByDir(d.getQualifiedName());
                failed = true;
                return;
            }

            // Overwrite file?
            if (!this.context.getMessages().confirmOverwriteFile(d.getName(), d.getParent().getQualifiedName()))
                return;
        }
        // Copy content
        AbstractFileEntry dest = (AbstractFileEntry)d;
        // Declared outside the try so the finally block can close whichever streams were opened.
        Reader reader = null;
        Writer writer = null;
        try {
            // Copy file content
            reader = src.openReader(encoding);
            writer = dest.openWriter(encoding);

            // Read
            StringWriter buf = new StringWriter();
            // The whole file is read into memory before replacing, so every token is matched
            // against the complete text.
            StreamUtil.copy(reader, buf);
            // Replace
            String contents = buf.toString();
            for (int i = 0; i < fromTokens.length; i++) {
                contents = replaceAll(contents, fromTokens[i], toTokens[i]);
            }
            writer.write(contents);
        } catch (IOException ex) {
            // Any read or write error stops the run, and the destination entry is not added to
            // results.
            this.context.getMessages().showCopyFileError();
            failed = true;
            return;
        } finally {
            // Each close has its own try, so a failing reader close still lets the writer close.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ignore) {
            }
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ignore) {
            }
        }
        // Only files copied without error are listed.
        results.addElement(dest);
    }

    /**
     * Implementation of <code>TreeWalker.exitBranch()</code> to
     * create the corresponding destination branch.
     */
    public void exitBranch(FileContainer src) {
        // Resolving here creates the target folder once a branch has been walked, even when the
        // branch held no files; the returned container is not needed.
        if (failed)
            return;

        // Resolve directory
        resolveDirectory(src);
    }

    //Private
    private FileContainer resolveDirectory(FileContainer src) {
        // Reverse list
        Vector path = new Vector();
        // Collects names from src up to sourceRoot, deepest first, comparing by identity, so src
        // must lie below sourceRoot. For sourceRoot/a/b the list is [b, a], and the loop below
        // walks a then b. If src is sourceRoot itself, the list is empty and targetRoot is
        // returned.
        FileContainer n = src;
        while (n != sourceRoot) {
            path.addElement(n.getName());
            n = n.getParent();
        }
        // Traverse list starting from the root node got passed while
        // constructing this instance
        FileContainer d = targetRoot;
        for (int i = path.size()-1; i >= 0; i--) {
            String name = (String)path.elementAt(i);
            // Transform name as well
            for (int j = 0; j < fromTokens.length; j++) {
                // Folder names get the same token substitution as file names, so target paths line
                // up with the names visitLeaf computes.
                name = replaceAll(name, fromTokens[j], toTokens[j]);
            }
            FileContainer childDir = (FileContainer)d.getEntry(name);
            if (childDir == null) {
                try {
                    // The new folder is fetched again by name after the catch blocks.
                    d.createDirectory(name);
                } catch (ReportException ex) {
                    this.context.getMessages().showDirReadOnlyError(d.getQualifiedName());
                    failed = true;
                    return null;
                } catch (AnalysisException ex) {
                    try {
                        // Interpolate entry name
                        String canonicalPath = new File(d.getQualifiedName() + File.separator + name).getCanonicalPath();
                        // Recovers the entry name from the canonical path the same way visitLeaf
                        // does.
                        String entryName = canonicalPath.substring(canonicalPath.lastIndexOf('\\')+1, canonicalPath.length());

                        // Found?
                        NamedNode n2 = d.getEntry(entryName);
                        if (n2 == null)
                            throw new InternalError("null entry - "+d.getQualifiedName()+" : "+entryName+"!");
                        // In this branch a file entry returns null without setting failed, so
                        // only the current file is skipped.
                        if (n2.isFile()) {
                            // Yes, bail out
                            this.context.getMessages().showDirNameTakenByFile(canonicalPath);
                            return null;
                        }
                    } catch (IOException ex2) {
                        throw new InternalError("getCanonicalPath!");
                    }
                } catch (IOException ex) {
                    this.context.getMessages().showDirCreateInError(d.getQualifiedName());
                    failed = true;
                    return null;
                }
                // Also reached when the AnalysisException branch found an existing folder, which
                // is then looked up by the original name and reused.
                childDir = (FileContainer)d.getEntry(name);
            } else {
                if (childDir.isFile()) {
                    this.context.getMessages().showDirNameTakenByFile(childDir.getQualifiedName());
                    // A file occupying the folder name stops the whole run here.
                    failed = true;
                    return null;
                }
            }
            d = childDir;
        }
        return d;
    }

    /**
     * Replaces all occurrences of <code>pattern</code> in <code>contents</code>
     * with <code>repl</code>.
     */
    private String replaceAll(String contents, String pattern, String repl) {
        // Build result
        StringBuffer buf = new StringBuffer();
        // Copies the text between matches and resumes after each match, so replacement text is
        // never rescanned: replaceAll("aaa", "aa", "b") gives "ba".
        int i = 0;
        int j;
        while ((j = contents.indexOf(pattern, i)) != -1) {
            for (int k = i; k < j; k++) {
                buf.append(contents.charAt(k));
            }
            buf.append(repl);
            i = j+pattern.length();
        }
        for (int k = i; k < contents.length(); k++) {
            buf.append(contents.charAt(k));
        }
        return buf.toString();
    }

    //Private //@formatter:off
    private AppContext context;
    private FileContainer              sourceRoot;
    private FileContainer              targetRoot;
    private String[]            fromTokens;
    private String[]            toTokens;
    private String              encoding;
    /**
     * Once set, visitLeaf and exitBranch return at once, so the rest of the walk does nothing.
     */
    private boolean             failed;
    /**
     * Destination entries in the order they were copied, returned by copyAll.
     */
    private Vector              results;
    //@formatter:on
}
