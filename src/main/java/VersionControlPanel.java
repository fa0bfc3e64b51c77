/*
 * Edits the version-control settings of a build task entry. A combo box picks None, CVS, Perforce
 * or BitKeeper, and the matching settings group is swapped into the area beneath it. onAction
 * copies an entry's system and its three settings into the controls, onChange writes the controls
 * back into an entry, and isApplicable checks the written entry. While the panel is showing, a
 * system can be chosen only if the application's tool list holds a tool that uses that system's
 * placeholder. All three text fields are kept whichever system is chosen, so switching systems
 * does not discard the other systems' values.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class VersionControlPanel extends ModulePanel {    
    /**
     * Its items are the exact strings that the item listener, onAction and onChange compare
     * against, so renaming an item means changing all three places.
     */
    private ThemedComboBox vcsChooser;
    private CopyCutTextField cvsRootField;
    private CopyCutTextField perforcePortField;
    private CopyCutTextField bitKeeperRootField;
    
    /**
     * Builds the chooser row in grid row 0 and all three settings groups, but only the empty blank
     * panel is placed in row 1 at first; the item listener later puts the chosen group there
     * instead.
     */
    public VersionControlPanel(final AppContext appContext, OptionsNode root) {
        super(appContext, root, "Version control");
        
        this.setLayout(new GridBagLayout());
        
        cvsRootField = new CopyCutTextField();
        bitKeeperRootField = new CopyCutTextField();
        perforcePortField = new CopyCutTextField();
        
        // The button fills the BitKeeper root field from a directory chooser and does not touch
        // the other fields.
        ThemedButton selectButton = new ThemedButton("Select...");
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseBitKeeperRoot();
            }
        });
        
        vcsChooser = new ThemedComboBox(new Object[] { "None", "CVS", "Perforce", "BitKeeper" });
        this.add(new NonFocusableLabel("Version control system"), new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 5, 10, 10), 0, 0));
        // Weight 1.0 on x gives the combo box all the extra width, while the label at weight 0
        // keeps its preferred size.
        this.add(vcsChooser, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 10, 5), 0, 0));
        
        final NonFocusablePanel cvsPanel = new NonFocusablePanel();
        cvsPanel.setBorder(BorderUtil.titledBorder("CVS settings"));
        cvsPanel.setLayout(new GridBagLayout());
        cvsPanel.add(new NonFocusableLabel("Repository specification (CVSROOT)"), new GridBagConstraints(0, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 2, 10, 10), 0, 0));
        cvsPanel.add(cvsRootField, new GridBagConstraints(1, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 10, 2), 0, 0));
        
        final NonFocusablePanel perforcePanel = new NonFocusablePanel();
        perforcePanel.setBorder(BorderUtil.titledBorder("Perforce settings"));
        perforcePanel.setLayout(new GridBagLayout());
        perforcePanel.add(new NonFocusableLabel("Server name and port (P4PORT)"), new GridBagConstraints(0, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 2, 10, 10), 0, 0));
        perforcePanel.add(perforcePortField, new GridBagConstraints(1, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 10 , 2), 0, 0));
        
        final NonFocusablePanel bitKeeperPanel = new NonFocusablePanel();
        bitKeeperPanel.setBorder(BorderUtil.titledBorder("BitKeeper settings"));
        bitKeeperPanel.setLayout(new GridBagLayout());
        bitKeeperPanel.add(new NonFocusableLabel("Repository root directory"), new GridBagConstraints(0, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 2, 10, 10), 0, 0));
        bitKeeperPanel.add(bitKeeperRootField, new GridBagConstraints(1, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 10, 10), 0, 0));
        // This third column holds the button, so the BitKeeper group is one cell wider than the
        // CVS and Perforce groups.
        bitKeeperPanel.add(selectButton, new GridBagConstraints(2, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 10, 2), 0, 0));
                                                          
        final NonFocusablePanel blankPanel = new NonFocusablePanel();
        
        // Row 1 spans both columns, and the listener re-adds every settings group with these same
        // constraints so that each takes exactly this slot.
        this.add(blankPanel, new GridBagConstraints(0, 1, 2, 1,
                1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        
        vcsChooser.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change produces a DESELECTED event for the old item and a SELECTED
                // event for the new one; only the second is handled, so the groups are swapped
                // once per change.
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                
                // A system without its tool entries is refused and the choice falls back to "None"
                Object selected = vcsChooser.getSelectedItem();
                NonFocusablePanel panel;
                if (selected.equals("CVS")) {
                    // When the panel is not on screen, isShowing is false, so a selection made
                    // then skips the tool check and the message and is kept as it is.
                    if (isShowing() && !isCvsConfigured()) {
                        appContext.getMessages().showCvsNotConfigured();
                        vcsChooser.setSelectedItem("None");
                        return;
                    }
                    panel = cvsPanel;
                } else if (selected.equals("Perforce")) {
                    if (isShowing() && !isPerforceConfigured()) {
                        appContext.getMessages().showPerforceNotConfigured();
                        vcsChooser.setSelectedItem("None");
                        return;
                    }
                    panel = perforcePanel;
                } else if (selected.equals("BitKeeper")) {
                    if (isShowing() && !isBitKeeperConfigured()) {
                        appContext.getMessages().showBitKeeperNotConfigured();
                        vcsChooser.setSelectedItem("None");
                        return;
                    }
                    panel = bitKeeperPanel;
                } else {
                    panel = blankPanel;
                }
                // Removing all four groups, including those not currently added, clears row 1
                // whichever group was there; Container.remove does nothing for a component that is
                // not a child.
                remove(cvsPanel);
                remove(perforcePanel);
                remove(bitKeeperPanel);
                remove(blankPanel);
                
                add(panel, new GridBagConstraints(0, 1, 2, 1,
                        1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
                
                // After the children change, the layout must be recomputed and redrawn, otherwise
                // the old group stays on screen until something else triggers a layout.
                invalidate();
                validate();
                repaint();
            }
        });
    }

    /**
     * Returns true on the first tool whose console is CVS, whose kind is Menu, whose name is
     * Commit project and whose parameters contain the $CVSROOT$ placeholder; an empty tool list
     * gives false.
     */
    private boolean hasCvsCommitMenuItem() {
        ToolList toolList = app.getApplication().getTools();
        for (int i = 0; i < toolList.size(); i++) {
            FileSpec f = toolList.getTool(i);
            if (f.console.equals("CVS") && f.kind.equals("Menu") && f.name.equals("Commit project")) {
                if (f.parameters.indexOf("$CVSROOT$") != -1) return true;
            }
        }
        return false;
    }
    
    private boolean isCvsConfigured() {
        return hasCvsCommitMenuItem();
    }
    
    /**
     * Unlike the CVS check, the tool kind is not tested here: any Perforce tool named Submit
     * changes whose parameters mention $P4PORT$ counts.
     */
    private boolean hasPerforceSubmitItem() {
        ToolList toolList = app.getApplication().getTools();
        for (int i = 0; i < toolList.size(); i++) {
            FileSpec f = toolList.getTool(i);
            if (f.console.equals("Perforce") && f.name.equals("Submit changes")) {
                if (f.parameters.indexOf("$P4PORT$") != -1) return true;
            }
        }
        return false;
    }
    
    private boolean isPerforceConfigured() {
        return hasPerforceSubmitItem();
    }
    
    /**
     * Here the $BKREPOSITORY$ placeholder is searched for in the tool's working directory, not in
     * its parameters.
     */
    private boolean hasBitKeeperCheckinItem() {
        ToolList toolList = app.getApplication().getTools();
        for (int i = 0; i < toolList.size(); i++) {
            FileSpec f = toolList.getTool(i);
            if (f.console.equals("BitKeeper") && f.name.equals("Checkin tool")) {
                if (f.workingDir.indexOf("$BKREPOSITORY$") != -1) return true;
            }
        }
        return false;
    }
    
    private boolean isBitKeeperConfigured() {
        return hasBitKeeperCheckinItem();
    }
    
    /**
     * A null result from the chooser leaves the field as it was; otherwise the qualified name of
     * the first returned node becomes the root text.
     */
    private void chooseBitKeeperRoot() {
        NamedNode[] roots = app.getFileChooser().choose("Select BitKeeper repository root directory", 2, null);
        if (roots != null) {
            bitKeeperRootField.setText(roots[0].getQualifiedName());
        }
    }
    
    /**
     * Any system other than the three named ones selects None. The three text fields are filled
     * from the entry whichever system it uses.
     */
    public void onAction(AntTaskEntry entry) {
        if (entry.versionControlSystem == VcsType.CVS) {
            vcsChooser.setSelectedItem("CVS");
        } else if (entry.versionControlSystem == VcsType.PERFORCE) {
            vcsChooser.setSelectedItem("Perforce");
        } else if (entry.versionControlSystem == VcsType.BITKEEPER) {
            vcsChooser.setSelectedItem("BitKeeper");
        } else {
            vcsChooser.setSelectedItem("None");
        }
        cvsRootField.setText(entry.repository);
        perforcePortField.setText(entry.server);
        
        // The stored directory reference is turned into path text for the field, and onChange
        // turns that text back into a reference with makeRef.
        bitKeeperRootField.setText(PathUtils.toPathString(entry.repositoryDirectory));
    }
    
    /**
     * Works as the mirror of onAction. The combo string is mapped back to a VcsType, with any item
     * other than the three system names giving NONE, and all three fields are copied whatever
     * system is chosen.
     */
    public void onChange(AntTaskEntry entry) {
        ClasspathManager cp = app.getApplication().getClasspathManager();
        
        Object selected = vcsChooser.getSelectedItem();
        if (selected.equals("CVS")) {
            entry.versionControlSystem = VcsType.CVS;
        } else if (selected.equals("Perforce")) {
            entry.versionControlSystem = VcsType.PERFORCE;
        } else if (selected.equals("BitKeeper")) {
            entry.versionControlSystem = VcsType.BITKEEPER;
        } else {
            entry.versionControlSystem = VcsType.NONE;
        }
        entry.repository = cvsRootField.getText();
        entry.server = perforcePortField.getText();
        
        // The BitKeeper root is stored as a reference that the application's classpath manager
        // builds from the field text, not as the raw string.
        entry.repositoryDirectory = cp.makeRef(bitKeeperRootField.getText());
    }

    public boolean isApplicable(AntTaskEntry entry) {
        // An empty CVSROOT or P4PORT only produces a message; an empty BitKeeper root is rejected
        if (entry.versionControlSystem == VcsType.CVS) {
            if (entry.repository.equals("")) {
                app.getMessages().showCvsRepositoryMissing();
            }
        } else if (entry.versionControlSystem == VcsType.PERFORCE) {
            if (entry.server.equals("")) {
                app.getMessages().showPerforceServerMissing();
            }
        } else if (entry.versionControlSystem == VcsType.BITKEEPER) {
            // The BitKeeper value is a reference rather than a string, so emptiness is judged on
            // its absolute path text.
            if (entry.repositoryDirectory.getAbsolutePath().equals("")) {
                app.getMessages().showBitKeeperRootMissing();
                return false;
            }
        }
        
        return true;
    }
}
