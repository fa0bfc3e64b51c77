import javax.swing.Icon;

public class WarningIconProvider extends ActionBase {
  private final InspectionBrowser owner;

  public WarningIconProvider(InspectionBrowser owner, AppContext application) {
    // owner.super makes owner the enclosing instance of the inner ActionBase.
    owner.super(application);
    this.owner = owner;
  }

  public Icon getIcon() {
    return ((FileBrowserRenderer) this).application.getResources().getIcon("inspectionbrowser-warning");
  }
}
