import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The window's toolbar: a button for each of its actions, which shows or hides the action's
 * browser.
 */
public class ToolbarPanel extends JPanel {
  /** A toolbar action; a subclass gives its icon. */
  public class ActionBase extends AbstractAction {
    protected final AppContext application;
    private Component browser;

    public ActionBase(AppContext application) {
      this.application = application;
    }

    public Icon getIcon() {
      return application.getComponentStyle().getIcon("toolbar-empty");
    }

    public void actionPerformed(ActionEvent e) {
      application.toggleBrowser(browser);
    }
  }

  private final AppContext window;

  public ToolbarPanel(AppContext window) {
    super(new FlowLayout(FlowLayout.LEFT, 2, 2));
    this.window = window;
  }

  /** Adds the action's button, named text, for the browser. */
  public void add(ActionBase action, String text, Component browser) {
    action.browser = browser;
    ToolbarButton button = new ToolbarButton(window, text, text, null, action);
    button.setIcon(action.getIcon());
    add(button);
  }
}
