/*
 * Holds one mapping rule: source and target names, the raw pattern text, an include flag, and
 * matchers compiled from that text. The constructor splits the text on ';', trims each part, skips
 * empty parts, converts each glob to a regex and keeps one reusable Matcher per pattern; a pattern
 * that fails to compile is dropped without notice.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FilterRule
{
   public String sourceName;
   public String targetName;
   public String patterns;
   public boolean isInclude;
   private List matchers;

   public static List getMatchers(FilterRule rule){
      return rule.matchers;
   }

   public FilterRule(String s1, String s2, String s3, boolean flag){
      sourceName = s1;
      targetName = s2;
      patterns = s3;
      isInclude = flag;
      matchers = new ArrayList();
      StringTokenizer stringtokenizer = new StringTokenizer(s3, ";");
      while (stringtokenizer.hasMoreTokens()){
         try {
            String s4 = stringtokenizer.nextToken().trim();
            if (!"".equals(s4)){
               Pattern pattern = Pattern.compile(GlobPatterns.globToRegex(s4));
               Matcher matcher = pattern.matcher("");
               matchers.add(matcher);
            }
         } catch (PatternSyntaxException ex) {
            
         }
      }
   }
}
