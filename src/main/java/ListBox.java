/*
 * Shows a filtered list of program elements in an overlay panel and lets the caller move and read
 * the selection. setItems keeps the full list and setFilterText narrows it. Each time, refill
 * rebuilds the shown entries from both and selects the first entry. Neither the list nor its
 * scroll pane takes focus, so keys stay with the component that drives moveUp, moveDown and the
 * page moves. A double click runs the callback given to bind.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * The list of the completion and goto popups, over the editors in the main window's layered pane:
 * the program elements a popup found, those whose name holds the typed text, one selected. A
 * double click, or the popup's Enter, accepts the selected one.
 */
public class ListBox extends LayeredOverlayPanel {
    private final JList list = new JList();
    private final JScrollPane scroll = new JScrollPane(list);
    private List items = new Vector();
    private String filter = "";
    private Callback accept;
    private int visibleRows;

    public ListBox(AppContext owner) {
        super(owner, true);
        // The configured number of rows sets the list height in computeSize and is the step of the
        // page moves. Only later calls to setVisibleRows clamp it.
        visibleRows = ((Integer) owner.getApplication().getConfiguration().getValue("MEMBER_HELPER_LIST_SIZE")).intValue();
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        setBorder(BorderUtil.thickLineBorder(UIManager.getColor("MenuBar.shadow"), 1));
        list.setFocusable(false);
        scroll.setFocusable(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(l, text((ProgramElement) value), index, selected, focus);
                // A transient element gets the type icon; otherwise a volatile one gets the field
                // icon, and anything else gets the method icon.
                setIcon(ListBox.this.owner.getComponentStyle().getIcon(((ProgramElement) value).isTransient() ? "featurelistener-type"
                    : ((ProgramElement) value).isVolatile() ? "featurelistener-field" : "featurelistener-method"));
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // accept stays null until bind is called, so a double click before that does
                // nothing.
                if (e.getClickCount() == 2 && accept != null) {
                    accept.run();
                }
            }
        });
    }

    /** The line of an element: its name, parameters and type, and where it is declared. */
    static String text(ProgramElement e) {
        // Builds the entry from the signature. Then come the parameter list when parameters exist,
        // " : " and the enclosing signature for volatile or native elements, and " - " with the
        // name, or else the parent's non-empty descriptor. For example, signature "f" with
        // parameters whose enclosing signatures are "int" and "String" gives "f(int, String)".
        StringBuffer text = new StringBuffer(e.getSignature());
        if (e.getParameters() != null) {
            text.append('(');
            for (int i = 0; i < e.getParameters().size(); i++) {
                ProgramElement p = (ProgramElement) e.getParameters().get(i);
                // A parameter without an enclosing element prints as "?".
                text.append(i > 0 ? ", " : "").append(p.getEnclosing() != null ? p.getEnclosing().getSignature() : "?");
            }
            text.append(')');
        }
        if ((e.isVolatile() || e.isNative()) && e.getEnclosing() != null) {
            text.append(" : ").append(e.getEnclosing().getSignature());
        }
        if (e.getName() != null) {
            text.append(" - ").append(e.getName());
        } else if (e.getParent() != null && e.getParent().getDescriptor() != null && e.getParent().getDescriptor().length() > 0) {
            text.append(" - ").append(e.getParent().getDescriptor());
        }
        return text.toString();
    }

    public void setItems(List elements) {
        items = elements;
        refill();
    }

    /** Shows the items whose name holds the text, ignoring case. */
    public void setFilterText(String text) {
        filter = text == null ? "" : text.toLowerCase();
        refill();
    }

    private void refill() {
        Vector shown = new Vector();
        for (int i = 0; i < items.size(); i++) {
            ProgramElement e = (ProgramElement) items.get(i);
            // setFilterText lowercased the filter, so lowercasing the signature makes the match
            // ignore case. Elements without a signature are never shown.
            if (e.getSignature() != null && e.getSignature().toLowerCase().indexOf(filter) != -1) {
                shown.addElement(e);
            }
        }
        list.setListData(shown);
        // Selecting the first entry gives Enter something to accept right after each filtering.
        // When nothing matches, nothing is selected and getSelectedElement returns null.
        if (shown.size() > 0) {
            list.setSelectedIndex(0);
        }
    }

    /** The component the list belongs to, what accepting runs and the popup's kind. */
    public void bind(Component target, Callback accept, SearchMode mode) {
        this.accept = accept;
    }

    public Dimension computeSize(SearchMode mode) {
        // Each row is at least 18 pixels high. The height is one row per visible row plus 6
        // pixels; the width is 360 for completion and 520 for the other modes.
        int row = Math.max(list.getFontMetrics(list.getFont()).getHeight(), 18);
        return new Dimension(mode == SearchMode.COMPLETION_MODE ? 360 : 520, row * visibleRows + 6);
    }

    public void setVisibleRows(int rows) {
        // Clamped to 1 through 40 rows.
        visibleRows = Math.max(1, Math.min(rows, 40));
    }

    public void positionAt(Rectangle bounds) {
        showAt(bounds);
        repaint();
    }

    private void select(int index) {
        int n = list.getModel().getSize();
        if (n > 0) {
            // The target index is clamped to the list. moveUp with no selection asks for -2 and
            // lands on 0, and a page move past the end lands on the last entry. An empty list
            // ignores the move.
            index = Math.max(0, Math.min(n - 1, index));
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(index);
        }
    }

    public void moveUp() {
        select(list.getSelectedIndex() - 1);
    }

    public void moveDown() {
        select(list.getSelectedIndex() + 1);
    }

    public void movePageUp() {
        select(list.getSelectedIndex() - visibleRows);
    }

    public void movePageDown() {
        select(list.getSelectedIndex() + visibleRows);
    }

    public ProgramElement getSelectedElement() {
        return (ProgramElement) list.getSelectedValue();
    }

    public void clearSelection() {
        list.clearSelection();
    }

    /** Empties the list and takes it off the window. */
    public void clear() {
        items = new Vector();
        list.setListData(new Vector());
        // dismiss runs only while the panel is attached to a parent.
        if (getParent() != null) {
            dismiss();
        }
    }
}
