/*
 * Replaces each $NAME$ in a command template with a value worked out for that name. expand finds
 * the placeholders with a regular expression and asks valueOf for each in turn. valueOf reads the
 * context object's public fields by reflection through field, answers the project-wide names from
 * the BuildConfig first, and only then needs a file for the rest. The first placeholder without a
 * value ends the expansion with an ExpansionException, and no partial text is returned.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Puts values in place of the $NAME$ placeholders of a tool's command line. The values come from
 * the public fields of the context object: file (the NamedNode the tool runs on), settings (the
 * BuildConfig), context (the folder a file moves to) and workingDir (the new name of a renamed
 * file); the open project gives its source folders, class path and version control settings,
 * and the version control change message is asked of the user. A placeholder it has no value for
 * fails the expansion.
 */
public class TemplateExpander {
    /**
     * Only upper-case letters and underscores count, so $FILE_PATH$ is a placeholder while $1$ or
     * $path$ stay as text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Z_]+)\\$");

    /**
     * The failure of an expansion; its message names what had no value.
     */
    public static class ExpansionException extends Exception {
        public ExpansionException(String message) {
            super(message);
        }
    }

    /**
     * Each value goes through quoteReplacement because paths may hold backslashes and values
     * dollar signs, which appendReplacement would read as escapes or group references. A template
     * with no placeholder comes back unchanged.
     */
    public static String expand(String template, Object context) throws ExpansionException {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(result, Matcher.quoteReplacement(valueOf(m.group(1), context)));
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * Reads a public field, inherited ones included, by name; a missing field, a failed read or a
     * null context all become an ExpansionException.
     */
    private static Object field(Object context, String name) throws ExpansionException {
        try {
            return context.getClass().getField(name).get(context);
        } catch (Exception e) {
            throw new ExpansionException("No " + name + " to expand");
        }
    }

    /**
     * The open project's CVS repository, Perforce server or BitKeeper repository folder; when the
     * project gives none, the user is told so and the expansion fails.
     */
    private static String projectSetting(String name, BuildConfig settings) throws ExpansionException {
        AntTaskEntry project = settings.getClasspathManager().getConfig();
        MessageDialogs messages = settings.getWindow().getMessages();
        // CVSROOT reads repository, P4PORT reads server, and any other name gives the repository
        // folder's absolute path.
        String value = name.equals("CVSROOT") ? project.repository : name.equals("P4PORT") ? project.server
            : project.repositoryDirectory.getAbsolutePath();
        if (value.equals("")) {
            if (name.equals("CVSROOT")) {
                messages.showCvsRepositoryMissingError();
            } else if (name.equals("P4PORT")) {
                messages.showPerforceServerMissingError();
            } else {
                messages.showBitKeeperRootMissingError();
            }
            throw new ExpansionException("No $" + name + "$ in the project");
        }
        return value;
    }

    /**
     * Joins the entries with the platform path separator: a and b give a:b on Unix and a;b on
     * Windows, and an empty list gives an empty string.
     */
    private static String paths(List list) {
        StringBuffer paths = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            paths.append(i == 0 ? "" : File.pathSeparator).append(list.get(i));
        }
        return paths.toString();
    }

    private static String valueOf(String name, Object context) throws ExpansionException {
        // settings is read before any name is tested, so a context without it fails for every
        // name, even the Java home.
        BuildConfig settings = (BuildConfig) field(context, "settings");
        if (name.equals("JDK_HOME_DIRECTORY_PATH")) {
            return System.getProperty("java.home");
        } else if (name.equals("ANT_HOME_PATH")) {
            return (String) settings.getConfiguration().getValue("ANT_HOME_PATH");
        } else if (name.equals("ANT_LIBRARY_PATHS")) {
            return paths(settings.getClassPathEntries());
        } else if (name.equals("PROJECT_SOURCE_DIRECTORIES")) {
            return paths(Arrays.asList(settings.getClasspathManager().getEntryNames()));
        } else if (name.equals("CLASSPATH") && field(context, "file") == null) {
            // A Tools-menu tool has no file: the project's classes, source folders and libraries.
            ClasspathManager project = settings.getClasspathManager();
            List path = new ArrayList(project.listPathNames());
            path.addAll(Arrays.asList(project.getEntryNames()));
            path.addAll(Arrays.asList(project.getCompilePaths()));
            return paths(path);
        } else if (name.equals("VERSION_CONTROL_CHANGE_MESSAGE")) {
            // Cancel gives null and fails the expansion, while an empty message is accepted; each
            // occurrence of the placeholder asks again.
            String message = JOptionPane.showInputDialog(settings.getWindow(), "Change message", "Version control", JOptionPane.QUESTION_MESSAGE);
            if (message == null) {
                throw new ExpansionException("No change message");
            }
            return message;
        } else if (name.equals("CVSROOT") || name.equals("P4PORT") || name.equals("BKREPOSITORY")) {
            return projectSetting(name, settings);
        } else if (name.equals("ALL_PROJECT_SOURCE_DIRECTORY_PATHS")) {
            // Each folder is quoted and they are joined by spaces: src and test give "src" "test".
            String[] dirs = settings.getClasspathManager().getEntryNames();
            StringBuffer paths = new StringBuffer();
            for (int i = 0; i < dirs.length; i++) {
                paths.append(i == 0 ? "\"" : " \"").append(dirs[i]).append('"');
            }
            return paths.toString();
        } else if (name.equals("RENAME_NEW_NAME") && field(context, "workingDir") != null) {
            return (String) field(context, "workingDir");
        }
        // Every name below needs the file the tool runs on.
        NamedNode file = (NamedNode) field(context, "file");
        if (file == null) {
            throw new ExpansionException("No file for " + name);
        } else if (name.equals("FILE_PATH") || name.equals("DIRECTORY_PATH")) {
            return new File(file.getQualifiedName()).getPath();
        } else if (name.equals("BK_FILE_PATH")) {
            // BitKeeper paths use forward slashes: on Windows C:\w\a.java becomes C:/w/a.java.
            return file.getQualifiedName().replace(File.separatorChar, '/');
        } else if (name.equals("BK_MOVE_TARGET_DIRECTORY_PATH") && field(context, "context") != null) {
            return ((NamedNode) field(context, "context")).getQualifiedName().replace(File.separatorChar, '/');
        } else if (name.equals("FILE_NAME") || name.equals("DIRECTORY_NAME")) {
            return file.getName();
        } else if (name.equals("PARENT_DIRECTORY_PATH")) {
            return file.getParent().getQualifiedName();
        } else if (name.equals("CLASSPATH")) {
            // For a tool run on a file, the class path is the root of that file's tree.
            return settings.getFileTree().getRootOf(file).getQualifiedName();
        } else if (name.equals("FILE_CLASSNAME")) {
            // Root /w/src and file /w/src/a/b/C.java give /a/b/C.java, then a/b/C.java, then
            // a.b.C; a path without a dot has no class name.
            String root = settings.getFileTree().getRootOf(file).getQualifiedName();
            String path = file.getQualifiedName().substring(root.length());
            path = path.startsWith(File.separator) ? path.substring(1) : path;
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                throw new ExpansionException("No class name for " + file.getName());
            }
            return path.substring(0, dot).replace(File.separatorChar, '.');
        } else if (name.equals("ALL_CONTAINED_DIRECTORIES") || name.equals("ALL_CONTAINED_FILES")) {
            // The file must be a FileContainer here; files lists all its entries, directories only
            // its folders, each name quoted and space separated.
            FileContainer folder = (FileContainer) file;
            NamedNode[] entries = name.equals("ALL_CONTAINED_FILES") ? (NamedNode[]) folder.getEntryArray() : folder.getFolders();
            StringBuffer names = new StringBuffer();
            for (int i = 0; i < entries.length; i++) {
                names.append(i == 0 ? "\"" : " \"").append(entries[i].getName()).append('"');
            }
            return names.toString();
        }
        // A name that matches no branch, or whose branch condition failed, ends here.
        throw new ExpansionException("No value for $" + name + "$");
    }
}
