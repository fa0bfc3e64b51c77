/*
 * Builds the side panel around a scrolling FileTree and a pop-up menu of Command actions. Each
 * time the menu is triggered, every command is enabled or disabled by its applies() test on the
 * tree's current selection, and the entries after the fixed commands are rebuilt with the external
 * tools that fit that selection. Double-click and Enter open the selection. saveState and
 * loadState keep the tree's expanded folders through ProjectInfo, under the same three keys.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * The file browser side panel of the main window: the file tree, with a pop-up menu to open,
 * create, rename and delete entries, make new components and show the change history.
 */
public class FileBrowser extends JPanel {
    private final AppContext owner;
    private final FileTree tree;

    /** The icons of the browser's entries; a subclass marks the entries that hold errors. */
    public class ActionBase {
        protected final AppContext project;

        public ActionBase(AppContext project) {
            this.project = project;
        }

        /**
         * Each icon is looked up by key in the component style on every call, so nothing is cached
         * here.
         */
        public Icon getFileIcon() {
            return project.getComponentStyle().getIcon("filebrowser-defaultFile");
        }

        public Icon getJavaFileIcon() {
            return project.getComponentStyle().getIcon("filebrowser-javaFile");
        }

        public Icon getJspFileIcon() {
            return project.getComponentStyle().getIcon("filebrowser-jspFile");
        }

        public Icon getDirectoryIcon() {
            return project.getComponentStyle().getIcon("filebrowser-directory");
        }

        public Icon getOpenDirectoryIcon() {
            return project.getComponentStyle().getIcon("filebrowser-openDirectory");
        }
    }

    public FileBrowser(AppContext owner) {
        super(new BorderLayout());
        this.owner = owner;
        tree = new FileTree(owner);
        JScrollPane scroller = new JScrollPane(tree);
        scroller.setPreferredSize(new Dimension(240, 400));
        add(scroller, BorderLayout.CENTER);

        final JPopupMenu menu = new JPopupMenu();
        // The number in each Command is its kind, which picks both its action and its applies()
        // test; the position in the array only sets the menu order, so "New component..." (kind 6)
        // sits before Rename (kind 4).
        final Command[] commands = { new Command("Open", 0), new Command("New file", 1), new Command("New directory", 2),
            new Command("New archive", 3), new Command("New component...", 6), new Command("Rename", 4), new Command("Delete", 5),
            new Command("File change history...", 7), new Command("Global change history...", 8) };
        for (int i = 0; i < commands.length; i++) {
            // Separators go before indexes 1, 5 and 7, so the menu holds 9 commands and 3
            // separators, which is the commands.length + 3 passed to addTools.
            if (i == 1 || i == 5 || i == 7)
                menu.addSeparator();
            menu.add(commands[i]);
        }
        // The same handler listens to both press and release because Swing reports the pop-up
        // trigger on press on some platforms and on release on others.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && !e.isPopupTrigger())
                    tree.openSelected();
            }

            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger())
                    return;
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                // A right-click selects the row under the pointer so the commands act on it; a
                // click on empty space keeps the earlier selection.
                if (path != null)
                    tree.setSelectionPath(path);
                for (int i = 0; i < commands.length; i++)
                    commands[i].setEnabled(commands[i].applies());
                addTools(menu, commands.length + 3);
                menu.show(tree, e.getX(), e.getY());
            }
        });
        tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openSelected");
        // This binding uses its own Command, which the pop-up never refreshes, so Enter relies on
        // the applies() check inside actionPerformed and does nothing unless an ItemNode is
        // selected.
        tree.getActionMap().put("openSelected", new Command("Open", 0));
    }

    public FileTree getTree() {
        return tree;
    }

    /** One entry of the pop-up menu, enabled for the kinds of entry it acts on. */
    private class Command extends AbstractAction {
        /**
         * Kinds: 0 open, 1 new file, 2 new directory, 3 new archive, 4 rename, 5 delete, 6 new
         * component, 7 file history, 8 global history.
         */
        private final int kind;

        Command(String name, int kind) {
            super(name);
            this.kind = kind;
        }

        boolean applies() {
            // With no selection, last is null and every instanceof test is false, so only kind 8
            // and any kind that FileTree.itemOf accepts for null stay enabled.
            Object last = tree.getSelectionPath() == null ? null : tree.getSelectionPath().getLastPathComponent();
            if (kind == 0 || kind == 7)
                return last instanceof ItemNode;
            // Kind 0 is handled above, so this covers the creating kinds 1 to 3 and 6.
            if (kind <= 3 || kind == 6)
                return last instanceof FolderNode;
            if (kind == 8)
                return true;
            return FileTree.itemOf(last) != null;
        }

        public void actionPerformed(ActionEvent e) {
            // The test runs again because the selection can change between showing the menu and
            // choosing an entry.
            if (!applies())
                return;
            switch (kind) {
            case 0:
                tree.openSelected();
                break;
            case 1:
                tree.createNewFile();
                break;
            case 2:
                tree.createNewDirectory();
                break;
            case 3:
                tree.createNewArchive();
                break;
            case 4:
                tree.editSelected();
                break;
            case 6:
                NewComponentDialog wizard = new NewComponentDialog(owner, (FileContainer) tree.getSelectedNode());
                wizard.showCentered(owner);
                wizard.dispose();
                break;
            case 7:
                showFileHistory(tree.getSelectedNode().getQualifiedName());
                break;
            case 8:
                HistoryDialog history = new HistoryDialog(owner);
                history.showDialog();
                history.dispose();
                break;
            // Only kind 5, Delete, reaches this branch.
            default:
                tree.removeSelected();
            }
        }
    }

    /** Opens the file and shows the versions of its change history. */
    private void showFileHistory(String path) {
        owner.openFile(new File(path));
        EditorTabs editors = owner.editorTabs();
        // History is shown only when the selected tab holds exactly this path, so nothing appears
        // if the open failed or another tab is in front.
        if (editors.getSelectedIndex() != -1 && editors.fileAt(editors.getSelectedIndex()).getPath().equals(path)) {
            FileHistoryDialog history = new FileHistoryDialog(owner);
            history.showHistory();
            history.dispose();
        }
    }

    /** Keeps which of the tree's folders are open with the project. */
    public void saveState() {
        // Stored as "true" or "false" strings, client first and debug second; loadState reads them
        // back in that order.
        ProjectInfo.keepState(owner, "openTops", new String[] {String.valueOf(tree.isClientExpanded()), String.valueOf(tree.isDebugExpanded())});
        ProjectInfo.keepState(owner, "openFolders", tree.getExpandedClientNames());
        ProjectInfo.keepState(owner, "openHomeFolders", tree.getExpandedDebugNames());
    }

    /** Opens the tree's folders as the project kept them; a project that kept none leaves the tree as it is. */
    public void loadState() {
        String[] tops = ProjectInfo.stateOf(owner, "openTops");
        // Any other count, including none kept, leaves the tree untouched; Boolean.valueOf gives
        // false for any text other than "true" (case ignored).
        if (tops.length == 2) {
            tree.restoreExpansion(Boolean.valueOf(tops[0]).booleanValue(), ProjectInfo.stateOf(owner, "openFolders"),
                Boolean.valueOf(tops[1]).booleanValue(), ProjectInfo.stateOf(owner, "openHomeFolders"));
        }
    }

    /**
     * Puts the external tools that apply to the selected file or folder after the first count
     * entries of the menu.
     */
    private void addTools(JPopupMenu menu, int count) {
        // Drops the tools added for the previous pop-up so they don't pile up.
        while (menu.getComponentCount() > count)
            menu.remove(count);
        final NamedNode node = tree.getSelectedNode();
        ToolList tools = owner.getProcessController().getTools();
        for (int i = 0; node != null && i < tools.size(); i++) {
            final FileSpec tool = tools.getTool(i);
            // Folders take tools of kind "Directory"; other nodes take tools of kind "File" whose
            // matchesFile accepts the node's name.
            if (node instanceof FileContainer ? tool.kind.equals("Directory") : tool.kind.equals("File") && tool.matchesFile(node.getName())) {
                // The separator is added only before the first matching tool.
                if (menu.getComponentCount() == count)
                    menu.addSeparator();
                menu.add(new AbstractAction(tool.name) {
                    public void actionPerformed(ActionEvent e) {
                        // Tool and node are captured when the menu opens, so the tool runs on that
                        // node even if the selection changes later.
                        owner.getProcessController().runTool(tool, node);
                    }
                });
            }
        }
    }
}
