/*
 * Walks a tree of file entries and containers, passing each file to visitFile, which does nothing
 * here. enterDirectory is asked before a container's contents are walked, and a false result skips
 * them.
 */
import java.util.Enumeration;

public class TreeVisitor {
    public void visitFile(final AbstractFileEntry f_) {}

    /**
     * By default every container is entered.
     */
    public boolean enterDirectory(final FileContainer d_) {
        return true;
    }

    /**
     * Walks depth-first over the whole tree. Nodes that are neither files nor containers are
     * ignored.
     */
    public void visit(final NamedNode n) {
        if (n instanceof AbstractFileEntry) {
            visitFile((AbstractFileEntry) n);
        }
        else if (n instanceof FileContainer) {
            if (enterDirectory((FileContainer) n)) {
                // enumerateFiles yields file entries and enumerateFolders yields containers.
                // Files are visited before subcontainers.
                Enumeration e = ((FileContainer) n).enumerateFiles();
                while (e.hasMoreElements())
                    visit((AbstractFileEntry) e.nextElement());
                e = ((FileContainer) n).enumerateFolders();
                while (e.hasMoreElements())
                    visit((FileContainer) e.nextElement());
            }
        }
    }

    /**
     * Recursive mode is plain visit. Otherwise a container contributes only its direct files, and
     * its subcontainers are not entered.
     */
    public void visitTree(final NamedNode n, final boolean recursive) {
        if (recursive) {
            visit(n);
        }
        else if (n instanceof AbstractFileEntry) {
            visitFile((AbstractFileEntry) n);
        }
        else if (n instanceof FileContainer) {
            if (enterDirectory((FileContainer) n)) {
                Enumeration e = ((FileContainer) n).enumerateFiles();
                while (e.hasMoreElements())
                    visitFile((AbstractFileEntry) e.nextElement());
            }
        }
    }
}
