/*
 * Turns a list of FilterRule mappings into a lookup from a folder entry and relative path to the
 * target names that path maps to, and condenses the same rules into one long fingerprint. The
 * constructor hashes each rule's source, target, pattern text and include flag, in list order,
 * with MD5 and folds the digest into hash, which getTimestamp reports. findAll walks the same list
 * against the shared FileSystem. It keeps rules whose kind fits the path's ".java" suffix, whose
 * matchers accept the path and whose source folder holds the entry. The rule list is kept by
 * reference, not copied.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class ClasspathHashFilter implements StoreInfo
{
   /**
    * Tree in which findAll resolves the looked-up entry and each rule's source and target names.
    */
   private FileSystem project;
   /**
    * FilterRule objects in caller order; the constructor hashes them and findAll scans them, so
    * the fingerprint describes the list only while it is left unchanged.
    */
   private List entries;
   /**
    * Fingerprint of the rule text; equal rules in equal order give equal values.
    */
   private long hash;

   public ClasspathHashFilter(FileSystem filetree2,List list){
      project = filetree2;
      entries = list;
      try {
         // MD5 must be available; its absence turns into an InternalError below.
         MessageDigest messagedigest = MessageDigest.getInstance("MD5");
         StringBuffer stringbuffer = new StringBuffer();
         // A fixed prefix comes first, so an empty rule list still hashes a non-empty text.
         stringbuffer.append("magic");
         Iterator iterator = list.iterator();
         while (iterator.hasNext()){
            FilterRule filterrule = (FilterRule)iterator.next();
            stringbuffer.append(filterrule.sourceName);
            // "##" between fields and "\n" after each rule keep field and rule boundaries in the
            // hashed text.
            stringbuffer.append("##");
            stringbuffer.append(filterrule.targetName);
            stringbuffer.append("##");
            stringbuffer.append(filterrule.patterns);
            stringbuffer.append("##");
            stringbuffer.append(filterrule.isInclude);
            stringbuffer.append("\n");
         }
         byte abyte0[] = messagedigest.digest(stringbuffer.toString().getBytes());
         long l = 0L;
         // Folds the digest into a long by shifting one byte left per step and XORing the next
         // byte; each byte is sign-extended first, so a negative byte also flips all higher bits.
         for (int i = 0; i < abyte0.length; i++){
            l <<= 8;
            l ^= abyte0[i];
         }
         hash = l;
      } catch (NoSuchAlgorithmException ex) {
         throw new InternalError();
      }
   }

   /**
    * The entry is dir + name. Example: with path "A.java", an include rule whose empty source and
    * target pass the checks adds dir itself to the result.
    */
   public Set findAll(String dir,String name,String path){
      HashSet hashset = new HashSet();
      NamedNode fileentry = project.find(dir + name);
      // Only an entry that exists and is not a file goes on; otherwise the result is empty.
      if (fileentry == null || fileentry.isFile()){
         return hashset;
      }
      Iterator i = entries.iterator();
      while (i.hasNext()){
         FilterRule rule = (FilterRule)i.next();
         // Include rules apply only to ".java" paths and exclude rules only to other paths, so
         // "img/a.png" skips every include rule and "A.java" skips every exclude rule.
         if (!rule.isInclude){
            if (path.endsWith(".java")){
               continue;
            }
         } else if (!path.endsWith(".java")){
            continue;
         }
         // A rule without matchers accepts any path; otherwise at least one matcher must accept
         // the path alone or name + path.
         if (FilterRule.getMatchers(rule).size() > 0){
            boolean flag2 = false;
            Iterator iterator1 = FilterRule.getMatchers(rule).iterator();
            while (iterator1.hasNext()){
               Matcher match = (Matcher)iterator1.next();
               match.reset(path);
               if (match.matches()){
                  flag2 = true;
                  break;
               }
               match.reset(name + path);
               if (match.matches()){
                  flag2 = true;
                  break;
               }
            }
            if (!flag2){
               continue;
            }
         }
         // An empty sourceName applies to every entry. Otherwise the source must be a folder and
         // must contain the entry.
         if (!rule.sourceName.equals("")){
            NamedNode abstractfileentry2 = project.find(rule.sourceName);
            if (abstractfileentry2 == null || !abstractfileentry2.isFolder()){
               continue;
            }
            if (!((FileContainer)abstractfileentry2).contains(fileentry)){
               continue;
            }
         }
         // An empty target maps a ".java" path to dir. Otherwise the target name is added only
         // when the target is not a file and does not contain the entry.
         if (rule.targetName.equals("")){
            // Because of the suffix check above, only include rules reach this add, so an exclude
            // rule with an empty target adds nothing.
            if (path.endsWith(".java")){
               hashset.add(dir);
            }
         } else {
            NamedNode abstractfileentry3 = project.find(rule.targetName);
            // A missing target, or one that is a file, drops the rule.
            if (abstractfileentry3 == null || abstractfileentry3.isFile()){
               continue;
            }
            if (!((FileContainer)abstractfileentry3).contains(fileentry)){
               hashset.add(rule.targetName);
            }
         }
      }
      // The HashSet merges duplicates, so two rules naming the same target yield one name.
      return hashset;
   }

   /**
    * Returns the rule fingerprint from the constructor, not a time.
    */
   public long getTimestamp(){
      return hash;
   }
}
