/*
 * Shows the editor's insert or overwrite mode beside its cursor position in a single bar. The mode
 * label sits on the left at a fixed width wide enough for either text, and the cursor-position
 * label takes the remaining width. The bar registers as an overwrite-mode listener on the attached
 * editor and updates the label text on each change.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Component showing the insert/overwrite mode and the cursor position of a <code>CodeEditor</code>.
 */
public class IndicatorBar extends JComponent implements OverwriteModeListener {
    /**
     * Static accessors through which the anonymous layout manager reaches the two labels.
     */
    public static CursorPositionLabel getIndicatorPanel(IndicatorBar o){return o.indicatorPanel;}
    public static NonFocusableLabel getModeLabel(IndicatorBar o){return o.modeLabel;}

    private CodeEditor editor;
    private CursorPositionLabel indicatorPanel;
    private NonFocusableLabel modeLabel;

    /** Creates a new instance of IndicatorBar */
    public IndicatorBar() {
        setLayout(new LayoutManager() {

            public void addLayoutComponent(String name, Component comp) {
            }

            public void removeLayoutComponent(Component comp) {
            }

            // Widths add up and the height is the taller of the two labels. For example, with
            // insets of 2, an indicator of 100x16 and a mode label of 70x18, the result is 174x22.
            public Dimension preferredLayoutSize(Container parent) {
                Insets insets = parent.getInsets();
                int width = insets.left + insets.right;
                int height = insets.top + insets.bottom;
                Dimension d = getIndicatorPanel(IndicatorBar.this).getPreferredSize();
                height += d.height;
                width += d.width;
                d = getModeLabel(IndicatorBar.this).getPreferredSize();
                height = Math.max(height, insets.top + insets.bottom + d.height);
                width += d.width;
                return new Dimension(width, height);
            }

            public Dimension minimumLayoutSize(Container parent) {
                return preferredLayoutSize(parent);
            }

            public void layoutContainer(Container parent) {
                Rectangle bounds = new Rectangle(parent.getSize());
                Insets insets = parent.getInsets();
                bounds.x = insets.left;
                bounds.y = insets.top;
                bounds.width -= insets.left + insets.right;
                bounds.height -= insets.top + insets.bottom;
                Dimension d1 = getIndicatorPanel(IndicatorBar.this).getPreferredSize();
                Dimension d2 = getModeLabel(IndicatorBar.this).getPreferredSize();
                // The mode label gets its preferred width and the full height. When no width is
                // left for the indicator, it is given empty bounds instead of a negative size.
                getModeLabel(IndicatorBar.this).setBounds(bounds.x, bounds.y, d2.width, bounds.height);
                bounds.x += d2.width;
                bounds.width -= d2.width;
                if(bounds.width > 0) {
                    getIndicatorPanel(IndicatorBar.this).setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
                } else
                    getIndicatorPanel(IndicatorBar.this).setBounds(0, 0, 0, 0);
            }
        });
        modeLabel = new NonFocusableLabel();
        modeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // size the label to fit the wider of both mode texts
        modeLabel.setText("OVERWRITE");
        Dimension d = modeLabel.getPreferredSize();
        modeLabel.setText("INSERT");
        Dimension d1 = modeLabel.getPreferredSize();
        if(d1.width > d.width) d.width = d1.width;
        modeLabel.setPreferredSize(d);
        indicatorPanel = new CursorPositionLabel();
        add(modeLabel);
        add(indicatorPanel);
    }

    /**
     * Attaches the bar to the given editor, which may be null.
     */
    public void setEditor(CodeEditor e) {
        // Detaches from the previous editor first, so mode changes there no longer update this
        // bar.
        if (editor != null)
            editor.removeOverwriteModeListener(this);
        editor = e;
        indicatorPanel.setEditor(editor);
        if (editor != null) {
            editor.addOverwriteModeListener(this);
            // Shows the new editor's current mode at once instead of waiting for its first change
            // event.
            updateModeText(editor.isOverwriteMode());
        }
    }

    private void updateModeText(boolean overwrite) {
        modeLabel.setText(overwrite?"OVERWRITE":"INSERT");
    }

    public void onOverwriteModeChanged(boolean overwrite) {
        updateModeText(overwrite);
    }
}
