/**
 * Immutable line and column pair; toString renders them as "line, column", for example "3, 7".
 */
public class TextPosition {
  private int line;
  private int column;
  
  public TextPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }
  
  public int getLine() {
    return line;
  }
  
  public int getColumn() {
    return column;
  }
  
  public String toString() {
    return line + ", " + column;
  }
}
