/*
 * Orders strings by comparing their chars one by one and then by length. For example, "ab" sorts
 * before "abc", and "abc" before "b".
 */
import java.util.Comparator;

public class StringComparator implements Comparator {
    
    public int compareStrings(String s1, String s2) {
        int l1 = s1.length();
        int l2 = s2.length();
        int n = Math.min(l1,l2);
        for (int i=0; i<n; i++) {
            int r = s1.charAt(i)-s2.charAt(i);
            if (r!=0) 
                return r;
        }
        return l1-l2;
    }
    
    public int compare(Object o1, Object o2) {
        String s1 = (String)o1;
        String s2 = (String)o2;
        return compareStrings(s1, s2);        
    }
    
}
