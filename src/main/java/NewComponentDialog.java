import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The wizard of a new component in a folder: first its kind, then its name, and for classes their
 * package, whose folders are made below the folder. Finish makes the component from the kind's
 * template and opens the file it made.
 */
public class NewComponentDialog extends WizardDialog {
    private final AppContext owner;
    private final FileContainer folder;
    private final ResourceWizard wizard;
    private final JList kinds;
    private final JTextField nameField = new JTextField(20);
    private final JTextField packageField = new JTextField(20);
    private final JLabel packageLabel = new JLabel("Package:");
    private final Page kindPage = new Page("Kind");
    private final Page namePage = new Page("Name");

    public NewComponentDialog(AppContext owner, FileContainer folder) {
        super(owner, "New component");
        this.owner = owner;
        this.folder = folder;
        wizard = new ResourceWizard(owner);
        kinds = new JList(wizard.typeNames);
        kinds.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        kinds.setSelectedIndex(2);
        kinds.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                setIcon(wizard.icons[index]);
                return this;
            }
        });
        kindPage.add(new JScrollPane(kinds), BorderLayout.CENTER);

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        Component[] cells = { new JLabel("Folder:"), new JLabel(folder.getQualifiedName()), new JLabel("Name:"), nameField, packageLabel, packageField };
        for (int i = 0; i < cells.length; i++) {
            c.gridx = i % 2;
            c.gridy = i / 2;
            c.weightx = i % 2;
            c.fill = i % 2 == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
            fields.add(cells[i], c);
        }
        namePage.add(fields, BorderLayout.NORTH);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                nameChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                nameChanged();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        onBack();
    }

    /** The kind's page. */
    public void onBack() {
        setPage(kindPage);
        updateButtons(false, true, false, true);
    }

    /** The name's page; the package only for classes. */
    public void onNext() {
        boolean classKind = wizard.isClassKind(kinds.getSelectedIndex());
        packageLabel.setVisible(classKind);
        packageField.setVisible(classKind);
        setPage(namePage);
        nameChanged();
    }

    /** Finish once there is a name. */
    private void nameChanged() {
        updateButtons(true, false, nameField.getText().trim().length() > 0, true);
    }

    public void onCancel() {
        setVisible(false);
    }

    /** Makes the component and opens the file it made; the dialog stays open when that fails. */
    public void onFinish() {
        NamedNode made = create(kinds.getSelectedIndex(), nameField.getText().trim(), packageField.getText().trim());
        if (made != null) {
            setVisible(false);
            if (made.isFile())
                owner.getApplication().openFile(made.getQualifiedName());
        }
    }

    /** Makes the component in the folder; null when a message said why it could not. */
    private NamedNode create(int kind, String name, String packageName) {
        String path = folder.getQualifiedName();
        if (wizard.isClassKind(kind)) {
            String target = packageName.equals("") ? path : path + File.separator + packageName.replace('.', File.separatorChar);
            return wizard.createComponent(kind, target, sourcePath(path), name, packageName);
        }
        if (wizard.isFileKind(kind)) {
            String extension = wizard.getExtension(kind);
            return wizard.createFromTemplate(kind, path, name.endsWith(extension) ? name : name + extension);
        }
        if (kind == 4)
            return wizard.openFile(path + File.separator + name.replace('.', File.separatorChar), sourcePath(path));
        return wizard.loadFile(path + File.separator + name);
    }

    /** The project's source folders, then the folder when it lies outside them and the user adds it to them. */
    private Vector sourcePath(String path) {
        ClasspathManager paths = owner.getApplication().getClasspathManager();
        Vector sourcePath = new Vector(Arrays.asList(paths.getExtraPaths()));
        if (!owner.getProjectManager().isUnsaved() && paths.findContainingEntry(folder) == null
            && owner.getMessages().confirmAddToSourcepath(Collections.singletonList(path)) == JOptionPane.YES_OPTION)
            sourcePath.addElement(path);
        return sourcePath;
    }

    /** A page of the wizard. */
    private static class Page extends NamedComponent {
        private final String name;

        Page(String name) {
            this.name = name;
            setLayout(new BorderLayout());
        }

        public String getDisplayName() {
            return name;
        }
    }
}
