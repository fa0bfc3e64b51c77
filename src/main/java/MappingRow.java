/**
 * Holds one mutable mapping entry; the no-argument constructor gives type COMPILATION and empty
 * name, value and comment.
 */
public class MappingRow
 {
  public MappingType mappingType = MappingType.COMPILATION;
  public String name, value, comment;
  public MappingRow() { name = value = comment = ""; }
  public MappingRow(MappingType mtype, String n, String v, String comment)
  {
    this.mappingType = mtype;
    this.name = n;
    this.value = v;
    this.comment = comment;
  }
 }
