/**
 * Handles ranges of character data of a given type.
 */

public interface CharRangeHandler {
  /**
   * Tests a range of characters of the given type.
   *
   * @param      type  - The type of the range.
   * @param      buffer  - The character buffer.
   * @param      offset  - The starting offset.
   * @param      length  - The chunk size.
   *
   * @return     Whether the range is accepted.
   */
	public boolean accept(int type, char[] buffer, int offset, int length);
   /**
    * Emits a range of characters of the given type.
    *
    * @param type
    * The type of the range.
    *
    * @param buffer
    * The character buffer.
    * 
    * @param offset
    * The starting offset.
    * 
    * @param length
    * The chunk size.
    */
	public void emit(int type, char[] buffer, int offset, int length);

}
