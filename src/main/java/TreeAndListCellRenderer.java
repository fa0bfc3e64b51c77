/*
 * Renders files and folders for both a JTree and a JList with one shared component that every call
 * reconfigures and returns, so a returned component reflects only the latest cell. Both entry
 * points funnel into configure, which picks an icon and a name from the node's type and state,
 * then sets colours from UIManager keys by selection and focus. Icons are supplied beforehand
 * through the setters and a per-type table; an icon left unset is passed on as null.
 */
import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public class TreeAndListCellRenderer extends NoOpComponent implements TreeCellRenderer, ListCellRenderer {
    private FileSystem host;
    private Icon expandedIcon;
    private Icon collapsedIcon;
    private Icon selectedIcon;
    private Icon unselectedIcon;
    private Icon selectedSpecialIcon;
    private Icon specialIcon;
    private Icon defaultIcon;
    private Hashtable iconsByType;
    private Icon leafIcon;
    private String prefix = "";
    private boolean rowHeightSet;

    public TreeAndListCellRenderer(FileSystem host) {
        this.host = host;
        iconsByType = new Hashtable();
        setFont(UIManager.getFont("Tree.font"));
        return;
    }

    public void setIconForType(int type, Icon icon) {
        // Keys are boxed ints, matched against an entry's getFileType() in configure. A later call
        // for the same type replaces the icon.
        iconsByType.put(new Integer(type), icon);
        return;
    }

    public void setExpandedIcon(Icon expandedIcon) {
        this.expandedIcon = expandedIcon;
        return;
    }

    public void setCollapsedIcon(Icon collapsedIcon) {
        this.collapsedIcon = collapsedIcon;
        return;
    }

    public void setSelectedIcon(Icon selectedIcon) {
        this.selectedIcon = selectedIcon;
        return;
    }

    public void setUnselectedIcon(Icon unselectedIcon) {
        this.unselectedIcon = unselectedIcon;
        return;
    }

    public void setSelectedSpecialIcon(Icon selectedSpecialIcon) {
        this.selectedSpecialIcon = selectedSpecialIcon;
        return;
    }

    public void setSpecialIcon(Icon specialIcon) {
        this.specialIcon = specialIcon;
        return;
    }

    public void setDefaultIcon(Icon defaultIcon) {
        this.defaultIcon = defaultIcon;
        return;
    }

    public void setLeafIcon(Icon leafIcon) {
        this.leafIcon = leafIcon;
        return;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        return;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focused) {
        if (value instanceof FolderNode) {
            // A folder counts as a leaf when its kind is 1; JTree's own leaf flag is not
            // consulted.
            configure(tree, ((FolderNode) value).getItem(), selected, expanded, ((FolderNode) value).getKind() == 1);
        } else if (value instanceof ItemNode) {
            // Values of any other type skip configure, so the component still shows whatever the
            // previous cell set.
            configure(tree, ((ItemNode) value).getItem(), selected, expanded, false);
        }
        if (!rowHeightSet) {
            // Done once, from the first rendered cell: a preferred height of 20 gives rows of 24
            // pixels.
            tree.setRowHeight((int) (getPreferredSize().height * 1.2));
            rowHeightSet = true;
        }
        return this;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
        // Lists never use expanded or leaf icons, and a non-null value that is not a NamedNode
        // throws ClassCastException.
        configure(list, (NamedNode) value, selected, false, false);
        return this;
    }

    public void configure(JComponent component, NamedNode namedNode, boolean selected, boolean expanded, boolean leaf) {
        String name;
        Icon icon;
        if (namedNode instanceof FileContainer) {
            FileContainer directoryNode = (FileContainer) namedNode;
            name = directoryNode.getName();
            // Order of checks matters: the leaf icon wins over the drive and archive rules.
            if (leaf) {
                icon = leafIcon;
            } else if (directoryNode.getParent() instanceof DiskDrivesRoot) {
                icon = expanded ? expandedIcon : collapsedIcon;
            } else {
                if (directoryNode instanceof ZipFileNode || directoryNode instanceof ZipContainer) {
                    // For archive nodes the special icon pair is chosen by the expanded flag, not
                    // by selection.
                    icon = expanded ? selectedSpecialIcon : specialIcon;
                } else {
                    icon = expanded ? selectedIcon : unselectedIcon;
                }
            }
        } else if (namedNode instanceof AbstractFileEntry) {
            AbstractFileEntry dataElement = (AbstractFileEntry) namedNode;
            name = dataElement.getName();
            icon = defaultIcon;
            // Type 0 always uses the default icon; other types use it only when no icon was
            // registered for them.
            if (dataElement.getFileType() != 0) {
                Integer dataTypeNumber = new Integer(dataElement.getFileType());
                if (iconsByType.containsKey(dataTypeNumber)) {
                    icon = (Icon) iconsByType.get(dataTypeNumber);
                }
            }
        } else {
            // A null node also lands here, since instanceof is false for null.
            icon = null;
            name = "???";
        }
        if (selected) {
            setPaintBackground(true);
            // Focus is checked on the whole tree or list, so a selected row looks inactive
            // whenever that component lacks focus.
            if (component.hasFocus()) {
                setForeground(UIManager.getColor("TextField.selectionForeground"));
                setBackground(UIManager.getColor("TextField.selectionBackground"));
            } else {
                setForeground(UIManager.getColor("TextField.foreground"));
                setBackground(UIManager.getColor("TextField.inactiveBackground"));
            }
        } else {
            // Background painting is turned off for unselected cells, while the colours are still
            // reset for the next call.
            setPaintBackground(false);
            setForeground(UIManager.getColor("TextField.foreground"));
            setBackground(UIManager.getColor("TextField.background"));
        }
        setContent(icon, name);
        return;
    }
}
