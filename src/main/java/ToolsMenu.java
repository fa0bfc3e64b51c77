import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Tools menu that the version control messages name: "Configure version control", then the
 * external tools of kind "Menu" (the project commands of a version control system, the debugger
 * and registry starters), read again each time the menu opens.
 */
public class ToolsMenu extends ThemedMenu {
    private final AppContext appContext;

    public ToolsMenu(final AppContext ctx) {
        super("Tools");
        this.appContext = ctx;
        setMnemonic('T');

        add(new ActionMenuItem("Configure version control...", AppContext.getActionManager(appContext).getAction("configureVersionControl")));
        add(new ActionMenuItem("Code metrics...", AppContext.getActionManager(appContext).getAction("showCodeMetricsDialog")));
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                addTools();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    /**
     * Puts the tools of kind "Menu" after the first two entries; they run with no file.
     */
    private void addTools() {
        while (getMenuComponentCount() > 2) {
            remove(2);
        }
        ToolList tools = appContext.getProcessController().getTools();
        for (int i = 0; i < tools.size(); i++) {
            final FileSpec tool = tools.getTool(i);
            if (tool.kind.equals("Menu")) {
                if (getMenuComponentCount() == 2) {
                    add(new JSeparator());
                }
                add(new ActionMenuItem(tool.name, new AbstractAction(tool.name) {
                    public void actionPerformed(ActionEvent e) {
                        appContext.getProcessController().runTool(tool, null);
                    }
                }));
            }
        }
    }
}
