import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Chooses an entry of the file tree in a modal dialog that shows the disk and the home folder.
 * Mode 1 takes a folder or an archive, mode 2 a folder and mode 3 a file; with a CandidateFilter,
 * the filter decides. The result is the chosen entry, or null when the dialog is cancelled.
 */
public class NodeChooser {
    private final AppContext app;

    public NodeChooser(AppContext app) {
        this.app = app;
    }

    public NamedNode[] choose(String title, int mode, NamedNode start) {
        return show(title, mode, null);
    }

    public NamedNode[] choose(String title, CandidateFilter filter, NamedNode start) {
        return show(title, 0, filter);
    }

    /**
     * Asks for a folder and returns the Java homes in it that the list does not hold yet, or null
     * when cancelled.
     */
    public JdkEntry[] chooseDirectories(JdkList known) {
        NamedNode[] dir = choose("Search JDKs in", 2, null);
        if (dir == null)
            return null;
        String[] homes = JavaLocator.findJavaHomes(dir[0].getQualifiedName());
        Vector found = new Vector();
        for (int i = 0; i < homes.length; i++) {
            boolean listed = false;
            for (int j = 0; j < known.getCount(); j++)
                listed |= known.getEntry(j).baseDir.equals(homes[i]);
            if (!listed)
                found.addElement(JdkEntry.forHome(homes[i]));
        }
        JdkEntry[] entries = new JdkEntry[found.size()];
        found.copyInto(entries);
        return entries;
    }

    /** Whether the entry may be chosen in the mode, or by the filter when there is one. */
    public static boolean accepts(final NamedNode node, int mode, CandidateFilter filter) {
        if (node == null)
            return false;
        if (filter != null) {
            return filter.accept(new Selection() {
                public int getKind() {
                    return node instanceof AbstractFileEntry ? 1 : 2;
                }

                public Object getElement() {
                    return node;
                }
            });
        }
        if (mode == 2)
            return node instanceof DirectoryNode;
        return mode == 3 ? node.isFile() : node.isFolder();
    }

    private NamedNode[] show(String title, final int mode, final CandidateFilter filter) {
        final ThemedDialog dialog = new ThemedDialog(app, true);
        dialog.setTitle(title);
        final FileTreeActions tree = new FileTreeActions(app);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new FileBrowserRenderer(app));
        final CopyCutTextField path = new CopyCutTextField();
        final ThemedButton ok = new ThemedButton("OK");
        ThemedButton cancel = new ThemedButton("Cancel");
        final NamedNode[][] chosen = new NamedNode[1][];
        ok.setEnabled(false);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                NamedNode node = tree.getSelectedNode();
                path.setText(node == null ? "" : node.getQualifiedName());
                ok.setEnabled(accepts(node, mode, filter));
            }
        });
        final ActionListener choose = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NamedNode node = app.getApplication().getFileTree().find(path.getText());
                if (accepts(node, mode, filter)) {
                    chosen[0] = new NamedNode[] {node};
                    dialog.dispose();
                }
            }
        };
        ok.addActionListener(choose);
        path.addActionListener(choose);
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && ok.isEnabled() && tree.getSelectedNode() instanceof AbstractFileEntry)
                    choose.actionPerformed(null);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(path, BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.SOUTH);
        dialog.getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
        dialog.getContentPane().add(bottom, BorderLayout.SOUTH);
        // The disk is read again as the main window does when it comes to the front.
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowActivated(java.awt.event.WindowEvent e) {
                if (Boolean.TRUE.equals(app.getApplication().getConfiguration().getValue("AUTOMATICALLY_UPDATE_FILESYSTEM")))
                    AppContext.getActionManager(app).getAction("updateFilesystem").actionPerformed(null);
            }
        });
        dialog.setSize(420, 480);
        dialog.setLocationRelativeTo(app);
        dialog.setVisible(true);
        // The tree's model stops following the file tree once the dialog is gone.
        ((ItemTreeModel) tree.getModel()).detach();
        return chosen[0];
    }
}
