import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * The classes of the source files: a Java file holds the class of its own name, in the package
 * that its package declaration names.
 */
public class ClassIndex {
    /**
     * The qualified name of the file's class; null when the file cannot be read.
     */
    public String classFor(File file) {
        String name = file.getName();
        name = name.substring(0, name.lastIndexOf('.') == -1 ? name.length() : name.lastIndexOf('.'));
        try {
            FileReader in = new FileReader(file);
            try {
                StreamTokenizer st = new StreamTokenizer(in);
                st.resetSyntax();
                st.wordChars('a', 'z');
                st.wordChars('A', 'Z');
                st.wordChars('0', '9');
                st.wordChars('_', '_');
                st.wordChars('$', '$');
                st.wordChars('.', '.');
                st.wordChars(128, 0xffff);
                st.whitespaceChars(0, ' ');
                st.slashSlashComments(true);
                st.slashStarComments(true);
                if (st.nextToken() == StreamTokenizer.TT_WORD && st.sval.equals("package")
                    && st.nextToken() == StreamTokenizer.TT_WORD) {
                    return st.sval + "." + name;
                }
                return name;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
