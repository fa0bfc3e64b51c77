/*
 * An inspection browser action tied to its enclosing browser through the qualified super call. On
 * each call it looks up the inspectionbrowser-warning icon from the component style.
 */
import javax.swing.Icon;

public class WarningIconProvider extends InspectionBrowser.ActionBase {
  private final InspectionBrowser owner;
  private final AppContext application;

  public WarningIconProvider(InspectionBrowser owner, AppContext application) {
    owner.super(application);
    this.owner = owner;
    this.application = application;
  }

  public Icon getIcon() {
    return application.getComponentStyle().getIcon("inspectionbrowser-warning");
  }
}
