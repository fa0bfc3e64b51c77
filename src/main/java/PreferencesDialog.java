/*
 * Builds the preferences tree, a card panel, and OK, Apply and Cancel buttons, with the tree and
 * cards in a split pane. node() is the only way a page gets in: it adds the page to the tree under
 * its parent, to the pages list, and to the cards with its list index as the card name. The
 * selection listener uses that index to turn a chosen tree node back into its card. Pages are
 * created once in the constructor and reloaded from the settings each time the dialog is shown.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The preferences: a tree of settings pages under five group pages. Showing the dialog loads
 * every page from the settings; Apply saves every page and puts the settings into effect.
 */
public class PreferencesDialog extends ThemedDialog {
    private final AppContext app;
    private final ArrayList pages = new ArrayList();
    private final JPanel cards = new JPanel(new CardLayout());
    private final WideTreeView tree;

    public PreferencesDialog(AppContext app) {
        super(app, "Preferences", true);
        this.app = app;
        // The root has no parent, so it joins no node and becomes the tree's root. As the first
        // page, its card name is 0.
        DefaultMutableTreeNode root = node(null, new PreferencesGroupPanel(this));
        DefaultMutableTreeNode appearance = node(root, new AppearancePanel(this));
        node(appearance, new ApplicationPanel(app));
        DefaultMutableTreeNode editorOptions = node(appearance, new EditorOptionsPanel(app));
        // One syntax style page is made for each editor mode, given that mode's index.
        for (int i = 0; i < app.getApplication().getConfiguration().getEditorModes().modes.length; i++) {
            node(editorOptions, new SyntaxStylePanel(app, i));
        }
        DefaultMutableTreeNode editor = node(root, new EditorPanel(this));
        node(editor, new FeaturesOptionsPanel(app));
        node(editor, new EditorFileOptionsPanel(app));
        node(editor, new CodeTemplatesPanel(app));
        DefaultMutableTreeNode codingStyle = node(root, new CodingStylePanel(this));
        node(codingStyle, new GeneralCodeStylePanel(app));
        DefaultMutableTreeNode integration = node(root, new IntegrationPanel(this));
        node(integration, new PreferencesPanel(app));
        node(integration, new PathsPanel(app));
        node(integration, new JdkSettingsPanel(app));
        node(integration, new FavoriteLibrariesPanel(app));
        node(integration, new CachePreferencesPanel(app));
        node(integration, new PrintingOptionsPanel(app));
        node(integration, new VersionCheckPanel(app));
        // Pages added late are appended as the last children of their group, so the tree shows
        // this page after the editor options pages. Their card names still follow creation order.
        node(appearance, new ProjectBrowserPanel(app));
        node(integration, new BuildExecutionOptionsPanel(app));
        node(codingStyle, new InspectionSettingsPanel(app));

        tree = new WideTreeView(this, new DefaultTreeModel(root));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // getRowCount grows as rows expand, because each expanded row's children appear just below
        // it. The loop therefore also reaches and expands the nested groups.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The node's user object is the page itself, and the page's index in pages is the
                // name its card was added under.
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                ((CardLayout) cards.getLayout()).show(cards, Integer.toString(pages.indexOf(n.getUserObject())));
            }
        });
        tree.setSelectionRow(0);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        ThemedButton ok = new ThemedButton("OK");
        ok.addActionListener(new ApplyAndCloseListener(this));
        buttons.add(ok);
        ThemedButton apply = new ThemedButton("Apply");
        apply.addActionListener(new ApplyListener(this));
        buttons.add(apply);
        ThemedButton close = new ThemedButton("Cancel");
        close.addActionListener(new CloseListener(this));
        buttons.add(close);

        cards.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), cards), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(app);
    }

    private DefaultMutableTreeNode node(DefaultMutableTreeNode parent, final SettingsPanel page) {
        // Overriding toString makes the tree label the page's title instead of the page object's
        // own text.
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(page) {
            public String toString() {
                return page.getTitle();
            }
        };
        if (parent != null) {
            parent.add(n);
        }
        // The card name is taken before the page is appended, so it equals the page's index: the
        // root gets 0, the appearance page 1 and the application page 2.
        cards.add(page, Integer.toString(pages.size()));
        pages.add(page);
        return n;
    }

    /**
     * Each page shows the values the settings hold now.
     */
    public void setVisible(boolean visible) {
        // Pages load only when the dialog is shown, so edits left unapplied before hiding are
        // replaced by the stored values the next time.
        if (visible) {
            for (int i = 0; i < pages.size(); i++) {
                ((SettingsPanel) pages.get(i)).load();
            }
        }
        super.setVisible(visible);
    }

    public void applySettings() {
        // Every page saves, not only the ones visited. The UI refresh and the source view's
        // reconfiguration run only after all pages have saved.
        for (int i = 0; i < pages.size(); i++) {
            ((SettingsPanel) pages.get(i)).save();
        }
        app.getUiManager().refresh();
        app.getSourceView().applyConfiguration(app.getApplication().getConfiguration());
    }
}
