public class PackedStrings
{

  private static GrowableBuffer peekBuffer;
  private static CompactStringTable localTable;


  /**
   * init must run before lookup. After clear, lookup fails until init runs again.
   */
  public static void init()
  {
    peekBuffer = new GrowableBuffer(500);
    localTable = new CompactStringTable(10000, 10000);
  }


  /**
   * Reads the name of a class from its bytecode.
   * @param classContent the bytecode of the class
   * @return name of class as stored in the bytecode
   */
  public static String lookup(byte[] classContent)
  {
    int deliver;

    // The returned id is an offset into localTable. getString gives null for malformed bytes.
    deliver = ConstantPoolReader.readClassName(classContent, ConstantPoolReader.readConstantPool(classContent, peekBuffer, localTable), peekBuffer);
    return localTable.getString(deliver);
  } // end method lookup


  public static void clear()
  {
    // purge variables
    peekBuffer = null;
    localTable = null;
  }


} // end class "PackedStrings"
