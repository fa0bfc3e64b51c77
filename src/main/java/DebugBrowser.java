import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The debugger's views in the main window: the debuggee's threads, the call stack of the current
 * thread, the variables of the selected frame, the watches, and the loaded classes whose static
 * fields join the variables when one is chosen. Objects open into their fields and show their
 * toString, arrays into their elements, and arrays longer than the split size into ranges.
 * DebugController hands the debuggee's answers in from any thread.
 */
public class DebugBrowser extends JPanel {
    private final AppContext context;
    private final DebugController controller;
    private final JList threads = new JList();
    private final JList frames = new JList();
    private final JList classes = new JList();
    private final DefaultMutableTreeNode variables = new DefaultMutableTreeNode();
    private final DefaultMutableTreeNode watches = new DefaultMutableTreeNode();
    private final JTree variableTree = new JTree(variables);
    private final JTree watchTree = new JTree(watches);
    private final JTabbedPane values = new JTabbedPane();
    private final JLabel status = new JLabel(" ");
    /** The source locations of the shown frames, as they come in. */
    private final HashMap locations = new HashMap();
    /** The tree nodes whose fields, elements or toString were asked for. */
    private final Vector pending = new Vector();
    /** Set while the lists are filled here, so that their selection events are not the user's. */
    private boolean updating;
    /** The frame to select when the frames come: the user's choice, else the top one. */
    private int wanted;

    /** A row of the variable and watch trees: a name and its value, or a range of an array. */
    private static class Row {
        final String name;
        TypedValue value;
        String label;
        NameExpression watch;
        int from = -1, count;

        Row(String name, TypedValue value) {
            this.name = name;
            this.value = value;
        }

        public String toString() {
            if (from != -1 || (value == null && watch == null)) {
                return name;
            }
            String text = name + " = " + (value == null ? "?" : value.toString());
            return label == null ? text : text + " \"" + label + "\"";
        }
    }

    public DebugBrowser(AppContext context, DebugController controller) {
        super(new BorderLayout());
        this.context = context;
        this.controller = controller;
        JSplitPane stack = new SplitContainer.KeylessSplitPane(JSplitPane.VERTICAL_SPLIT, titled(threads, "Threads"), titled(frames, "Call stack"));
        values.addTab("Variables", new JScrollPane(variableTree));
        values.addTab("Watches", new JScrollPane(watchTree));
        values.addTab("Classes", new JScrollPane(classes));
        add(status, BorderLayout.NORTH);
        add(new SplitContainer.KeylessSplitPane(JSplitPane.VERTICAL_SPLIT, stack, values), BorderLayout.CENTER);
        setPreferredSize(new Dimension(300, 400));
        JTree[] trees = {variableTree, watchTree};
        for (int i = 0; i < trees.length; i++) {
            trees[i].setRootVisible(false);
            trees[i].setShowsRootHandles(true);
            trees[i].addTreeWillExpandListener(new TreeWillExpandListener() {
                public void treeWillExpand(TreeExpansionEvent e) {
                    open((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
                }

                public void treeWillCollapse(TreeExpansionEvent e) {
                }
            });
        }
        threads.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, ((DebuggerThreadInfo) value).getThreadName(), index, selected, focus);
            }
        });
        frames.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, frameText((ObjectHandle) value), index, selected, focus);
            }
        });
        threads.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!updating && !e.getValueIsAdjusting() && threads.getSelectedValue() != null) {
                    DebugBrowser.this.controller.setCurrentThreadView((DebuggerThreadInfo) threads.getSelectedValue());
                }
            }
        });
        frames.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The frames are read again: invoking toString on the thread ended the ids shown.
                if (!updating && !e.getValueIsAdjusting() && frames.getSelectedValue() != null) {
                    wanted = frames.getSelectedIndex();
                    DebugBrowser.this.controller.setCurrentThreadAndUpdate(DebugBrowser.this.controller.getCurrentThread());
                }
            }
        });
        classes.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!updating && !e.getValueIsAdjusting() && classes.getSelectedValue() != null) {
                    DebugBrowser.this.controller.sendCommand((String) classes.getSelectedValue());
                }
            }
        });
        values.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (values.getSelectedIndex() == 2) {
                    DebugBrowser.this.controller.requestResume();
                }
            }
        });
    }

    private static JScrollPane titled(JList list, String title) {
        JScrollPane pane = new JScrollPane(list);
        pane.setBorder(BorderUtil.titledBorder(title));
        pane.setPreferredSize(new Dimension(300, 120));
        return pane;
    }

    private String frameText(ObjectHandle frame) {
        SourceFileRef location = (SourceFileRef) locations.get(frame);
        String text = frame.getInfo().getSimpleClassName() + "." + frame.getInfo().getMethodName();
        return location == null ? text : text + " (" + location.getFileName() + ":" + location.getNumber() + ")";
    }

    /**
     * Runs the job on the event thread: now when called there, else later.
     */
    private static void later(Runnable job) {
        if (SwingUtilities.isEventDispatchThread()) {
            job.run();
        } else {
            SwingUtilities.invokeLater(job);
        }
    }

    // The current thread and its call stack.

    public void setItems(final DebuggerThreadInfo[] list, final boolean select) {
        later(new Runnable() {
            public void run() {
                DebuggerThreadInfo current = controller.getCurrentThread();
                updating = true;
                threads.setListData(list);
                threads.setSelectedValue(current, true);
                updating = false;
                if (select && current == null && list.length > 0) {
                    controller.setCurrentThreadView(list[0]);
                } else if (current != null) {
                    controller.setCurrentThreadAndUpdate(current);
                }
            }
        });
    }

    public void showCurrentThread() {
        DebuggerThreadInfo current = controller.getCurrentThread();
        updating = true;
        threads.setSelectedValue(current, true);
        updating = false;
        if (current == null) {
            resetView();
        } else {
            controller.setCurrentThreadAndUpdate(current);
        }
    }

    /**
     * The frames of a thread: those of the current thread are shown, the wanted one selected, and
     * the watches are evaluated again.
     */
    public void replaceChildren(final DebuggerThreadInfo thread, final ObjectHandle[] list) {
        later(new Runnable() {
            public void run() {
                if (!thread.equals(controller.getCurrentThread())) {
                    return;
                }
                int index = list == null ? 0 : Math.min(wanted, list.length - 1);
                wanted = 0;
                updating = true;
                locations.clear();
                frames.setListData(list == null ? new ObjectHandle[0] : list);
                frames.setSelectedIndex(index);
                updating = false;
                for (int i = 0; list != null && i < list.length; i++) {
                    controller.sendStackFrame(list[i]);
                }
                if (list != null && list.length > 0) {
                    clear(variables);
                    controller.requestFrameUpdate(list[index]);
                }
                for (int i = 0; i < watches.getChildCount(); i++) {
                    controller.sendExpression(row(watches.getChildAt(i)).watch);
                }
            }
        });
    }

    /**
     * A frame's source location: it labels the frame, and the editor shows where a frame below
     * the top one that the user chose stands.
     */
    public void attach(final ObjectHandle frame, final SourceFileRef location) {
        later(new Runnable() {
            public void run() {
                if (location == null) {
                    return;
                }
                locations.put(frame, location);
                frames.repaint();
                if (frames.getSelectedIndex() > 0 && frame.equals(frames.getSelectedValue())) {
                    context.getSourceView().showLocation(location.getPath(), location.getNumber());
                }
            }
        });
    }

    public void showLocation(SourceFileRef location) {
        status.setText(location == null ? " " : "Stopped at " + location.getPath() + ":" + location.getNumber());
    }

    /**
     * The location, the stack and the values go, as the debuggee runs on; the watches keep their
     * expressions.
     */
    public void resetView() {
        later(new Runnable() {
            public void run() {
                updating = true;
                frames.setListData(new ObjectHandle[0]);
                updating = false;
                locations.clear();
                clear(variables);
                showLocation(null);
                for (int i = 0; i < watches.getChildCount(); i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) watches.getChildAt(i);
                    setValue(node, null);
                }
            }
        });
    }

    /**
     * Every view is emptied: the session ended or failed.
     */
    public void refreshAll() {
        later(new Runnable() {
            public void run() {
                resetView();
                updating = true;
                threads.setListData(new DebuggerThreadInfo[0]);
                classes.setListData(new String[0]);
                updating = false;
            }
        });
    }

    // The variables, fields, array elements and static fields.

    public void addHandler(final ObjectHandle frame, final String[] names, final TypedValue[] list) {
        later(new Runnable() {
            public void run() {
                if (frame.equals(frames.getSelectedValue())) {
                    fill(variables, names, list, 0);
                }
            }
        });
    }

    /**
     * The static fields of a class, as a group after the variables.
     */
    public void addGroup(final String className, final String[] names, final TypedValue[] list) {
        later(new Runnable() {
            public void run() {
                for (int i = variables.getChildCount() - 1; i >= 0; i--) {
                    if (row(variables.getChildAt(i)).name.equals(className) && row(variables.getChildAt(i)).value == null) {
                        model(variables).removeNodeFromParent((DefaultMutableTreeNode) variables.getChildAt(i));
                    }
                }
                DefaultMutableTreeNode group = new DefaultMutableTreeNode(new Row(className, null));
                model(variables).insertNodeInto(group, variables, variables.getChildCount());
                fill(group, names, list, 0);
                values.setSelectedIndex(0);
            }
        });
    }

    public void addGroupEntry(final TypedValue parent, final String[] names, final TypedValue[] list) {
        later(new Runnable() {
            public void run() {
                DefaultMutableTreeNode node = take(parent, -1);
                if (node != null) {
                    fill(node, names, list, 0);
                }
            }
        });
    }

    public void insertEntry(final TypedValue parent, final TypedValue[] list, final int index) {
        later(new Runnable() {
            public void run() {
                DefaultMutableTreeNode node = take(parent, index);
                if (node != null) {
                    fill(node, null, list, index);
                }
            }
        });
    }

    public void setLabel(final TypedValue value, final String label) {
        later(new Runnable() {
            public void run() {
                DefaultMutableTreeNode[] roots = {variables, watches};
                for (int i = 0; i < roots.length; i++) {
                    for (Enumeration e = roots[i].depthFirstEnumeration(); e.hasMoreElements();) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                        if (node.getUserObject() instanceof Row && row(node).from == -1 && value.equals(row(node).value)) {
                            row(node).label = label;
                            model(node).nodeChanged(node);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks for what a node opens into: an object's fields and toString, an array's elements, or
     * the ranges of a long array.
     */
    private void open(DefaultMutableTreeNode node) {
        if (node.getUserObject() instanceof Row && node.getChildCount() == 1
            && !(((DefaultMutableTreeNode) node.getFirstChild()).getUserObject() instanceof Row) && !pending.contains(node)) {
            Row row = row(node);
            int split = ((Integer) context.getApplication().getConfiguration().getValue("DEBUGGING_MAXIMUM_ARRAY_ELEMENTS")).intValue();
            if (row.value.isReference()) {
                pending.addElement(node);
                controller.sendVariable(row.value);
                controller.requestVariableUpdate(row.value);
            } else if (row.from != -1) {
                pending.addElement(node);
                controller.sendVariableRange(row.value, row.from, row.count);
            } else if (split <= 0 || row.value.getArrayLength() <= split) {
                pending.addElement(node);
                controller.sendVariableRange(row.value, 0, row.value.getArrayLength());
            } else {
                node.removeAllChildren();
                for (int from = 0; from < row.value.getArrayLength(); from += split) {
                    int count = Math.min(split, row.value.getArrayLength() - from);
                    Row range = new Row("[" + from + ".." + (from + count - 1) + "]", row.value);
                    range.from = from;
                    range.count = count;
                    node.add(node(range));
                }
                model(node).nodeStructureChanged(node);
            }
        }
    }

    /**
     * The node that waits for the fields (from -1) or the elements from the index of the value.
     */
    private DefaultMutableTreeNode take(TypedValue value, int from) {
        for (int i = 0; i < pending.size(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) pending.elementAt(i);
            Row row = row(node);
            boolean root = node.getRoot() == variables || node.getRoot() == watches;
            if (root && value.equals(row.value) && (from == -1 ? row.value.isReference() : Math.max(row.from, 0) == from)) {
                pending.removeElementAt(i);
                return node;
            }
        }
        return null;
    }

    /**
     * The node's children become the values, named by the names or, without them, as the array
     * elements from the index.
     */
    private void fill(DefaultMutableTreeNode node, String[] names, TypedValue[] list, int index) {
        node.removeAllChildren();
        for (int i = 0; list != null && i < list.length; i++) {
            node.add(node(new Row(names == null ? "[" + (index + i) + "]" : names[i], list[i])));
        }
        model(node).nodeStructureChanged(node);
        if (node == variables) {
            for (int i = 0; i < pending.size(); i++) {
                if (((DefaultMutableTreeNode) pending.elementAt(i)).getRoot() != watches) {
                    pending.removeElementAt(i--);
                }
            }
        }
    }

    private void clear(DefaultMutableTreeNode root) {
        fill(root, new String[0], new TypedValue[0], 0);
    }

    private DefaultMutableTreeNode node(Row row) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(row);
        if (row.value != null && (row.value.isReference() || (row.value.isArray() && row.value.getArrayLength() > 0))) {
            node.add(new DefaultMutableTreeNode("..."));
        }
        return node;
    }

    private static Row row(Object node) {
        return (Row) ((DefaultMutableTreeNode) node).getUserObject();
    }

    private DefaultTreeModel model(DefaultMutableTreeNode node) {
        return (DefaultTreeModel) (node.getRoot() == watches ? watchTree : variableTree).getModel();
    }

    // The watches and the loaded classes.

    /**
     * Adds the watch, and evaluates it when the debuggee stands.
     */
    public void addWatch(String text, NameExpression watch) {
        Row row = new Row(text, null);
        row.watch = watch;
        watches.add(new DefaultMutableTreeNode(row));
        model(watches).nodeStructureChanged(watches);
        values.setSelectedIndex(1);
        controller.sendExpression(watch);
    }

    /**
     * The value of a watch; null when it cannot be found in the current frame.
     */
    public void evaluate(final NameExpression watch, final TypedValue value) {
        later(new Runnable() {
            public void run() {
                for (int i = 0; i < watches.getChildCount(); i++) {
                    if (row(watches.getChildAt(i)).watch == watch) {
                        setValue((DefaultMutableTreeNode) watches.getChildAt(i), value);
                    }
                }
            }
        });
    }

    private void setValue(DefaultMutableTreeNode node, TypedValue value) {
        Row row = row(node);
        row.value = value;
        row.label = null;
        DefaultMutableTreeNode fresh = node(row);
        node.removeAllChildren();
        if (fresh.getChildCount() > 0) {
            node.add((DefaultMutableTreeNode) fresh.getFirstChild());
        }
        model(node).nodeStructureChanged(node);
    }

    /** Keeps the watches' expressions with the project. */
    public void saveState() {
        String[] texts = new String[watches.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = row(watches.getChildAt(i)).name;
        }
        ProjectInfo.keepState(context, "watches", texts);
    }

    /** The watches become those that the project kept; they are evaluated when the debuggee stands. */
    public void loadState() {
        String[] texts = ProjectInfo.stateOf(context, "watches");
        watches.removeAllChildren();
        for (int i = 0; i < texts.length; i++) {
            Row row = new Row(texts[i], null);
            row.watch = NameExpression.parse(texts[i]);
            watches.add(new DefaultMutableTreeNode(row));
        }
        model(watches).nodeStructureChanged(watches);
    }

    /**
     * The loaded classes' type signatures; the classes are listed by name.
     */
    public void addNames(final String[] names) {
        later(new Runnable() {
            public void run() {
                Vector list = new Vector();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].startsWith("L") && names[i].endsWith(";")) {
                        list.addElement(names[i].substring(1, names[i].length() - 1).replace('/', '.'));
                    }
                }
                Collections.sort(list);
                updating = true;
                classes.setListData(list);
                updating = false;
            }
        });
    }
}
