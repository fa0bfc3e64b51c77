/*
 * Shows a search's matches as a list and opens the chosen one. showResults replaces the whole list
 * with the given matches, writes the heading with their count and asks the context to show the
 * panel. showSelected, reached by a double click or by Enter in the list, opens the selected
 * FileMatch's file at its place. reset empties both the list and the heading.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The results of a search in files, one line per match; a double click or Enter shows the match in
 * its editor. The main window shows it below the editors.
 */
public class SearchPanel extends JPanel {
    private final AppContext ctx;
    private final DefaultListModel model = new DefaultListModel();
    private final StringListView list = new StringListView(model);
    /**
     * The title is set back to this single blank by reset, never to empty text.
     */
    private final JLabel title = new NonFocusableLabel(" ");

    public SearchPanel(AppContext ctx) {
        super(new BorderLayout());
        this.ctx = ctx;
        add(title, BorderLayout.NORTH);
        add(new ViewportScrollPane(list), BorderLayout.CENTER);
        setPreferredSize(new Dimension(100, 160));
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showSelected();
                }
            }
        });
        list.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    showSelected();
                }
            }
        });
    }

    /**
     * Any earlier results are dropped first; the elements must be FileMatch objects, or
     * showSelected's cast fails.
     */
    public void showResults(String heading, List matches) {
        model.removeAllElements();
        for (int i = 0; i < matches.size(); i++) {
            model.addElement(matches.get(i));
        }
        // For the heading "Find", three matches give "Find: 3 matches" and an empty list gives
        // "Find: nothing found"; a single match reads "1 matches".
        title.setText(heading + ": " + (matches.isEmpty() ? "nothing found" : matches.size() + " matches"));
        ctx.showBrowser(this);
    }

    /**
     * Shows the selected match in its editor.
     */
    public void showSelected() {
        // Null when nothing is selected, and then nothing happens.
        FileMatch m = (FileMatch) list.getSelectedValue();
        if (m != null) {
            // FileMatch line numbers count from 1 and editor rows from 0; the selection runs from
            // the column over the match's length.
            EditorSearch.show(ctx, m.file, m.getLineNumber() - 1, m.getColumn(), m.getColumn() + m.getLength());
        }
    }

    public void reset() {
        model.removeAllElements();
        title.setText(" ");
    }
}
