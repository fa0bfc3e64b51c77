import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * A browser of the analysis results: the inspection results, the TODO entries or the problems of
 * the project's files, one row each as {File, line, column, end line, end column, text}, lines and
 * columns counting from 1. A double click, or next and previous, shows the result in its editor.
 */
public class InspectionBrowser extends JPanel {
  /** The icons of the browser's rows; a subclass gives the icon of its kind of result. */
  public class ActionBase {
    protected final AppContext application;

    public ActionBase(AppContext application) {
      this.application = application;
    }

    public Icon getIcon() {
      return application.getComponentStyle().getIcon("inspectionbrowser-" + name);
    }
  }

  private final AppContext window;
  private final String name;
  private final JList list = new JList();
  private Vector rows = new Vector();
  private ActionBase icons;

  public InspectionBrowser(AppContext window, String name) {
    super(new BorderLayout());
    this.window = window;
    this.name = name;
    icons = new ActionBase(window);
    list.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
        super.getListCellRendererComponent(l, text((Object[])value), index, selected, focus);
        setIcon(icons.getIcon());
        return this;
      }
    });
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && list.getSelectedIndex() != -1) show(list.getSelectedIndex());
      }

      public void mousePressed(MouseEvent e) {
        popup(e);
      }

      public void mouseReleased(MouseEvent e) {
        popup(e);
      }

      private void popup(MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());
        if (!e.isPopupTrigger() || index == -1) return;
        list.setSelectedIndex(index);
        JPopupMenu menu = fixes(index);
        if (menu != null) menu.show(list, e.getX(), e.getY());
      }
    });
    add(new JScrollPane(list), BorderLayout.CENTER);
  }

  public String getName() {
    return name;
  }

  public void setIcons(ActionBase icons) {
    this.icons = icons;
  }

  /** The row as "File.java:12: text", the text without its markup. */
  public static String text(Object[] row) {
    return ((File)row[0]).getName() + ":" + row[1] + ": " + ((String)row[5]).replaceAll("</?C>", "");
  }

  public void setResults(Vector rows) {
    this.rows = rows;
    list.setListData(rows);
  }

  public Vector getResults() {
    return rows;
  }

  public int getSelectedIndex() {
    return list.getSelectedIndex();
  }

  /** Selects the next or previous result, after the last or before the first the first or last. */
  public void next(boolean forward) {
    if (rows.isEmpty()) return;
    int index = list.getSelectedIndex();
    index = index == -1 ? (forward ? 0 : rows.size() - 1) : (index + (forward ? 1 : rows.size() - 1)) % rows.size();
    show(index);
  }

  /** The quick fixes that the result offers, each applied by the code jobs; null for none. */
  public JPopupMenu fixes(int index) {
    Object[] row = (Object[])rows.elementAt(index);
    if (row.length < 8 || ((String[])row[6]).length == 0) return null;
    final String[] labels = (String[])row[6];
    final int[] entry = (int[])row[7];
    JPopupMenu menu = new JPopupMenu();
    for (int k = 0; k < labels.length; k++) {
      final int fix = k;
      menu.add(new JMenuItem(labels[k])).addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          window.getCodeJobs().quickFix(entry[0], entry[2] == 1, entry[1], fix, labels[fix]);
        }
      });
    }
    return menu;
  }

  private void show(int index) {
    list.setSelectedIndex(index);
    list.ensureIndexIsVisible(index);
    Object[] row = (Object[])rows.elementAt(index);
    int line = ((Integer)row[1]).intValue(), column = ((Integer)row[2]).intValue();
    int end = ((Integer)row[3]).intValue() == line ? ((Integer)row[4]).intValue() : column;
    EditorSearch.show(window, (File)row[0], line - 1, column - 1, Math.max(column, end) - 1);
  }
}
