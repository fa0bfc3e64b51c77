/**
 * Holds parallel arrays of offsets, names and values.
 */
public class VariableTable
{
  /**
   * Entries in use; one index refers to the same entry in every array.
   */
  public int length;

   /**
   * Capacity of buffer
   */
  public int capacity;


   /**
   * Array for start offsets
   */
  public long[] startOffsets;

   /**
   * Array for end offsets
   */
  public long[] endOffsets;

   /**
   * Array for names
   */
  public String[] names;

   /**
   * Array for values
   */
  public String[] values;

  public  int[] indexes;
}
