/*
 * Locates the parts of a Java installation by checking for fixed relative paths under a home
 * directory. On Mac OS X, tested once from os.name when the class loads, the checks switch to a
 * Commands/Classes/Home layout, and several methods return fixed answers. On other systems,
 * detectJavaKind classifies a home as a classes.zip, rt.jar, core.jar or lib/modules layout. That
 * kind drives isJavaHome, hasJreRuntime, hasClassicVm and the class path list. listClassPathJars
 * combines the kind's jars, a jar exported from a modular image through the jrt file system, the
 * ext jars and the endorsed jars, with the endorsed jars placed first.
 */
import java.io.File;
import java.util.Vector;

/**
 * The <code>JavaLocator</code> class is responsible for locating all the major
 * components of a Java installation on a platform.  If the platform is not
 * supported, it should simply not find anything.
 */
public class JavaLocator
{
    /**
     * allows for mac locator to distinguish the mac os version of vm's from
     *  those available on windows/unix
     */
    private static boolean isMacOs = "Mac OS X".equals(System.getProperty("os.name"));
    
    /**
     * Paths are checked in this order and the first one that exists wins, so javaw.exe is chosen
     * over java.exe when both are present.
     */
    private static final String[] javaLauncherNames =
      new String[]{
        "bin" + File.separator + "javaw.exe",
        "bin" + File.separator + "java.exe",
        "bin" + File.separator + "java"
      };

    /**
     * java_g.exe is listed first, so it wins over the plain launchers when present.
     */
    private static final String[] javaDebugLauncherNames =
      new String[]{
        "bin" + File.separator + "java_g.exe",
        "bin" + File.separator + "javaw.exe",
        "bin" + File.separator + "java.exe",
        "bin" + File.separator + "java_g",
        "bin" + File.separator + "java"
      };

    /**
     * javac.bat is checked before javac.exe, and the bare javac covers systems without an .exe
     * suffix.
     */
    private static final String[] javacNames =
      new String[]{
        "bin" + File.separator +  "javac.bat",
        "bin" + File.separator + "javac.exe",
        "bin" + File.separator + "javac"
      };

    /**
     * hasJdwp only needs any one of these to exist, so their order does not affect the result.
     */
    private static final String[] jdwpLibNames =
      new String[]{
        "bin" + File.separator + "jdwp.dll",
        "jre" + File.separator + "bin" + File.separator + "jdwp.dll",
        "lib" + File.separator + "sparc" + File.separator + "libjdwp.so",
        "lib" + File.separator + "i386" + File.separator + "libjdwp.so",
        "jre" + File.separator + "lib" + File.separator + "sparc" + File.separator + "libjdwp.so",
        "jre" + File.separator + "lib" + File.separator + "i386" + File.separator + "libjdwp.so",
        "jre" + File.separator + "bin" + File.separator + "libjdwp.so",
      };

    /**
     * Class path for kind 1, a home with lib/classes.zip.
     */
    private static final String[] classesZipNames =
      new String[]{
        "lib" + File.separator + "classes.zip"
      };

    /**
     * Class path for kind 2. Each entry is added only if it exists; "classes" is a directory
     * rather than a jar.
     */
    private static final String[] runtimeJarNames =
      new String[]{
        "jre" + File.separator + "lib" + File.separator + "rt.jar",
        "jre" + File.separator + "lib" + File.separator + "i18n.jar",
        "jre" + File.separator + "lib" + File.separator + "sunrsasign.jar",
        "jre" + File.separator + "lib" + File.separator + "jsse.jar",
        "jre" + File.separator + "lib" + File.separator + "jce.jar",
        "jre" + File.separator + "lib" + File.separator + "charsets.jar",
        "jre" + File.separator + "lib" + File.separator + "classes",
      };

    /**
     * Class path for kind 3, a home with jre/lib/core.jar.
     */
    private static final String[] coreJarNames =
      new String[]{
        "jre" + File.separator + "lib" + File.separator + "core.jar",
        "jre" + File.separator + "lib" + File.separator + "graphics.jar",
        "jre" + File.separator + "lib" + File.separator + "security.jar",
        "jre" + File.separator + "lib" + File.separator + "server.jar",
        "jre" + File.separator + "lib" + File.separator + "xml.jar",
        "jre" + File.separator + "lib" + File.separator + "charsets.jar",
      };

    /**
     * Relative to the Mac home and joined with "/" instead of File.separator.
     */
    private static final String[] macClassPathJars =
      new String[]{
        "Classes/classes.jar",
        "Classes/ui.jar",
        "Classes/laf.jar",
        "Classes/i18n.jar",
        "Classes/sunrsasign.jar",
        "Classes/jsse.jar",
        "Classes/jce.jar",
        "Classes/charsets.jar",
      };

    /**
     * Find the java executable.
     * @param javaHome The java installation home.
     * @return java executable.
     */
    public static String findJava(String javaHome)
    {
        // Every candidate path is built from the home plus a separator.
        String root = javaHome + File.separator;
        
        if (isMacOs)
        {
            String path = root + "Commands" + File.separator + "java";
            File f = new File(path);
            if (f != null && f.exists())
            {
                return path;
            }
            // On Mac OS X only Commands/java is checked; the launcher list is never consulted.
            return null;
        }
        
        for (int i=0; i<javaLauncherNames.length; i++)
        {
            String path = root + javaLauncherNames[i];
            File f = new File(path);
            if (f != null && f.exists())
            {
                return path;
            }
        }
        // null when no launcher exists, which isJavaHome takes to mean the directory is not a Java
        // home.
        return null;
    }

    /**
     * Find the java executable for debugging...
     *
     * @param javaHome The java installation home.
     * @return java executable.
     */
    public static String findJavaDebug(String javaHome)
    {
        String root = javaHome + File.separator;
        
        if (isMacOs)
        {
            String path = root + "Commands" + File.separator + "java";
            File f = new File(path);
            if (f != null && f.exists())
            {
                return path;
            }
            return null;
        }

        for (int i=0; i<javaDebugLauncherNames.length; i++)
        {
            String path = root + javaDebugLauncherNames[i];
            File f = new File(path);
            if (f != null && f.exists())
            {
                return path;
            }
        }
        // Off Mac OS X a miss gives an empty string, while the Mac branch gives null, so callers
        // see both forms.
        return "";
    }
    /**
     * Find the javac executable.
     * @param javaHome The java installation home.
     * @return javac executable.
     */
    public static String findJavac(String javaHome)
    {
        String root = javaHome + File.separator;
        if (isMacOs)
        {
            String path = root + "Commands" + File.separator + "javac";
            File f = new File(path);
            if (f != null && f.exists())
            {
                return path;
            }
            return null;
        }
        for (int i=0; i<javacNames.length; i++)
        {
            String path = root + javacNames[i];
            File f = new File(path);
            if (f != null && f.exists())
            {
                return path;
            }
        }
        // As in findJavaDebug, a miss gives "" here but null in the Mac branch.
        return "";
    }

    /**
     * Detect if the directory is indeed a Java distribution.
     *
     * @param dir Directory to check.
     * @return <code>true</code> if such a Java distribution exists.
     */
    public static boolean isJavaHome(String dir)
    {
        if (isMacOs)
        {
            return (findJava(dir) != null);
        }
        // A home needs both a launcher and a recognised layout. For example, bin/java with no
        // lib/classes.zip, jre/lib/rt.jar, jre/lib/core.jar or lib/modules gives kind 0 and is
        // rejected.
        return ((findJava(dir) != null) && (detectJavaKind(dir) != 0));
    }

    /**
     * Determine if a JRE runtime classes file could be found.
     */
    public static boolean hasJreRuntime(String dir)
    {
        if (isMacOs)
        {
            return true;
        }
        int kind = detectJavaKind(dir);
        // Only kinds 2 and 3 count, so a classes.zip home (kind 1) and a modular image (kind 4)
        // both report false.
        return (kind == 2 || kind == 3);
    }

    public static boolean hasJdwp(String dir)
    {
        if (isMacOs)
        {
            return true;
        }
        String root = dir + File.separator;
        // Returns true at the first library file that exists.
        for (int i=0; i<jdwpLibNames.length; i++)
        {
            File f = new File(root + jdwpLibNames[i]);
            if (f != null && f.exists())
            {
                return true;
            }
        }
        return false;
    }

    public static boolean hasHotspot(String dir)
    {
        if (isMacOs)
        {
            return true;
        }
        String root = dir + File.separator;
        File f;
        
        // Three places are checked in turn: jre/bin, jre/lib/sparc and jre/lib/i386.
        f = new File(root +
                     "jre" + File.separator +
                     "bin" + File.separator +
                     "hotspot");
        if (f != null && f.exists())
        {
            return true;
        }

        f = new File(root +
                     "jre" + File.separator +
                     "lib" + File.separator +
                     "sparc" + File.separator +
                     "hotspot");
        if (f != null && f.exists())
        {
            return true;
        }

        f = new File(root +
                     "jre" + File.separator +
                     "lib" + File.separator +
                     "i386" + File.separator +
                     "hotspot");
        if (f != null && f.exists())
        {
            return true;
        }

        return false;
    }

    public static boolean hasClassicVm(String dir)
    {
        if (isMacOs)
        {
            return false;
        }
        // A core.jar layout (kind 3) reports no classic VM without checking any directory.
        if (detectJavaKind(dir) == 3)
        {
            return false;
        }
        String root = dir + File.separator;
        File f;

        f = new File(root +
                     "jre" + File.separator +
                     "bin" + File.separator +
                     "classic");
        if (f != null && f.exists())
        {
            return true;
        }

        f = new File(root +
                     "jre" + File.separator +
                     "lib" + File.separator +
                     "sparc" + File.separator +
                     "classic");
        if (f != null && f.exists())
        {
            return true;
        }

        f = new File(root +
                     "jre" + File.separator +
                     "lib" + File.separator +
                     "i386" + File.separator +
                     "classic");

        if (f != null && f.exists())
        {
            return true;
        }

        return false;
    }

    public static boolean hasServerVm(String dir)
    {
        if (isMacOs)
        {
            return false;
        }
        String root = dir + File.separator;
        File f;
        
        // The same three places as in hasHotspot, but looking for a "server" directory.
        f = new File(root +
                     "jre" + File.separator +
                     "bin" + File.separator +
                     "server");
        if (f != null && f.exists())
        {
            return true;
        }

        f = new File(root +
                     "jre" + File.separator +
                     "lib" + File.separator +
                     "sparc" + File.separator +
                     "server");
        if (f != null && f.exists())
        {
            return true;
        }

        f = new File(root +
                     "jre" + File.separator +
                     "lib" + File.separator +
                     "i386" + File.separator +
                     "server");

        if (f != null && f.exists())
        {
            return true;
        }

        return false;
    }

    /**
     * List all the JARs or ZIPs that should be in the default class path for a
     * specific Java distribution.
     *
     * @param dir Java distribution directory.
     * @return Array of jar paths.
     */
    public static String[] listClassPathJars(String dir)
    {
        // Entries are collected in order; endorsed jars are later inserted at the front.
        Vector jars = new Vector();

        File extDirectory, endorsedDirectory; 
        String extDirName, endorsedDirName;
        
        String root;

        root = dir + File.separator;
        if (isMacOs)
        {
            // On the Mac, each listed Classes jar that exists is added in table order, and ext and
            // endorsed are looked for under Home/lib.
            for (int i=0; i<macClassPathJars.length; i++)
            {
                String path =  root + File.separator + macClassPathJars[i];
                File f = new File(path);
                if (f != null && f.exists())
                {
                    jars.addElement(path);
                }
            }
            extDirName = root + 
                "Home" + File.separator + 
                "lib" + File.separator + 
                "ext";
            extDirectory = new File(extDirName);
            endorsedDirName = root + 
                "Home" + File.separator + 
                "lib" + File.separator + 
                "endorsed";
            endorsedDirectory = new File(endorsedDirName);
        }
        else
        {
            // The detected kind selects a fixed jar list; kinds 0 and 4 add nothing at this step.
            addJarsForKind(root, detectJavaKind(root), jars);
            // A modular runtime keeps its classes in lib/modules, which the model cannot read: the
            // public classes of its java.* modules are copied once into a jar that it can.
            if (new File(root + "lib" + File.separator + "modules").isFile())
            {
                // null on any failure, in which case the class path simply lacks the runtime
                // classes.
                String exported = exportModules(dir);
                if (exported != null)
                {
                    jars.addElement(exported);
                }
            }
            // Off the Mac, ext and endorsed are looked for under jre/lib, so a modular image
            // without a jre folder contributes neither.
            extDirName = root + "jre" + File.separator + "lib" + File.separator + "ext";
            extDirectory = new File(extDirName);
            endorsedDirName = root + "jre" + File.separator + "lib" + File.separator + "endorsed";
            endorsedDirectory = new File(endorsedDirName);
        }

        if (extDirectory!= null && extDirectory.exists() && extDirectory.isDirectory())
        {
            // Only names ending in ".jar" are taken, in the order File.list returns, which is not
            // guaranteed to be sorted.
            String[] children = extDirectory.list();
            if (children != null)
            {
                for (int i=0; i<children.length; i++)
                {
                    if (children[i].endsWith(".jar"))
                    {
                        jars.addElement(extDirName + File.separator + children[i]);
                    }
                }
            }
        }

        if (endorsedDirectory!= null && endorsedDirectory.exists() && endorsedDirectory.isDirectory())
        {
            String[] children = endorsedDirectory.list();
            if (children != null)
            {
                // Counts the inserts so they keep listing order. For example, endorsed a.jar and
                // b.jar over [rt.jar, x.jar] give [a.jar, b.jar, rt.jar, x.jar].
                int endorsed = 0;
                for (int i=0; i<children.length; i++)
                {
                    if (children[i].endsWith(".jar"))
                    {
                        // Endorsed jars are inserted instead of appended, in listing order, which
                        // puts them ahead of the runtime and ext
                        // jars added above.
                        jars.insertElementAt(endorsedDirName + File.separator + children[i], endorsed++);
                    }
                }
            }
        }
        
        // JARs are finished, convert into a String[]
        String[] result = new String[jars.size()];
        jars.copyInto(result);
        return result;
    }

    /**
     * The jar under the settings folder that holds the java, javax and org classes of the modular
     * runtime at dir, written when missing or older than the runtime; null if it cannot be.
     */
    public static String exportModules(String dir)
    {
        File modules = new File(dir, "lib" + File.separator + "modules");
        // The cache name is the absolute home path with separators and colons turned into
        // underscores; for example, /opt/jdk17 becomes _opt_jdk17.jar under .javaide/jdk in the
        // user's home.
        File target = new File(new File(System.getProperty("user.home"), ".javaide" + File.separator + "jdk"),
            new File(dir).getAbsolutePath().replace(File.separatorChar, '_').replace(':', '_') + ".jar");
        // The cached jar is reused while it is at least as new as lib/modules, so replacing the
        // runtime triggers a new export.
        if (target.isFile() && target.lastModified() >= modules.lastModified())
        {
            return target.getPath();
        }
        try
        {
            java.nio.file.FileSystem jrt;
            boolean opened = false;
            // When dir is the running JVM's own home, the built-in jrt file system is reused; it
            // must not be closed, so opened stays false.
            if (new File(dir).getCanonicalPath().equals(new File(System.getProperty("java.home")).getCanonicalPath()))
            {
                jrt = java.nio.file.FileSystems.getFileSystem(java.net.URI.create("jrt:/"));
            }
            else
            {
                java.util.HashMap env = new java.util.HashMap();
                env.put("java.home", dir);
                // For any other home, a jrt file system is opened over that image through the
                // java.home entry, and it is closed in the finally block below.
                jrt = java.nio.file.FileSystems.newFileSystem(java.net.URI.create("jrt:/"), env);
                opened = true;
            }
            try
            {
                target.getParentFile().mkdirs();
                // Writing to a .part file and renaming it afterwards means an interrupted export
                // never leaves a partial file at the target path for the timestamp check to reuse.
                File partial = new File(target.getPath() + ".part");
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(partial));
                try
                {
                    java.nio.file.DirectoryStream roots = java.nio.file.Files.newDirectoryStream(jrt.getPath("/modules"));
                    try
                    {
                        for (java.util.Iterator it = roots.iterator(); it.hasNext();)
                        {
                            java.nio.file.Path module = (java.nio.file.Path)it.next();
                            // Only modules whose names start with "java." are exported; for
                            // example, java.base and java.sql are included and jdk.* modules are
                            // skipped.
                            if (module.getFileName().toString().startsWith("java."))
                            {
                                exportTree(module, module, out);
                            }
                        }
                    }
                    finally
                    {
                        roots.close();
                    }
                }
                finally
                {
                    out.close();
                }
                // The old target is removed first because renameTo can fail when the destination
                // already exists.
                target.delete();
                if (!partial.renameTo(target))
                {
                    // If the rename fails, the method returns null and the .part file stays on
                    // disk.
                    return null;
                }
                return target.getPath();
            }
            finally
            {
                if (opened)
                {
                    jrt.close();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, from file writing to opening the jrt file system, gives null.
            return null;
        }
    }

    private static void exportTree(java.nio.file.Path module, java.nio.file.Path path, java.util.zip.ZipOutputStream out)
        throws java.io.IOException
    {
        // Directories are descended depth first; only regular files reach the filter below.
        if (java.nio.file.Files.isDirectory(path))
        {
            java.nio.file.DirectoryStream children = java.nio.file.Files.newDirectoryStream(path);
            try
            {
                for (java.util.Iterator it = children.iterator(); it.hasNext();)
                {
                    exportTree(module, (java.nio.file.Path)it.next(), out);
                }
            }
            finally
            {
                children.close();
            }
            return;
        }
        // The entry name is the path relative to the module root; for example,
        // /modules/java.base/java/lang/Object.class gives java/lang/Object.class.
        String name = module.relativize(path).toString();
        // Keeps only class files under java/, javax/ or org/, and the "-info" test drops
        // module-info.class and package-info.class.
        if ((name.startsWith("java/") || name.startsWith("javax/") || name.startsWith("org/")) && name.endsWith(".class")
            && name.indexOf("-info") == -1)
        {
            out.putNextEntry(new java.util.zip.ZipEntry(name));
            out.write(java.nio.file.Files.readAllBytes(path));
            out.closeEntry();
        }
    }

    /**
     * Find the tools.jar of a specific Java distribution.
     *
     * @param dir Java distribution directory.
     * @return Path of tools.jar, or null if not found.
     */
    public static String findToolsJar(String dir)
    {
        String toolsJar;
        if (isMacOs)
        {
            return null;
        }
        else
        {
            // tools.jar is looked for in lib directly under the home, not under jre.
            toolsJar = dir + File.separator + "lib" + File.separator + "tools.jar";
            if (new File(toolsJar).exists())
            {
                return toolsJar;
            }
        }
        
        return null;
    }

    /**
     * List all the source paths that should be in the default source path for a
     * specific Java distribution.
     *
     * @param dir Java distribution directory.
     * @return Array of source paths.
     */
    public static String[] findSourcePaths(String dir)
    {
        if (isMacOs)
        {
            String srcJar = dir + File.separator + "Home" + File.separator + "src.jar";
            File srcJarFile = new File(srcJar);
            if (srcJarFile != null && srcJarFile.exists())
            {
                // "src" is appended to the src.jar path, naming the src folder inside the jar.
                return new String [] { srcJar + File.separator + "src" };
            }
            else
            {
                return new String[0];
            }
        }
        // findSrcDir gives "" on a miss, and that is turned into an empty array.
        String srcDir = findSrcDir(dir + File.separator);
        if (srcDir != null && !"".equals(srcDir))
        {
            return new String[] { srcDir };
        }
        else
        {
            return new String[0];
        }
    }

    /**
     * The Java homes in a directory: the directory itself, its subdirectories and theirs, in
     * name order, as canonical paths.
     */
    public static String[] findJavaHomes(String dir)
    {
        Vector homes = new Vector();
        // A depth of 2 covers the directory itself, its children and its grandchildren.
        addJavaHomes(new File(dir), 2, homes);
        String[] result = new String[homes.size()];
        homes.copyInto(result);
        return result;
    }

    private static void addJavaHomes(File dir, int depth, Vector homes)
    {
        // A directory that is a home is not searched further, so homes nested inside another home
        // are not listed.
        if (isJavaHome(dir.getPath()))
        {
            // Links to the same home are listed once.
            try
            {
                // If the canonical path cannot be resolved, this home is dropped without an error.
                String home = dir.getCanonicalPath();
                if (!homes.contains(home))
                {
                    homes.addElement(home);
                }
            }
            catch (java.io.IOException e)
            {
            }
            return;
        }
        String[] children = dir.list();
        // At depth 0 the directory itself is still checked above, but its children are not.
        if (depth == 0 || children == null)
        {
            return;
        }
        // Sorting gives name order, because File.list returns names in no set order.
        java.util.Arrays.sort(children);
        for (int i = 0; i < children.length; i++)
        {
            File child = new File(dir, children[i]);
            if (child.isDirectory())
            {
                addJavaHomes(child, depth - 1, homes);
            }
        }
    }

    /**
     * The JAVA_VERSION that the release file of a Java distribution names, or an empty string
     * when it has none.
     */
    public static String findVersion(String dir)
    {
        try
        {
            java.util.Properties release = new java.util.Properties();
            java.io.InputStream in = new java.io.FileInputStream(dir + File.separator + "release");
            try
            {
                release.load(in);
            }
            finally
            {
                in.close();
            }
            String version = release.getProperty("JAVA_VERSION", "");
            // Properties keeps the quotes, so the first and last characters are stripped; for
            // example, "17.0.2" in quotes gives 17.0.2.
            return version.startsWith("\"") ? version.substring(1, version.length() - 1) : version;
        }
        catch (java.io.IOException e)
        {
            // A missing or unreadable release file gives "".
            return "";
        }
    }

    /**
     * Strips out the "standard" portions of a JDK name to try and derive
     * something more friendly for a UI.
     */
    public static String getJdkDisplayName(String nameOrPath)
    {
        // Upper-cased with underscores turned into spaces; for example, jdk1.8.0_202 becomes
        // "JDK1.8.0 202".
        String name = baseName(nameOrPath).toUpperCase().replace('_', ' ');

        // Cases are tried in order. "JDK1.8.0 202" gives "JDK 1.8.0 202", "OPENJDK11" gives "OPEN
        // JDK 11", "J2SDK1.4.2" gives "Java 2 SDK 1.4.2", and "1.5.0" gives "JDK 1.5.0".
        if (name.equals("CURRENTJDK"))        return "Default JDK";
        else if (name.indexOf("JDK") == 0)    return "JDK " + name.substring(3, name.length());
        else if (name.indexOf("JDK") > 0)     return name.substring(0, name.indexOf("JDK")) + " JDK " + name.substring(name.indexOf("JDK") + 3, name.length());
        else if (name.indexOf("J2SDK") == 0)  return "Java 2 SDK " + name.substring(5, name.length());
        else if (name.indexOf("J2SDK") > 0)   return name.substring(0, name.indexOf("J2SDK")) + " Java 2 SDK " + name.substring(name.indexOf("J2SDK") + 5, name.length());
        else if (name.startsWith("1."))       return "JDK " + name;
        else                                  return name;
    }

    //
    // Private implementation
    //

    /**
     * Chops off the directories leaving just the last component.
     */
    private static String baseName(String path)
    {
        // Chop away all trailing separators.
        while (path.endsWith(File.separator))
        {
            // For example, "/opt/jdk/" becomes "/opt/jdk" before "jdk" is taken; a path made only
            // of separators ends up empty.
            path = path.substring(0, path.length() - 1);
        }

        if (path.lastIndexOf(File.separator) == -1)
            return path;
        else
            return path.substring(path.lastIndexOf(File.separator) + 1, path.length());
    }

    /**
     * Locate the Java source directory.
     *
     * @param dir Directory root of the Java distribution.
     * @return Directory with source found, or an empty string.
     */
    private static String findSrcDir(String dir)
    {
        String root = dir + File.separator;
        File f;
        String path;

        // Checked in order: the src folder, then src.zip, then src.jar; the first one that exists
        // wins.
        path = root + "src";
        f = new File(path);
        if (f != null && f.exists())
        {
            return path;
        }

        path = root + "src.zip";
        f = new File(path);
        if (f != null && f.exists())
        {
            return path;
        }

        path = root + "src.jar";
        f = new File(path);
        if (f != null && f.exists())
        {
            // A src.jar is returned with "src" appended, naming the folder inside the jar.
            return path + File.separator + "src";
        }

        return "";
    }

    private static void addJarsForKind(String dir, int kind, Vector jars)
    {
        String root = dir + File.separator;
        String[] whatToAdd;
        String jarPath;

        // Kinds 0 and 4, and any other value, add nothing.
        switch (kind)
        {
            case 1:
                whatToAdd = classesZipNames;
                break;
            case 2:
                whatToAdd = runtimeJarNames;
                break;
            case 3:
                whatToAdd = coreJarNames;
                break;
            default:
                return;
        }

        for (int j=0; j<whatToAdd.length; j++)
        {
            jarPath = root + whatToAdd[j];
            // Each entry in the chosen list is added only if it exists.
            if (new File(jarPath).exists())
            {
                jars.addElement(jarPath);
            }
        }
    }

    /**
     * Returns 1 for a lib/classes.zip layout, 2 for jre/lib/rt.jar,
     * 3 for jre/lib/core.jar, 4 for lib/modules, 0 if none of them is found.
     */
    private static int detectJavaKind(String dir)
    {
        // The kinds are tested in order and the first match wins; for example, a home with both
        // lib/classes.zip and jre/lib/rt.jar is kind 1.
        String root = dir + File.separator;

        String classPathJar = root + "lib" + File.separator + "classes.zip";
        File classPathJarFile = new File(classPathJar);
        if (classPathJarFile != null && classPathJarFile.exists())
        {
            return 1;
        }

        classPathJar = root + "jre" + File.separator + "lib" + File.separator + "rt.jar";
        classPathJarFile = new File(classPathJar);
        if (classPathJarFile != null && classPathJarFile.exists())
        {
            return 2;
        }

        classPathJar = root + "jre" + File.separator + "lib" + File.separator + "core.jar";
        classPathJarFile = new File(classPathJar);
        if (classPathJarFile != null && classPathJarFile.exists())
        {
            return 3;
        }

        // Kind 4 is the run-time image of Java 9 and later, which has no class path jars.
        if (new File(root + "lib" + File.separator + "modules").exists())
        {
            return 4;
        }

        return 0; // not found
    }

}
