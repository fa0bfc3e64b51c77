/*
 * Interns strings into one growing char array and uses the offset of each string's record as its
 * stable id. Each record is a length char followed by the chars. Records start at offset 1, so the
 * value 0 in a bucket marks it empty. Lookup hashes the string, probes the bucket array linearly
 * and compares stored records; a miss appends a record and fills the first empty bucket it meets.
 * The stream constructor and writeTo handle the same fields in the same order.
 */
import java.io.IOException;

// [ooo] is len

// number of used chars
// allocated chars
// number of entries
// number of buckets
// [ooo...]
// [ii...]
public class StringTable
{
    /**
     * Records lie back to back from offset 1 up to usedChars; the slots past usedChars are free.
     */
    private char[] chars;
    /**
     * Each bucket holds a record offset, or 0 when empty. Rehashing keeps the table below about
     * half full.
     */
    private int[] buckets;
    private int usedChars;
    private int capacity;
    private int entryCount;
    private int bucketCount;

    /**
     * Chars past usedChars stay zero, and the read order matches writeTo.
     */
    public StringTable(InflatingFileInput file) throws IOException
    {
        usedChars = file.readInt();
        capacity = file.readInt();
        entryCount = file.readInt();
        bucketCount = file.readInt();

        chars = new char[capacity];
        buckets = new int[bucketCount];

        for (int i = 0; i < usedChars; i++) {
            chars[i] = file.readChar();
        }
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = file.readInt();
        }
    }

    public void writeTo(DeflatingDataWriter file) throws IOException
    {
        file.writeInt(usedChars);
        file.writeInt(capacity);
        file.writeInt(entryCount);
        file.writeInt(bucketCount);

        for (int i = 0; i < usedChars; i++) {
            file.writeChar(chars[i]);
        }
        for (int i = 0; i < buckets.length; i++) {
            file.writeInt(buckets[i]);
        }
    }

    public StringTable()
    {
        // Ten gives 20 buckets and room for 200 chars.
        this(10);
    }

    public StringTable(int initialSize)
    {
        buckets = new int[bucketCount = initialSize * 2];
        capacity = initialSize * 10;
        chars = new char[initialSize * 10];
        // Offset 0 never holds a record, since 0 marks an empty bucket.
        usedChars = 1;
    }

    /**
     * The arrays keep their size. Old chars stay in place but are overwritten as new records start
     * again at offset 1, so ids from before the clear no longer name their strings.
     */
    public void clear()
    {
        for (int i = 0; i < bucketCount; i++) {
            buckets[i] = 0;
        }
        entryCount = 0;
        usedChars = 1;
    }

    public int intern(String s)
    {
        return internRange(s, 0, s.length());
    }

    public int internRange(String s, int start, int len)
    {
        // short strings hash every char, longer ones only four sampled chars
        int pos;
        int hc = 0;
        if (len < 4) {
            pos = start;
            int len_l = len;
            while (len_l > 0) {
                hc = hc * 37 + s.charAt(pos++);
                len_l--;
            }
        } else {
            pos = start;
            // Longer strings hash every n-th char with n = len / 4. Length 8 samples offsets 0, 2,
            // 4 and 6; length 9 samples 0, 2, 4, 6 and 8; length 5 samples all five.
            int n = len / 4;
            int len_l = len;
            while (len_l > 0) {
                hc = hc * 39 + s.charAt(pos);
                len_l -= n;
                pos += n;
            }
        }

        int bn;
        char cxs[] = chars;
        int bsk[] = buckets;
        int mod = bucketCount;
        // Masking the sign bit keeps the bucket index non-negative when the hash overflows.
        pos = (hc & 0x7FFFFFFF) % mod;
        for (bn = bsk[pos]; bn != 0; bn = bsk[pos]) {
            int cx = bn;
            // A record matches only when its length char and every char agree, and an equal string
            // gets its existing offset back, so the same text keeps one id.
            if (cxs[cx++] == len) {
                int sp = start;
                int len_l = len;
                while (len_l > 0) {
                    if (cxs[cx++] != s.charAt(sp++)) {
                        break;
                    }
                    len_l--;
                }
                if (len_l <= 0) {
                    return bn;
                }
            }
            pos++;
            if (pos >= mod) {
                pos = 0;
            }
        }

        int uc = usedChars;
        int ca = capacity;
        // Rehashes when 2 * entryCount + 1 reaches bucketCount. With 20 buckets, adding the
        // eleventh string first grows the table to 41 buckets.
        if (entryCount + entryCount + 1 >= bucketCount) {
            rehash();
            cxs = chars;
            bsk = buckets;
            mod = bucketCount;
            uc = usedChars;
            ca = capacity;
        }
        // Loops because a single doubling may not fit a long string, and the +1 leaves room for
        // the length char. With capacity 200, 150 chars used and length 60, 211 >= 200, so the
        // array grows once to 401.
        for (; uc + len + 1 >= ca; ca = capacity) {
            growChars();
            cxs = chars;
            bsk = buckets;
            mod = bucketCount;
            uc = usedChars;
        }

        int bp = uc;
        int sp = start;
        // The cast keeps only the low 16 bits of len, so the stored length equals len only up to
        // 65535.
        cxs[uc++] = (char) len;
        int len_l = len;
        while (len_l > 0) {
            cxs[uc++] = s.charAt(sp++);
            len_l--;
        }
        usedChars = uc;

        // The slot is found again because a rehash may have changed the bucket count since the
        // lookup.
        pos = (hc & 0x7FFFFFFF) % mod;
        while (bsk[pos] != 0) {
            pos++;
            if (pos >= mod) {
                pos = 0;
            }
        }
        bsk[pos] = bp;
        entryCount++;
        return bp;
    }

    /**
     * Uses the same hashing, layout and growth as internRange, so a string gets the same id
     * whether it comes from chars or from a String. The parameter chars hides the field, which is
     * reached as this.chars.
     */
    public int internChars(char[] chars, int start, int len)
    {
        int pos;
        int hc = 0;
        if (len < 4) {
            pos = start;
            int len_l = len;
            while (len_l > 0) {
                hc = hc * 37 + chars[pos++];
                len_l--;
            }
        } else {
            pos = start;
            int n = len / 4;
            int len_l = len;
            while (len_l > 0) {
                hc = hc * 39 + chars[pos];
                len_l -= n;
                pos += n;
            }
        }

        int bn;
        char cxs[] = this.chars;
        int bsk[] = this.buckets;
        int mod = bucketCount;
        pos = (hc & 0x7FFFFFFF) % mod;
        for (bn = bsk[pos]; bn != 0; bn = bsk[pos]) {
            int cx = bn;
            if (cxs[cx++] == len) {
                int sp = start;
                int len_l = len;
                while (len_l > 0) {
                    if (cxs[cx++] != chars[sp++]) {
                        break;
                    }
                    len_l--;
                }
                if (len_l <= 0) {
                    return bn;
                }
            }
            pos++;
            if (pos >= mod) {
                pos = 0;
            }
        }

        int uc = usedChars;
        int ca = capacity;
        if (entryCount + entryCount + 1 >= bucketCount) {
            rehash();
            cxs = this.chars;
            bsk = buckets;
            mod = bucketCount;
            uc = usedChars;
            ca = capacity;
        }
        for (; uc + len + 1 >= ca; ca = capacity) {
            growChars();
            cxs = this.chars;
            bsk = buckets;
            mod = bucketCount;
            uc = usedChars;
        }

        int bp = uc;
        int sp = start;
        cxs[uc++] = (char) len;
        int len_l = len;
        while (len_l > 0) {
            cxs[uc++] = chars[sp++];
            len_l--;
        }
        usedChars = uc;

        pos = (hc & 0x7FFFFFFF) % mod;
        while (bsk[pos] != 0) {
            pos++;
            if (pos >= mod) {
                pos = 0;
            }
        }
        bsk[pos] = bp;
        entryCount++;
        return bp;
    }

    private void growChars()
    {
        // Capacity 200 grows to 401. Record offsets don't change, so the buckets stay valid.
        int n = capacity * 2 + 1;
        char[] a = new char[n];
        System.arraycopy(chars, 0, a, 0, capacity);
        capacity = n;
        chars = a;
    }

    /**
     * Rebuilds the buckets by walking the records in order and hashing each one by the rule the
     * intern methods use; if the two rules differed, lookups would miss stored strings. entryCount
     * is unchanged.
     */
    private void rehash()
    {
        bucketCount = bucketCount * 2 + 1;
        buckets = new int[bucketCount];
        int[] bk = buckets;
        char[] cxs = chars;
        int uc = usedChars;
        int mod = bucketCount;
        int len;
        // The index steps over the length char inside the body, and over the chars through i +=
        // len.
        for (int i = 1; i < uc; i += len) {
            int bp = i;
            len = cxs[i++];
            int hc = 0;
            int len1 = len;
            if (len < 4) {
                int sp = i;
                while (len1 > 0) {
                    hc = hc * 37 + cxs[sp++];
                    len1--;
                }
            } else {
                int sp = i;
                int n = len / 4;
                while (len1 > 0) {
                    hc = hc * 39 + cxs[sp];
                    len1 -= n;
                    sp += n;
                }
            }
            int pos = (hc & 0x7FFFFFFF) % mod;
            while (bk[pos] != 0) {
                pos++;
                if (pos >= mod) {
                    pos = 0;
                }
            }
            bk[pos] = bp;
        }
    }

    public String getString(int index)
    {
        // index must be an offset returned by an intern method; any other value reads chars that
        // aren't a record.
        return new String(chars, index + 1, chars[index]);
    }

    /**
     * Returns -1 when the chars would reach the end of dest: a dest of length 10, destPos 5 and 5
     * chars give 10 >= 10, so nothing is copied. Otherwise it returns the position just after the
     * copied chars.
     */
    public int copyString(int index, char[] dest, int destPos)
    {
        char count = chars[index];
        if (destPos + count >= dest.length) {
            return -1;
        }
        System.arraycopy(chars, index + 1, dest, destPos, count);
        return count + destPos;

    }

    /**
     * Returns the whole backing array, not a copy; the record's text starts at nextIndex(index)
     * and has getLength(index) chars. An intern that grows the table swaps in a new array, so a
     * reference held from before doesn't see newer records.
     */
    public char[] getChars(int index)
    {
        return chars;
    }

    public int nextIndex(int index)
    {
        return index + 1;

    }

    public int getLength(int index)
    {
        return chars[index];
    }

    /**
     * Case-insensitive substring search over every record that returns the offsets of the matches;
     * an empty matcher matches every record.
     */
    public IntHashSet findMatches(String matcher)
    {
        char[] match = matcher.toUpperCase().toCharArray();
        IntHashSet matches = new IntHashSet();
        // Each step moves past the length char and the chars of one record.
        for (int idx = 1; idx < usedChars;) {
            int end = idx + chars[idx];
            if (matchesAt(match, idx, chars[idx])) {
                matches.add(idx);
            }
            idx = end + 1;
        }
        return matches;
    }

    /**
     * Tries every start where the word still fits: the word AB in a record of 3 chars tries starts
     * 0 and 1.
     */
    private boolean matchesAt(char[] word, int index, int len)
    {
        if (word.length == 0) {
            return true;
        } else if (len < word.length) {
            return false;
        } else {
            for (int i = 0; i < len - word.length + 1; i++) {
                if (word[0] == Character.toUpperCase(chars[index + i + 1])) {
                    boolean match = true;
                    for (int c = 1; c < word.length; c++) {
                        if (word[c] != Character.toUpperCase(chars[index + i + c + 1])) {
                            match = false;
                            break;
                        }
                    }
                    if (match)
                        return true;
                }
            }
        }
        return false;
    }

}
