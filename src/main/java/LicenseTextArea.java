/**
 * CustomTextArea holding its AboutDialog that reports itself as not focus traversable.
 */
public class LicenseTextArea extends CustomTextArea {
  private final AboutDialog dialog;

  public LicenseTextArea(AboutDialog dialog, String string) {
    super(string);
    this.dialog = dialog;
  }

  public boolean isFocusTraversable() {
    return false;
  }
}
