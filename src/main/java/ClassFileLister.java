/*
 * Walks a subtree of the FileSystem with a TreeVisitor and collects the qualified names of files
 * ending in ".java" that no exclusion glob matches. File globs and directory globs are compiled to
 * regex matchers up front. A matching directory is not entered, so its whole subtree is pruned.
 * With compile set, each source path is mapped from the src root to the clz root, and the class
 * entry found there is compared by lastModified. Results come back as an array in visit order.
 */
import java.io.File;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Lists source files found in a file tree. */
public class ClassFileLister {
    /** The tree. */
    private FileSystem project;

    /** Access the tree. */
    public static FileSystem getProject(ClassFileLister f) {
        // Static accessor that lets the anonymous visitor reach the tree of the enclosing lister.
        return f.project;
    }

    public ClassFileLister(FileSystem t) {
        project = t;
    }

    /**
     * Lists the .java files below the given node that match none of the
     * exclusion patterns; with compile set, a file is skipped when its
     * class file entry compares greater than it.
     */
    public String[] listMatchingFiles(String k, final String src, String clz, final boolean compile,
                                    boolean recurse, String[] fp, String[] dp) {
        // Every listed path is later cut by src.length(), so a key outside the src prefix yields
        // an empty array rather than a wrong class path.
        if (!k.startsWith(src)) {
            return new String[0];
        }
        // A key that does not resolve to a node also yields an empty array.
        NamedNode e = project.find(k);
        if (e == null) {
            return new String[0];
        }
        final Vector v = new Vector();
        final int plen = src.length();

        /* Append a File.separator to clz if it does not have one. */
        if (!clz.endsWith(File.separator)) {
            // Without the trailing separator, the root and the relative part would run together
            // when the class path is built below.
            clz = clz + File.separator;
        }
        final String dd = clz;

        final Matcher[] fa = new Matcher[fp.length];
        for (int i = 0; i < fp.length; i++) {
            // A glob that does not compile leaves its slot null, and both visitor loops skip null
            // slots, so a bad pattern excludes nothing.
            try {
                fa[i] = Pattern.compile(GlobPatterns.globToRegex(fp[i])).matcher("");
            } catch (PatternSyntaxException pse) {
            }
        }

        final Matcher[] da = new Matcher[dp.length];
        for (int i = 0; i < dp.length; i++) {
            try {
                da[i] = Pattern.compile(GlobPatterns.globToRegex(dp[i])).matcher("");
            } catch (PatternSyntaxException pse) {
            }
        }

        TreeVisitor tv = new TreeVisitor() {
            public boolean enterDirectory(FileContainer n) {
                for (int i = 0; i < da.length; i++) {
                    if (da[i] == null) {
                        continue;
                    }
                    // Each pattern is tried on the simple name and then on the qualified name, so
                    // a glob can match either form; one reused matcher is reset for each test.
                    da[i].reset(n.getName());
                    if (da[i].matches()) {
                        // Returning false keeps the visitor out of this directory, so nothing
                        // below it is listed.
                        return false;
                    }
                    da[i].reset(n.getQualifiedName());
                    if (da[i].matches()) {
                        return false;
                    }
                }
                return true;
            }
            public void visitFile(AbstractFileEntry f) {
                for (int i = 0; i < fa.length; i++) {
                    if (fa[i] == null) {
                        continue;
                    }
                    fa[i].reset(f.getName());
                    if (fa[i].matches()) {
                        // A matching file is dropped before the extension check.
                        return;
                    }
                    fa[i].reset(f.getQualifiedName());
                    if (fa[i].matches()) {
                        return;
                    }
                }
                String dk = f.getQualifiedName();
                if (dk.endsWith(".java")) {
                    if (!compile) {
                        v.addElement(dk);
                    } else {
                        // Drops the src prefix and the 5-character ".java" suffix. For example,
                        // with src "/p/src/" (plen 7), dk "/p/src/a/B.java" and dd "out/", this
                        // gives "out/a/B.class".
                        String ds = dd + dk.substring(plen, dk.length() - 5) + ".class";
                        NamedNode cls = ClassFileLister.getProject(ClassFileLister.this).find(ds);
                        // A missing class entry, or one that is not a file entry, lists the source
                        // unconditionally.
                        if (cls instanceof AbstractFileEntry) {
                            AbstractFileEntry cl = (AbstractFileEntry) cls;
                            // Listed when the class file is no newer than the source, and skipped
                            // when it is newer.
                            if (cl.lastModified() <= f.lastModified()) {
                                v.addElement(dk);
                            }
                        } else {
                            v.addElement(dk);
                        }
                    }
                }
            }
        };
        // The recurse flag is passed through, so the visitor decides whether to descend below the
        // first level.
        tv.visitTree(e, recurse);
        String[] results = new String[v.size()];
        v.copyInto(results);
        return results;
    }
}
