/**
 * Checked exception holding the AbstractFileEntry given at construction, returned by getDetail.
 */
public class ParseFailure extends Exception {
  private AbstractFileEntry detail;

  public ParseFailure(AbstractFileEntry detail) {
    this.detail = detail;
  }

  public AbstractFileEntry getDetail() {
    return detail;
  }
}
