/*
 * Holds the project's current AntTaskEntry configuration, resolves its stored ResourcePath
 * references to tree entries, answers which configured folder owns an entry, and builds the path
 * strings handed to the debug view. A reference resolves against the parent of rootPath when
 * rootPath names a file, else by its absolute path. applyChanges builds those paths and relaunches
 * the debug target only when a cached input differs, then installs a new ClasspathHashFilter built
 * from the compilation mappings. setConfig, setBootPaths, setSourcePaths and setJdkIndex call it
 * directly; file tree events schedule it through refreshListener. Most methods read config, so
 * setConfig must run before them.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The class keeps track of the mutable classpath configuration
 * of the project. 
 */
public class ClasspathManager implements FileSystemListener
{
   /**
    * Source of the file tree, configuration, JDK list, Tomcat names, JUnit folder and debug view.
    */
   private BuildConfig project;
   /**
    * Null until setConfig; refreshListener checks it before applying.
    */
   private AntTaskEntry config;
   /**
    * Index into the JDK list. findLibraryFor and addEntryPaths treat -1 as "no JDK"; the other JDK
    * lookups pass it straight to getEntry.
    */
   private int jdkIndex;
   /**
    * Qualified name of the project file; when it is a file, its parent is the base for relative
    * references.
    */
   private String rootPath;
   /**
    * Concatenated exclusion patterns seen by the last setConfig; matchers are rebuilt only when
    * the new concatenation differs.
    */
   private String lastPatternKey;
   
   private String[] classpathEntries;
   private boolean[] entryFlags;
   
   /**
    * The cached fields hold the inputs of the last launchTarget call and stay null until the first
    * launch.
    */
   private String cachedPathKey;
   private String cachedCompileKey;
   private String cachedBootKey;
   private String cachedDirKey;
   private String cachedJunitKey;
   private JavaSourceLevel cachedType;
   private boolean cachedFlag;
   private String cachedHome;
   private String cachedSelectedPath;
   private String cachedName;
   private String cachedLibKey;

   /**
    * Scheduled by tree events; it does nothing while no configuration is installed.
    */
   private DeferredTask refreshListener = new DeferredTask(){
      public void doWork(){
         if (ClasspathManager.configOf(ClasspathManager.this) != null)
            ClasspathManager.this.applyChanges();
      }
   };

   /**
    * Static accessor used by the anonymous task above.
    */
   public static AntTaskEntry configOf(ClasspathManager classpathmanager){
      return classpathmanager.config;
   }

   /**
    * Registers as a tree listener so renames and visibility or enablement changes schedule a
    * refresh; config stays null until setConfig.
    */
   public ClasspathManager(BuildConfig buildconfig){
      project = buildconfig;
      buildconfig.getFileTree().addListener(this);
   }

   /**
    * Splits on both '/' and '\\' and drops empty tokens, e.g. "a//b\\c" gives [a, b, c].
    */
   private String[] splitPath(String path){
      StringTokenizer stringtokenizer = new StringTokenizer(path, "/\\");
      int i = stringtokenizer.countTokens();
      String[] strings = new String[i];
      for(int j = 0; j < i; j++){
         strings[j] = stringtokenizer.nextToken();
      }
      return strings;
   }

   /**
    * A relative path is tried only when rootPath names a file entry. It is resolved against that
    * entry's parent. Otherwise, or if nothing is found there, the absolute path is used.
    */
   public NamedNode findEntry(ResourcePath dereference){
      FileSystem filetree2 = project.getFileTree();
      if (dereference.getRelativePath() != null){
         NamedNode abstractfileentry1 = filetree2.find(rootPath);
         if (abstractfileentry1 != null && abstractfileentry1.isFile()){
            FileContainer filecontainer1 = abstractfileentry1.getParent();
            // The relative path is split into components and looked up below the project file's
            // folder.
            NamedNode abstractfileentry2 = filecontainer1.findEntry(splitPath(dereference.getRelativePath()));
            if (abstractfileentry2 != null)
               return abstractfileentry2;
         }
      }
      return filetree2.find(dereference.getAbsolutePath());
   }

   /**
    * Resolves the parent directory of the reference instead of the reference itself. Example:
    * relative "lib/x.jar" looks up "lib" under the project folder; "x.jar" has no parent, so only
    * the absolute path's parent is tried.
    */
   public NamedNode findEntryByPath(ResourcePath dereference){
      FileSystem filetree2 = project.getFileTree();
      if (dereference.getRelativePath() != null){
         NamedNode abstractfileentry1 = filetree2.find(rootPath);
         if (abstractfileentry1 != null && abstractfileentry1.isFile()){
            FileContainer filecontainer1 = abstractfileentry1.getParent();
            String string1 = parentDir(dereference.getRelativePath());
            if (string1 != null){
               NamedNode abstractfileentry2 = filecontainer1.findEntry(splitPath(string1));
               if (abstractfileentry2 != null)
                  return abstractfileentry2;
            }
         }
      }
      String string2 = parentDir(dereference.getAbsolutePath());
      if (string2 != null)
         return filetree2.find(string2);
      return null;
   }

   /**
    * Strips trailing separators, then cuts at the last '/' or, if none, the last '\\'. Example:
    * "a/b/c/" gives "a/b"; "x" and "/x" give null because the cut index is below 1.
    */
   private String parentDir(String string){
      while (string.endsWith("/") || string.endsWith("\\"))
         string = string.substring(0, string.length() - 1);
      int i = string.lastIndexOf("/");
      if (i == -1)
         i = string.lastIndexOf("\\");
      if (i < 1)
         return null;
      return string.substring(0, i);
   }

   /**
    * A relative part is recorded only while the root entry is a file. Without one, the reference
    * keeps just the absolute path, and a null name gives an empty reference.
    */
   public ResourcePath makeRef(String string){
      NamedNode fileentry = project.getFileTree().find(rootPath);
      // The absolute part of the returned reference is still the given name.
      if (fileentry != null && fileentry.isFile())
         return relativeRef(fileentry.getParent(), string);
      if (string != null)
         return new ResourcePath(null, string);
      return new ResourcePath();
   }

   /**
    * Climbs from cont until contains(fileentry) returns true. i counts the levels climbed, and
    * each level becomes "..". Example: cont [p,a], entry [p,b,x.jar], match at [p] with i=1 gives
    * length 3-1+1=3 and "../b/x.jar". An entry missing from the tree gets a null relative part.
    */
   public ResourcePath relativeRef(FileContainer cont, String string){
      NamedNode fileentry1 = project.getFileTree().find(string);
      String result = null;
      if (fileentry1 != null){
         FileContainer filecontainer1 = cont;
         int i = 0;
         // Precondition: some ancestor of cont must contain the entry, since the loop climbs
         // through getParent until one does.
         while (!filecontainer1.contains(fileentry1))
         {
            filecontainer1 = filecontainer1.getParent();
            i++;
         }
         String[] strings = filecontainer1.getPath();
         String[] strings2 = fileentry1.getPath();
         String[] strings3 = new String[strings2.length - strings.length + i];
         StringBuffer stringbuffer1 = new StringBuffer();
         // When the entry's depth equals the container's and nothing was climbed, the result is
         // the empty string, not null.
         if (strings3.length != 0){
            for(int j = 0; j < i; j++){
               strings3[j] = "..";
            }
            System.arraycopy(strings2, strings.length, strings3, i, strings3.length - i);
            // Components are joined with '/' on every platform.
            for(int j = 0; j < strings3.length - 1; j++){
               stringbuffer1.append(strings3[j]);
               stringbuffer1.append('/');
            }
            if (strings3.length > 0)
               stringbuffer1.append(strings3[strings3.length - 1]);
         }
         result = stringbuffer1.toString();
      }
      return new ResourcePath(result, string);
   }

   /**
    * Searches the source directories of the selected JDK. Only folder entries are cast and
    * searched. getJdkIndex() must name an existing JDK entry here.
    */
   public FileContainer findLibraryOwner(NamedNode fileentry){
      FileSystem filetree2 = project.getFileTree();
      JdkList jdk = project.getConfiguration().getJdks();
      String[] strings = JavaLocator.findSourcePaths(jdk.getEntry(getJdkIndex()).baseDir);
      for(int i = 0; i < strings.length; i++){
         NamedNode abstractfileentry1 = filetree2.find(strings[i]);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
            if (filecontainer1.contains(fileentry)){
               return filecontainer1;
            }
         }
      }
      return null;
   }

   /**
    * Searches boot path entries in configured order. The first folder that
    * contains the entry wins.
    */
   public FileContainer findContainingEntry(NamedNode fileentry){
      AntTaskEntry PackageEntry = getConfig();
      for(int i = 0; i < PackageEntry.sourceDirectories.length; i++){
         NamedNode abstractfileentry1 = findEntry(PackageEntry.sourceDirectories[i]);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
            if (filecontainer1.contains(fileentry)){
               return filecontainer1;
            }
         }
      }
      return null;
   }

   /**
    * A source root equal to the entry itself is returned as is. Other roots are searched only when
    * folders.
    */
   public NamedNode findContainer(NamedNode fileentry){
      AntTaskEntry PackageEntry = getConfig();
      for(int i = 0; i < PackageEntry.projectDirectories.length; i++){
         NamedNode abstractfileentry1 = findEntry(PackageEntry.projectDirectories[i]);
         if (abstractfileentry1 != null){
            if (abstractfileentry1 == fileentry){
               return abstractfileentry1;
            }
            if (abstractfileentry1.isFolder()){
               FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
               if (filecontainer1.contains(fileentry)){
                  return filecontainer1;
               }
            }
         }
      }
      return null;
   }

   /**
    * Covers only COMPILATION mappings with a destination. An unresolved or non-folder destination
    * still appears, as its stored absolute path.
    */
   public List listPathNames(){
      AntTaskEntry PackageEntry = getConfig();
      ArrayList arraylist = new ArrayList();
      for(Iterator it = PackageEntry.compilationMappings.iterator(); it.hasNext();){
         PathMapping pathmapping = (PathMapping)it.next();
         if (pathmapping.getType() == MappingType.COMPILATION && pathmapping.getDestination() != null){

            NamedNode fileentry = findEntry(pathmapping.getDestination());
            if (fileentry != null && fileentry.isFolder()){
               arraylist.add(fileentry.getQualifiedName());
            } else {
               arraylist.add(pathmapping.getDestination().getAbsolutePath());
            }
         }
      }
      return arraylist;
   }

   /**
    * The result has the same length and order as bootPath. Unresolved or non-folder entries fall
    * back to their stored absolute path.
    */
   public String[] getEntryNames(){
      AntTaskEntry PackageEntry = getConfig();
      String[] pathNames = new String[PackageEntry.sourceDirectories.length];
      for(int i = 0; i < PackageEntry.sourceDirectories.length; i++){
         NamedNode abstractfileentry1 = findEntry(PackageEntry.sourceDirectories[i]);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            pathNames[i] = abstractfileentry1.getQualifiedName();
         } else {
            pathNames[i] = PackageEntry.sourceDirectories[i].getAbsolutePath();
         }
      }
      return pathNames;
   }

   /**
    * Only boot path folders are returned, so the list can be shorter than bootPath.
    */
   public List getEntries(){
      AntTaskEntry PackageEntry = getConfig();
      Vector v = new Vector();
      for(int i = 0; i < PackageEntry.sourceDirectories.length; i++){
         NamedNode abstractfileentry1 = findEntry(PackageEntry.sourceDirectories[i]);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
            v.addElement(filecontainer1);
         }
      }
      return v;
   }

   /**
    * Includes every source root found in the tree, whether folders or not.
    */
   public List getAllEntries(){
      AntTaskEntry PackageEntry = getConfig();
      Vector v = new Vector();
      for(int i = 0; i < PackageEntry.projectDirectories.length; i++){
         NamedNode abstractfileentry1 = findEntry(PackageEntry.projectDirectories[i]);
         if (abstractfileentry1 != null){
            v.addElement(abstractfileentry1);
         }
      }
      return v;
   }

   /**
    * Looks in the JDK source directories first, then in sourceDirectories; the first hit wins.
    */
   public FileContainer findOwnerEntry(NamedNode fileentry){
      FileContainer filecontainer = findLibraryOwner(fileentry);
      if (filecontainer != null)
         return filecontainer;
      return findContainingEntry(fileentry);
   }

   /**
    * Compares by identity with each resolved project directory, so an entry that merely lies
    * inside a root returns false.
    */
   public boolean containsEntry(NamedNode fileentry){
      AntTaskEntry PackageEntry = getConfig();
      for(int i = 0; i < PackageEntry.projectDirectories.length; i++){
         NamedNode abstractfileentry1 = findEntry(PackageEntry.projectDirectories[i]);
         if (fileentry == abstractfileentry1){
            return true;
         }
      }
      return false;
   }

   /**
    * Walks libraryClassDirectories in order. "$TOOLS_JAR$" is checked only with a selected JDK,
    * and "$TOMCAT_LIBRARIES$" checks each Tomcat name that is a folder. After either placeholder
    * misses, the loop still resolves the placeholder reference as an ordinary path.
    */
   public FileContainer findLibraryFor(NamedNode fileentry){
      ResourcePath[] references = getConfig().libraryClassDirectories;
      for(int i = 0; i < references.length; i++){
         if ("$TOOLS_JAR$".equals(references[i].getAbsolutePath())){
            if (getJdkIndex() != -1){
               JdkList jdk = project.getConfiguration().getJdks();
               String home = jdk.getEntry(getJdkIndex()).baseDir;
               String string = JavaLocator.findToolsJar(home);
               if (string != null){
                  NamedNode fe = project.getFileTree().find(string);
                  if (fe != null && fe.isFolder()){
                     if (((FileContainer)fe).contains(fileentry)){
                        return (FileContainer)fe;
                     }
                  }
               }
            }
         } else if ("$TOMCAT_LIBRARIES$".equals(references[i].getAbsolutePath())){
            List tomcatNames = project.getTomcatLibraryNames();
            for(int j = 0; j < tomcatNames.size(); j++){
               NamedNode fe = project.getFileTree().find((String)tomcatNames.get(j));
               if (fe != null && fe.isFolder()){
                  if (((FileContainer)fe).contains(fileentry))
                     return (FileContainer)fe;
               }
               
            }
         }
         NamedNode abstractfileentry1 = findEntry(references[i]);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
            if (filecontainer1.contains(fileentry)){
               return filecontainer1;
            }
         }
      }
      return null;
   }

   /**
    * Searches the JDK class path jars that the tree shows as folders; getJdkIndex() must name an
    * existing JDK.
    */
   public FileContainer findLibraryInSet(NamedNode fileentry){
      FileSystem filetree2 = project.getFileTree();
      JdkList jdk = project.getConfiguration().getJdks();
      String[] strings = JavaLocator.listClassPathJars(jdk.getEntry(getJdkIndex()).baseDir);
      for(int i = 0; i < strings.length; i++){
         NamedNode abstractfileentry1 = filetree2.find(strings[i]);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
            if (filecontainer1.contains(fileentry)){
               return filecontainer1;
            }
         }
      }

      return null;
   }

   /**
    * True when any compilation mapping has a destination; an empty mapping list gives false, as
    * does hasUnlinkedEntries.
    */
   public boolean hasLinkedEntries(){
      AntTaskEntry PackageEntry = getConfig();
      Iterator it = PackageEntry.compilationMappings.iterator();
      while (it.hasNext()){
         PathMapping pathmapping = (PathMapping)it.next();
         if (pathmapping.getDestination() != null){
            return true;
         }
      }
      
      return false;
   }

   public boolean hasUnlinkedEntries(){
      AntTaskEntry PackageEntry = getConfig();
      Iterator it = PackageEntry.compilationMappings.iterator();
      while (it.hasNext()){
         PathMapping pathmapping = (PathMapping)it.next();
         if (pathmapping.getDestination() == null){
            return true;
         }
      }
      return false;
   }

   /**
    * Search order: mapping destinations; then, only when no mapping has a destination, JDK sources
    * and sourceDirectories; then JDK class path jars; last, libraryClassDirectories.
    */
   public FileContainer findLibraryEntry(NamedNode fileentry){
      AntTaskEntry PackageEntry = getConfig();
      for(Iterator it = PackageEntry.compilationMappings.iterator(); it.hasNext();){
         PathMapping pathmapping = (PathMapping)it.next();
         if (pathmapping.getDestination() != null){
            NamedNode abstractfileentry1 = findEntry(pathmapping.getDestination());
            if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
               FileContainer filecontainer1 = (FileContainer)abstractfileentry1;
               if (filecontainer1.contains(fileentry)){
                  return filecontainer1;
               }
            }
         }
      }
      FileContainer filecontainer = null;
      if (!hasLinkedEntries()){
         filecontainer = findOwnerEntry(fileentry);
      }
      if (filecontainer != null){
         return filecontainer;
      }
      filecontainer = findLibraryInSet(fileentry);
      if (filecontainer != null){
         return filecontainer;
      }
      return findLibraryFor(fileentry);
   }

   /**
    * Tries JDK sources and sourceDirectories first, then the full library search order.
    */
   public FileContainer findOwnerOrContainer(NamedNode fileentry){
      FileContainer filecontainer = findOwnerEntry(fileentry);
      if (filecontainer != null){
         return filecontainer;
      }
      return findLibraryEntry(fileentry);
   }

   /**
    * Null until setConfig has run.
    */
   public AntTaskEntry getConfig(){
      return config;
   }

   /**
    * Each name becomes a reference relative to the project folder where possible, in the given
    * order; the array replaces sourceDirectories and the change is applied at once.
    */
   public void setBootPaths(String[] pathNames){
      ResourcePath[] references = new ResourcePath[pathNames.length];
      for(int i = 0; i < pathNames.length; i++){
         references[i] = makeRef(pathNames[i]);
      }

      getConfig().sourceDirectories = references;
      applyChanges();
   }

   public void setSourcePaths(String[] pathNames){
      ResourcePath[] references = new ResourcePath[pathNames.length];
      for(int i = 0; i < pathNames.length; i++){
         
         references[i] = makeRef(pathNames[i]);
      }
      getConfig().projectDirectories = references;
      applyChanges();
   }

   /**
    * File type code 5 sets appletTarget to 1, any other to 0. Unlike the path setters, this does
    * not call applyChanges.
    */
   public void setTarget(AbstractFileEntry abstractfileentry){
      getConfig().target = makeRef(abstractfileentry.getQualifiedName());
      if (abstractfileentry.getFileType() == 5){
         getConfig().appletTarget = 1;
      } else {
         getConfig().appletTarget = 0;
      }
   }

   /**
    * Entries under a boot path are skipped. For the rest, dependencies come from the debug
    * session, and only DirectoryNode containers are kept. A candidate is dropped when
    * contains succeeds in either direction against one already collected.
    */
   public List collectLibraries(NamedNode[] fileentries){
      Vector v = new Vector();
      for(int i = 0; i < fileentries.length; i++){
         FileContainer filecontainer1 = findContainingEntry(fileentries[i]);
         if (filecontainer1 == null){
            FileSystem filetree2 = project.getFileTree();
            // The debug session supplies dependency names; names missing from the tree or not
            // folders are dropped.
            List list = DebugFactory.getSession().findDependencies(fileentries[i].getQualifiedName());
            List list2 = new ArrayList();
            Iterator it1 = list.iterator();
            while (it1.hasNext()){
               String string = (String)it1.next();
               NamedNode abstractfileentry1 = filetree2.find(string);
               if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
                  list2.add((FileContainer)abstractfileentry1);
               }
            }
            if (list2 != null){
               for(int j = 0; j < list2.size(); j++){
                  FileContainer filecontainer2 = (FileContainer)list2.get(j);
                  if (filecontainer2 instanceof DirectoryNode){
                     boolean flag2 = true;
                     for(int k = 0; k < v.size(); k++){
                        FileContainer filecontainer3 = (FileContainer)v.elementAt(k);
                        // Nested candidates collapse to the first one collected: with /a kept, a
                        // later /a/b is dropped, and the reverse order drops /a.
                        if (filecontainer3.contains(filecontainer2) || filecontainer2.contains(filecontainer3)){
                           flag2 = false;
                           break;
                        }
                     }

                     if (flag2){
                        v.addElement(filecontainer2);
                     }
                  }
               }
            }
         }
      }

      return v;
   }

   /**
    * Adds the folder to the source folders (the boot path): the new component wizard registers so
    * a source path folder past the project's own.
    */
   public void register(FileContainer filecontainer){
      // Starts from getEntryNames, so unresolved entries keep their stored absolute path; the new
      // folder goes last and setBootPaths applies the result.
      String[] pathNames = getEntryNames();
      String[] more = new String[pathNames.length + 1];
      System.arraycopy(pathNames, 0, more, 0, pathNames.length);
      more[pathNames.length] = filecontainer.getQualifiedName();
      setBootPaths(more);
   }

   /**
    * Adds the qualified name of each name found in the tree; missing names are skipped.
    */
   private void addPathNames(String[] pathNames, Vector v){
      FileSystem filetree2 = project.getFileTree();
      for(int i = 0; i < pathNames.length; i++){
         NamedNode ab1 = filetree2.find(pathNames[i]);
         if (ab1 != null){
            v.addElement(ab1.getQualifiedName());
         }
      }
   }

   /**
    * flag also admits entries that are not folders. flag2 enables placeholder expansion, which adds to the
    * expansion rather than replacing the plain lookup.
    */
   private void addEntryPaths(ResourcePath[] refs, Vector v, boolean flag, boolean flag2){
      for(int i = 0; i < refs.length; i++){
         if (flag2){
            if ("$TOOLS_JAR$".equals(refs[i].getAbsolutePath())){
               if (getJdkIndex() != -1){
                  JdkList jdk = project.getConfiguration().getJdks();
                  String home = jdk.getEntry(getJdkIndex()).baseDir;
                  String string = JavaLocator.findToolsJar(home);
                  if (string != null){
                     // The tools jar path is added as returned, without a lookup in the tree.
                     v.addElement(string);
                  }
               }
            } else if ("$TOMCAT_LIBRARIES$".equals(refs[i].getAbsolutePath())){
               List list = project.getTomcatLibraryNames();
               for(int j = 0; j < list.size(); j++){
                  NamedNode abstractfileentry1 = project.getFileTree().find((String)list.get(j));
                  if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
                     v.addElement(abstractfileentry1.getQualifiedName());
                  }
               }
            }
         }
         // Every reference, placeholder or not, is also looked up as an ordinary path.
         NamedNode abstractfileentry1 = findEntry(refs[i]);
         if (abstractfileentry1 != null && (abstractfileentry1.isFolder() || flag)){
            v.addElement(abstractfileentry1.getQualifiedName());
         }
      }
   }

   /**
    * Collects COPY mappings only. A mapping with a source adds the stored absolute path,
    * unresolved; one without adds every project directory. The set drops repeats and keeps
    * first-seen order, e.g. sources a, b, a give "a" then "b".
    */
   private String buildSourcePath(){
      AntTaskEntry maintask = getConfig();
      Vector v = new Vector();
      Set set = new HashSet();
      for(Iterator it = maintask.compilationMappings.iterator(); it.hasNext();){
         PathMapping pathmapping = (PathMapping)it.next();
         if (pathmapping.getType() == MappingType.COPY){
            if (pathmapping.getSource() != null){           	
               String string = pathmapping.getSource().getAbsolutePath();
               if (set.contains(string)){
                  continue;
               }
               v.add(string);
               set.add(string);
            } else {
               List list = getAllEntries();
               for(int i = 0; i < list.size(); i++){
                  String string = ((NamedNode)list.get(i)).getQualifiedName();
                  if (set.contains(string)) {               	
                     continue;
                  }
                  v.add(string);
                  set.add(string);
               }
            }
         }
      }
      return join(v);
   }

   /**
    * Joins every resolvable source root, folder or not, without removing duplicates.
    */
   public String buildBootPath(){
      Vector v = new Vector();
      List list = getAllEntries();
      for(int i = 0; i < list.size(); i++){
         v.addElement(((NamedNode)list.get(i)).getQualifiedName());
      }
      return join(v);
   }

   /**
    * Keys are source roots lying inside a boot path container, plus boot path folders
    * lying inside a different source root. The Hashtable collapses duplicates and leaves the order
    * unspecified.
    */
   public NamedNode[] collectEntries(boolean flag){
      Hashtable ht = new Hashtable();
      List list = getAllEntries();
      for(int i = 0; i < list.size(); i++){
         if (((NamedNode)list.get(i)).isFolder() || flag){
            FileContainer filecontainer = findContainingEntry((NamedNode)list.get(i));
            if (filecontainer != null){
               ht.put((NamedNode)list.get(i), filecontainer);
            }
         }
      }

      list = getEntries();
      for(int i = 0; i < list.size(); i++){
         // A folder that is itself a project directory, or that lies in no project directory, is
         // skipped.
         NamedNode abstractfileentry2 = findContainer((FileContainer)list.get(i));
         if (abstractfileentry2 == null || abstractfileentry2 == (FileContainer)list.get(i)){
            continue;
         }
         ht.put((FileContainer)list.get(i), (FileContainer)list.get(i));
      }
      NamedNode[] entries = new NamedNode[ht.size()];
      Enumeration e = ht.keys();
      // Key order follows the Hashtable enumeration.
      for(int i = 0; i < ht.size(); i++){
         entries[i] = (NamedNode)e.nextElement();
      }
      return entries;
   }

   /**
    * Joins with File.pathSeparatorChar: [a, b, c] gives "a:b:c" on Unix and "a;b;c" on Windows; an
    * empty vector gives "".
    */
   private String join(Vector v){
      StringBuffer stringbuffer = new StringBuffer();
      for(int i = 0; i < v.size() - 1; i++){
         stringbuffer.append((String)v.elementAt(i));
         stringbuffer.append(File.pathSeparatorChar);
      }
      if (v.size() != 0){
         stringbuffer.append((String)v.elementAt(v.size() - 1));
      }

      return stringbuffer.toString();
   }

   /**
    * Order: JDK class path jars found in the tree, then libraryClassDirectories with placeholder
    * expansion, then junit.jar under the JUnit folder, whose path is built as text and not looked
    * up.
    */
   public String buildCompilePath(){
      JdkList jdk = project.getConfiguration().getJdks();
      Vector v = new Vector();
      String[] pathNames = JavaLocator.listClassPathJars(jdk.getEntry(getJdkIndex()).baseDir);
      addPathNames(pathNames, v);
      ResourcePath[] refs = config.libraryClassDirectories;
      addEntryPaths(refs, v, false, true);
      if (project.getJunit() != null){
         v.add(project.getJunit().getQualifiedName() + File.separator + "junit.jar");
      }
      
      return join(v);
   }

   /**
    * Same library part as buildCompilePath, without the JDK jars and junit.jar.
    */
   public String[] getCompilePaths(){
      Vector v = new Vector();
      ResourcePath[] refs = config.libraryClassDirectories;
      addEntryPaths(refs, v, false, true);
      String[] arr = new String[v.size()];
      v.copyInto(arr);
      return arr;
   }

   /**
    * Only boot path folders, with no placeholder expansion.
    */
   private String buildExtraPath(){
      Vector v = new Vector();
      ResourcePath[] refs = config.sourceDirectories;
      addEntryPaths(refs, v, false, false);
      return join(v);
   }

   /**
    * Array form of buildExtraPath, in sourceDirectories order.
    */
   public String[] getExtraPaths(){
      Vector v = new Vector();
      ResourcePath[] refs = config.sourceDirectories;
      addEntryPaths(refs, v, false, false);
      String[] arr = new String[v.size()];
      v.copyInto(arr);
      return arr;
   }

   /**
    * JDK source paths that exist in the tree; getJdkIndex() must name an existing JDK.
    */
   private String buildLibraryPath(){
      JdkList jdk = project.getConfiguration().getJdks();
      Vector v = new Vector();
      String[] sourcePaths = JavaLocator.findSourcePaths(jdk.getEntry(getJdkIndex()).baseDir);
      addPathNames(sourcePaths, v);
      return join(v);
   }

   public void applyChanges(){
      String s1;
      // The web root is passed as its qualified name only when it resolves to a folder; otherwise
      // as "".
      if (config.webApplicationRoot == null){
         s1 = "";
      } else {
         NamedNode abstractfileentry1 = findEntry(config.webApplicationRoot);
         if (abstractfileentry1 != null && abstractfileentry1.isFolder()){
            s1 = abstractfileentry1.getQualifiedName();
         } else {
            s1 = "";
         }
      }
      String s2 = buildSourcePath();
      String s3 = buildBootPath();
      String s4 = buildExtraPath();
      String s5 = buildLibraryPath();
      // home is compared with equals below, so this configuration value must be present.
      String home = (String)project.getConfiguration().getValue("GJ_HOME_PATH");
      String s6 = buildCompilePath();
      String[] classpaths = project.getConfiguration().getTodoExpressions().expressions;
      boolean[] aflag = project.getConfiguration().getTodoExpressions().caseSensitive;
      String main = config.fileEncoding;
      // On the first call cachedPathKey is null, and s3.equals(null) is false. Short-circuiting
      // then keeps the later tests off the null caches. The arrays compare by reference, so a new
      // array with equal contents counts as a change. cachedFlag stores the negation of
      // ant.useAnt, so that test is true exactly when useAnt differs from the last launch.
      if (!s3.equals(cachedPathKey)	 || !s4.equals(cachedBootKey) || !s5.equals(cachedDirKey)
            || !home.equals(cachedHome) || !s6.equals(cachedJunitKey) || !cachedSelectedPath.equals(s1)
            || !cachedCompileKey.equals(s2) || getConfig().languageVersion != cachedType
            || (getConfig().ant.useAnt?cachedFlag:!cachedFlag) || !getConfig().targetVM.equals(cachedName) 
            || !classpaths.equals(classpathEntries) || !aflag.equals(entryFlags) || !main.equals(cachedLibKey)){
         cachedHome = home;
         String s9 = "";
         // collect.jar under home is added only for the JAVA_1_5 level on a JDK whose version text
         // lacks "1.5.", e.g. "1.4.2"; otherwise s9 stays "".
         if (getConfig().languageVersion == JavaSourceLevel.JAVA_1_5){
            JdkList jdk = project.getConfiguration().getJdks();
            String s10 = jdk.getEntry(getJdkIndex()).version;
            if (s10.indexOf("1.5.") == -1){
               s9 = home + File.separator + "collect.jar";
            }
         }
         DebugView session = project.getDebugView();
         // The caches are updated before the launch, so the next call compares against exactly
         // these inputs.
         cachedPathKey = s3;
         cachedBootKey = s4;
         cachedDirKey = s5;
         cachedJunitKey = s6;
         cachedCompileKey = s2;
         cachedSelectedPath = s1;
         cachedType = getConfig().languageVersion;
         cachedName = getConfig().targetVM;
         classpathEntries = classpaths;
         entryFlags = aflag;
         cachedFlag = !config.ant.useAnt;
         cachedLibKey = main;
         session.launchTarget(s3, s4, s5, s9, s6, s2, s1, cachedType, cachedName, classpathEntries, entryFlags, cachedFlag, false, main);
         project.getDebugView().show();
      }
      // Rebuilt on every call, relaunch or not. COMPILATION mappings become include rules, others
      // exclude rules; a missing side becomes "", which ClasspathHashFilter reads as "any entry"
      // for a source and "map to dir" for a target.
      ArrayList arraylist = new ArrayList();
      for(Iterator i = config.compilationMappings.iterator(); i.hasNext();){
         PathMapping pathmapping = (PathMapping)i.next();
         String source = "";
         if (pathmapping.getSource() != null){
            NamedNode abstractfileentry2 = findEntry(pathmapping.getSource());
            if (abstractfileentry2 != null){
               source = abstractfileentry2.getQualifiedName();
            } else {
               source = pathmapping.getSource().getAbsolutePath();
            }
         }
         String target = "";
         if (pathmapping.getDestination() != null){
            NamedNode abstractfileentry3 = findEntry(pathmapping.getDestination());
            if (abstractfileentry3 != null){
               target = abstractfileentry3.getQualifiedName();
            } else {
               target = pathmapping.getDestination().getAbsolutePath();
            }
         }
         FilterRule filterrule1 = new FilterRule(source, target, pathmapping.getFilter(), pathmapping.getType().equals(MappingType.COMPILATION));
         arraylist.add(filterrule1);
      }
      project.getDebugView().setStoreInfo(new ClasspathHashFilter(project.getFileTree(), arraylist));
   }

   /**
    * Looks up the path components in the JDK source directories first, then in sourceDirectories;
    * only a file hit is returned.
    */
   public AbstractFileEntry findMatchingTarget(String[] path){
      FileSystem filetree2 = project.getFileTree();
      AntTaskEntry maintask = getConfig();
      JdkList jdk = project.getConfiguration().getJdks();
      String[] pathNames = JavaLocator.findSourcePaths(jdk.getEntry(getJdkIndex()).baseDir);
      for(int i = 0; i < pathNames.length; i++){

         NamedNode fileentry2 = filetree2.find(pathNames[i]);
         if (fileentry2 != null && fileentry2.isFolder()){
            NamedNode fileentry3 = ((FileContainer)fileentry2).findEntry(path);
            if (fileentry3 != null && fileentry3.isFile()){
               return (AbstractFileEntry)fileentry3;
            }
         }
      }

      for(int i = 0; i < maintask.sourceDirectories.length; i++){
         NamedNode fileentry3 = findEntry(maintask.sourceDirectories[i]);
         if (fileentry3 != null && fileentry3.isFolder()){
            NamedNode fileentry4 = ((FileContainer)fileentry3).findEntry(path);
            if (fileentry4 != null && fileentry4.isFile()){
               return (AbstractFileEntry)fileentry4;
            }
         }
      }
      return null;
   }

   /**
    * Builds the entry's path below its owner with File.separatorChar, e.g. owner src and file
    * src/a/B.java give "a" + separator + "B.java"; null when no owner is found.
    */
   public String getTargetPath(AbstractFileEntry abstractfileentry){
      FileContainer filecontainer = findOwnerEntry(abstractfileentry);
      if (filecontainer == null)
         return null;
      StringBuffer stringbuffer = new StringBuffer(abstractfileentry.getName());
      for(FileContainer filecontainer2 = abstractfileentry.getParent(); filecontainer2 != filecontainer; filecontainer2 = filecontainer2.getParent()){
         stringbuffer.insert(0, File.separatorChar);
         stringbuffer.insert(0, filecontainer2.getName());
      }

      return stringbuffer.toString();
   }

   /**
    * Each tree event ignores its arguments and schedules the deferred refresh.
    */
   public void onItemEnabled(NamedNode abstractfileentry,boolean flag){
      refreshListener.schedule();
   }

   public void onItemVisible(NamedNode abstractfileentry,boolean flag){
      refreshListener.schedule();
   }

   public void onItemRenamed(NamedNode abstractfileentry,String string){
      refreshListener.schedule();
   }

   /**
    * Recomputes a reference from the current tree: the resolved qualified name if found, else the
    * stored absolute path, made relative again to the current project folder; null stays null.
    */
   private ResourcePath resolveRef(ResourcePath dereference){
      if (dereference == null)
         return null;
      String s = dereference.getAbsolutePath();
      NamedNode abstractfileentry1 = findEntry(dereference);
      if (abstractfileentry1 != null)
         s = abstractfileentry1.getQualifiedName();
      return makeRef(s);
   }

   /**
    * Rewrites sourceDirectories, libraryClassDirectories, mappings, target and workingDirectory in
    * place; projectDirectories and webApplicationRoot are left as they are. Mappings are replaced
    * by new PathMapping objects in a new list.
    */
   private void normalizeEntries(){
      for(int i = 0; i < config.sourceDirectories.length; i++){
         config.sourceDirectories[i] = resolveRef(config.sourceDirectories[i]);
      }
      for(int i = 0; i < config.libraryClassDirectories.length; i++){
         config.libraryClassDirectories[i] = resolveRef(config.libraryClassDirectories[i]);
      }
      ArrayList arraylist = new ArrayList();
      for(Iterator it = config.compilationMappings.iterator(); it.hasNext();){
         PathMapping pathmapping = (PathMapping)it.next();
         PathMapping pathmapping2 = new PathMapping(pathmapping.getType(), resolveRef(pathmapping.getSource()), pathmapping.getFilter(), resolveRef(pathmapping.getDestination()));
         arraylist.add(pathmapping2);
      }

      config.compilationMappings = arraylist;
      config.target = resolveRef(config.target);
      config.workingDirectory = resolveRef(config.workingDirectory);
   }

   /**
    * Also sets the current project on the build configuration; nothing is reapplied here.
    */
   public void setRootPath(String s){
      rootPath = s;
      project.setCurrentProject(s);
   }

   public String getRootPath(){
      return rootPath;
   }

   /**
    * An unreadable entry is rejected before any parsing. The parsed configuration is returned and
    * not installed; setConfig does that.
    */
   public AntTaskEntry loadConfig(AbstractFileEntry abstractfileentry) throws ConfigFormatException, ConfigIOException, IOException{
      DocumentBuilder documentbuilder;
      if (!abstractfileentry.canRead())
         throw new ConfigIOException();
      
      DocumentBuilderFactory documentbuilderfactory = null;
      try{
         documentbuilderfactory = DocumentBuilderFactory.newInstance();
         // External general and parameter entities are turned off before the builder is created,
         // so the parser does not fetch them.
         documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         documentbuilder = documentbuilderfactory.newDocumentBuilder();
      } catch(ParserConfigurationException parserconfigurationexception1){
         throw new InternalError("xml configuration error");
      } catch(FactoryConfigurationError factoryconfigurationerror1){
         throw new InternalError("xml configuration error");
      }
      Document document = null;
      try{
         InputStream inputstream = abstractfileentry.openInputStream();
         try{
            document = documentbuilder.parse(new InputSource(inputstream));
         } finally {
            // The stream is closed even when parsing throws.
            inputstream.close();
         }
         AntTaskEntry maintask = new AntTaskEntry();
         maintask.read(document.getDocumentElement());
         return maintask;
      } catch(SAXParseException exception2){
         throw new ConfigFormatException();
      } catch(SAXException exception3){
         throw new ConfigFormatException();
      } catch(PacketException exception4){
         System.out.println(exception4);
         exception4.printStackTrace();
         throw new ConfigIOException();
      }
   }

   /**
    * References are normalized against the current tree first, so the saved file reflects current
    * locations; writeConfig closes the stream.
    */
   public void save(OutputStream outputstream) throws IOException{
      normalizeEntries();
      writeConfig(outputstream, config);
   }

   /**
    * Writes the configuration under a "Project" root element. The four-space indent property is
    * optional, so a failure to set it is ignored. The output stream is closed in the finally
    * block, even when writing fails.
    */
   public void writeConfig(OutputStream outputstream, AntTaskEntry maintask) throws IOException{
      Document document1;
      Transformer transformer1;
      try{
         DocumentBuilderFactory documentbuilderfactory1 = DocumentBuilderFactory.newInstance();
         DocumentBuilder documentbuilder1 = documentbuilderfactory1.newDocumentBuilder();
         document1 = documentbuilder1.newDocument();
         TransformerFactory transformerfactory1 = TransformerFactory.newInstance();
         transformer1 = transformerfactory1.newTransformer();
         transformer1.setOutputProperty("indent", "yes");
         try{
            transformer1.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
         } catch(Throwable _ex){
         }
      } catch(ParserConfigurationException parserconfigurationexception1){
         throw new InternalError("xml configuration error");
      } catch(FactoryConfigurationError factoryconfigurationerror1){
         throw new InternalError("xml configuration error");
      } catch(TransformerConfigurationException transformerconfigurationexception1){
         throw new InternalError("xml configuration error");
      } catch(TransformerFactoryConfigurationError transformerfactoryconfigurationerror1){
         throw new InternalError("xml configuration error");
      }
      Element element = document1.createElement("Project");
      maintask.write(element);
      document1.appendChild(element);
      try{
         transformer1.transform(new DOMSource(document1), new StreamResult(outputstream));
      } catch(TransformerException transformerexception1){
         throw new IOException("xml tranformation failed");
      } catch(Throwable _ex){
         _ex.printStackTrace(System.out);
         throw new IOException("xml tranformation failed");
      } finally {
         outputstream.close();
      }
   }

   /**
    * Installs the configuration, rebuilds the exclusion matcher only when the concatenated pattern
    * text changed, and then applies changes on every call.
    */
   public void setConfig(AntTaskEntry maintask){
      config = maintask;
      StringBuffer stringbuffer = new StringBuffer();
      for(int i = 0; i < maintask.buildExclusionPatterns.length; i++){
         stringbuffer.append(maintask.buildExclusionPatterns[i]);
      }

      if (!stringbuffer.toString().equals(lastPatternKey)){
         Vector v = new Vector();
         for(int i = 0; i < maintask.buildExclusionPatterns.length; i++){
            try{
               Pattern pattern1 = Pattern.compile(GlobPatterns.globToRegex(maintask.buildExclusionPatterns[i]));
               // A pattern that fails to compile is skipped; each kept Matcher starts on "" and is
               // reset before every test.
               v.addElement(pattern1.matcher(""));
            } catch(PatternSyntaxException _ex){
            }
         }

         Matcher[] matchers = new Matcher[v.size()];
         v.copyInto(matchers);
         project.getDebugView().setMatcher(new ExclusionMatcher(){

            private final Matcher[] patternMatchers = matchers;

            // True when any pattern fully matches either string; with no patterns it returns
            // false.
            public boolean matches(String s1,String s2){
               for(int i = 0; i < patternMatchers.length; i++){
                  patternMatchers[i].reset(s1);
                  if (patternMatchers[i].matches()){
                     return true;
                  }
                  patternMatchers[i].reset(s2);
                  if (patternMatchers[i].matches()){
                     return true;
                  }
               }

               return false;
            }

         });
         lastPatternKey = stringbuffer.toString();
      }
      applyChanges();
   }

   public int getJdkIndex(){
      return jdkIndex;
   }

   /**
    * applyChanges reads the JDK entry at this index right away, so it must name an existing JDK.
    */
   public void setJdkIndex(int i){
      jdkIndex = i;
      applyChanges();
   }

   /**
    * Drops the first getQualifiedName().length() characters of the inner name, strips trailing
    * separators, then turns separators into dots. Example: "/p/src" and "/p/src/com/x" give
    * "/com/x", then ".com.x", leading dot kept.
    */
   public String relativePath(FileContainer filecontainer,FileContainer filecontainer1){
      String s = filecontainer1.getQualifiedName();
      String s1 = s.substring(filecontainer.getQualifiedName().length(), s.length());
      while (s1.endsWith(File.separator))
         s1 = s1.substring(0, s1.length() - 1);
      return s1.replace(File.separatorChar, '.');
   }

}
