import java.io.UTFDataFormatException;

/**
 * Open-addressing hash table that interns byte strings into one growing byte buffer.
 * Each stored string is prefixed with its two-byte length; its offset in the buffer is its id.
 */
public class CompactStringTable
{

  /**
   * The buffer is static, so getString calls on every table share this one array.
   */
  private static char[] charBuffer = new char[100]; // shared decoding buffer

  private float loadFactor = 0.75f;
  // entry count at which the table is rehashed
  private int threshold;
  private int size; // number of entries in the table
  private int dataEnd;

  private byte[] data;
  private int[] keys;
  private int[] values;

  /**
   * @param dataCapacity initial size in bytes of the string buffer
   * @param keyCapacity  minimal number of table slots, raised to the next prime
   */
  public CompactStringTable(int dataCapacity, int keyCapacity)
  {
    // The minimum of 5 keeps capacity - 2 at 3 or more. Probe steps then fall in 1..capacity-2,
    // never 0, and with a prime capacity every slot is reached.
    if (keyCapacity < 5 || loadFactor <= 0)
      throw new IllegalArgumentException();

    while (!(PrimeUtil.isPrime(keyCapacity)))
      keyCapacity++;
    threshold = (int)(keyCapacity * loadFactor);

    data = new byte[dataCapacity];
    keys = new int[keyCapacity];
    values = new int[keyCapacity];

    dataEnd = 1; // offset 0 marks an empty slot
  } // end constructor


  /**
   * The table is enlarged when the number of entries reaches the size * loadFactor.
   */
  private void rehash()
  {
    int[] oldValues = values;
    int[] oldKeys = keys;
    int oldSize = oldKeys.length;
    // The new size is the next prime from 2n+1, trying odd numbers. For example, 13 slots become
    // 27, then 29.
    int newSize = oldSize * 2 + 1;
    while (!(PrimeUtil.isPrime(newSize)))
      newSize += 2;
    int[] newKeys = new int[newSize];
    int[] newValues = new int[newSize];
    keys = newKeys;
    values = newValues;

    threshold = (int)(newSize * loadFactor);
    for (int i = oldSize - 1; i >= 0; --i)
    {
      int v = oldValues[i];
      // A value of 0 marks an empty slot. Stored offsets start at 1, so a real entry is never 0.
      if (v != 0)
      {
        int k = oldKeys[i];
        // double hashing
        int index = k % newSize;
        int increment = k % (newSize - 2) + 1;
        while (true)
        {
          if (newValues[index] == 0)
          {
            newValues[index] = v;
            newKeys[index] = k;
            break;
          }
          index = (index + increment) % newSize;
        }
      } // end if slot occupied
    } // end for all slots
  } // end method rehash


  public final int intern(byte[] key, int keyOff, int leng)
  {
    byte[] locdata = data;
    int[] locvalues = values;
    int[] localKeys = keys;

    // The mask keeps k non-negative, so the remainders are valid indexes.
    int k = hashBytes(key, keyOff, leng) & 0x7FFFFFFF;
    int capacity = keys.length;

    int index = k % capacity;
    int increment = k % (capacity - 2) + 1;
    while (true)
    {
      int v = locvalues[index];
      if (v == 0) // not present, add it
      {
        localKeys[index] = k;
        locvalues[index] = dataEnd;
        size++;
        // The entry is already in the old arrays, so rehash carries it over. The local array
        // copies are not used after this.
        if (size >= threshold)
          rehash();
        // append the length-prefixed bytes to data
        if (dataEnd + leng + 2 > locdata.length)
        {
          // grow buffer
          int newCapacity = locdata.length;
          do
          {
            // Doubling repeats until the entry fits. For example, 1000 bytes with dataEnd 990 and
            // leng 20 grows to 2000.
            newCapacity *= 2;
          }
          while (dataEnd + leng + 2 > newCapacity);
          byte[] bigger = new byte[newCapacity];
          System.arraycopy(locdata, 0, bigger, 0, dataEnd);
          locdata = bigger;
          data = locdata;
        }
        int result = dataEnd;
        // The length is stored as two big-endian bytes, so only lengths up to 65535 fit. For
        // example, 300 is stored as 0x01, 0x2C.
        locdata[dataEnd] = (byte)((leng >>> 8) & 0xFF);
        locdata[dataEnd + 1] = (byte)((leng >>> 0) & 0xFF);
        System.arraycopy(key, keyOff, locdata, dataEnd + 2, leng);
        dataEnd += leng + 2;
        return result;
      }
      else if (localKeys[index] == k &&
               keyMatches(v, key, keyOff, leng))
        return v;
      index = (index + increment) % capacity;
    } // end while finding a table entry
  } // end method intern


  /**
   * If the string stored at the specified offset equals the given bytes.
   */
  private boolean keyMatches(int offset, byte[] key, int keyOff, int leng)
  {
    byte[] data = this.data;

    int length = ((data[offset] & 0xFF) << 8) | ((data[offset + 1] & 0xFF) << 0);
    if (length != leng)
      return false;
    for (int i = 0; i < length; i++)
      if (key[keyOff + i] != data[i + offset + 2])
        return false;
    return true;
  }


  private int hashBytes(byte[] key, int keyOff, int leng)
  {
    int h = 0;
    if (leng < 16)
      for (int left = leng; left > 0; left--)
        h = 37 * h + (key[keyOff++] & 0xFF);
    else
    {
      // sample about eight bytes of longer keys
      int skp = leng / 8;
      for (int left = leng; left > 0; keyOff += skp, left -= skp)
        h = 39 * h + (key[keyOff] & 0xFF);
    }
    return h;
  }


  public String getString(int offset)
  {
    byte[] data = this.data;

    int length = ((data[offset] & 0xFF) << 8) | ((data[offset + 1] & 0xFF) << 0);
    // Each character takes at least one byte, so a buffer of length chars always suffices.
    if (length > charBuffer.length)
    {
      // grow buffer
      int newCapacity = length;
      do
      {
        newCapacity *= 2;
      }
      while (length > newCapacity);
      charBuffer = new char[newCapacity];
    }
    try
    {
      int n = decodeModifiedUtf8(data, offset + 2, length, charBuffer);
      return new String(charBuffer, 0, n);
    }
    catch (UTFDataFormatException e)
    {
      // Malformed bytes give null instead of an exception.
      return null;
    }
  } // end method getString


  /**
   * Decodes a modified UTF-8 byte sequence of up to three bytes per character into the given
   * buffer and returns the number of characters written.
   */
  public static int decodeModifiedUtf8(byte[] buffer, int offset, int length, char[] result)
    throws UTFDataFormatException
  {
    int i = 0, index = 0;
    while (index < length)
    {
      int c = (int)buffer[offset + index] & 0xFF;
      // The high nibble picks the form. Nibbles 8 to 11 (a continuation byte in lead position) and
      // 15 are rejected.
      switch (c >> 4)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // 0xxxxxxx
          index++;
          result[i++] = (char)c;
          break;
        case 12:
        case 13:
          // 110x xxxx   10xx xxxx
          index += 2;
          if (index > length)
            throw new UTFDataFormatException();
          int char2 = (int)buffer[offset + index - 1] & 0xFF;
          if ((char2 & 0xC0) != 0x80)
            throw new UTFDataFormatException();
          result[i++] = (char)(((c & 0x1F) << 6) |
                                   ((char2 & 0x3F) << 0));
          break;
        case 14:
          // 1110 xxxx  10xx xxxx  10xx xxxx
          index += 3;
          if (index > length)
            throw new UTFDataFormatException();
          char2 = (int)buffer[offset + index - 2] & 0xFF;
          int char3 = (int)buffer[offset + index - 1] & 0xFF;
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
            throw new UTFDataFormatException();
          result[i++] = (char)(((c & 0x0F) << 12) |
                                   ((char2 & 0x3F) << 6) |
                                   ((char3 & 0x3F) << 0));
          break;
        default:
          throw new UTFDataFormatException();
      } // end switch
    } // end while bytes left
    return i;
  } // end method decodeModifiedUtf8


  public String toString()
  {
    StringBuffer result = new StringBuffer();
    // entries start at offset 1, each prefixed with its two-byte length
    for (int i = 1, len; i < dataEnd; i += len + 2)
    {
      len = ((data[i] & 0xFF) << 8) | ((data[i + 1] & 0xFF) << 0);
      for (int j = 0; j < len; j++)
        result.append((char)data[i + j + 2]);
      result.append('\n');
    }
    return result.toString();
  }

} // end class "CompactStringTable"
