import javax.swing.Icon;

public class TodoToolbarAction extends ToolbarPanel.ActionBase {
    private final ToolbarPanel outer;

    public TodoToolbarAction(ToolbarPanel toolbarPanel, AppContext context) {
        // ActionBase is an inner class of ToolbarPanel, so its constructor needs this qualified
        // call with the enclosing panel instance.
        toolbarPanel.super(context);
        outer = toolbarPanel;
    }

    public Icon getIcon() {
        return application.getComponentStyle().getIcon("toolbar-todo");
    }
}
