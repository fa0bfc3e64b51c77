import javax.swing.Icon;

public class WarningIconProvider extends ActionBase {
  private final InspectionBrowser owner;
  private final AppContext application;

  public WarningIconProvider(InspectionBrowser owner, AppContext application) {
    // owner.super makes owner the enclosing instance of the inner ActionBase.
    owner.super(application);
    this.owner = owner;
    this.application = application;
  }

  public Icon getIcon() {
    return application.getResources().getIcon("inspectionbrowser-warning");
  }
}
