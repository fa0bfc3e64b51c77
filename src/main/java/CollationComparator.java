/*
 * Orders strings by locale-sensitive collation, caching each string's CollationKey so a string
 * compared again reuses its key instead of building a new one. getInstance lazily creates one
 * shared comparator for the default locale.
 */
import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.Hashtable;

public class CollationComparator implements Comparator
{
    private static CollationComparator instance;

    private Collator collator;
    /**
     * Maps each string seen to its CollationKey; entries are never removed, so this holds every
     * distinct string ever compared.
     */
    private Hashtable keyCache;

    public CollationComparator(Collator collator)
    {
	this.collator = collator;
	keyCache = new Hashtable();
    }

    public int compareStrings(String s1, String s2)
    {

	if (!keyCache.containsKey(s1)) {
	    keyCache.put(s1, collator.getCollationKey(s1));
	}
	if (!keyCache.containsKey(s2)) {
	    keyCache.put(s2, collator.getCollationKey(s2));
	}

	return ((CollationKey)keyCache.get(s1)).compareTo((CollationKey)keyCache.get(s2));
    }

    public int compare(Object obj1, Object obj2)
    {
	return compareStrings((String)obj1, (String)obj2);
    }

    public static CollationComparator getInstance()
    {
	if (instance == null) {
	    instance = new CollationComparator(Collator.getInstance());
	}
	return instance;
    }
}
