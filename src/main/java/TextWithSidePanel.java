/*
 * Panel that lays out a non-focusable label and an optional side component with a custom layout
 * manager: the side component sits at the right edge at its preferred width and full height, and
 * the label fills the rest. Setters act only when the content differs and then revalidate, and the
 * panel is a validate root, so revalidation stops here.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** A text label with an optional component on its right side. */
public class TextWithSidePanel extends JPanel {
    public NonFocusableLabel textField;
    public JComponent sideComponent = null;

    /**
     * Shared by every instance and not final; it is added to the preferred and minimum widths.
     */
    public static int GAP = 5;

    public TextWithSidePanel() {
        super();
        this.setLayout(new LayoutManager() {
            public void addLayoutComponent(String x, Component y) {
            }

            public void removeLayoutComponent(Component x) {
            }

            // Width is insets plus GAP plus the label's and the side component's widths; height is
            // insets plus the label's height only, so a taller side component is not accounted
            // for.
            public Dimension preferredLayoutSize(Container parent) {
                Insets insets = parent.getInsets();
                int w = insets.left + insets.right + GAP;                
                int h = insets.top + insets.bottom;
                Dimension d = textField.getPreferredSize();
                h += d.height;
                w += d.width;
                if (sideComponent != null) {
                    w += sideComponent.getPreferredSize().width;
                }
                return new Dimension(w, h);
            }

            public Dimension minimumLayoutSize(Container parent) {
                Insets insets = parent.getInsets();
                int w = insets.left + insets.right + GAP;
                int h = insets.top + insets.bottom;
                Dimension d = textField.getMinimumSize();
                h += d.height;
                w += d.width;
                if (sideComponent != null) {
                    w += sideComponent.getMinimumSize().width;
                }
                return new Dimension(w, h);
            }

            public void layoutContainer(Container parent) {
                Rectangle bounds = new Rectangle(parent.getSize());
                Insets insets = parent.getInsets();
                bounds.x = insets.left;
                bounds.y = insets.top;
                bounds.width -= insets.left + insets.right;
                bounds.height -= insets.top + insets.bottom;
                // With no insets, a 200-pixel-wide panel and a side component preferring 50 put
                // the side component at x 150 with width 50 and the label at x 0 with width 150.
                if (sideComponent != null) {
                    Dimension d = sideComponent.getPreferredSize();
                    // When the panel is narrower than the side component's preferred width, the
                    // side component takes the whole area and the label gets zero size.
                    if (bounds.width < d.width) {
                        // no space
                        sideComponent.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
                        bounds.width = 0;
                        bounds.height = 0;
                    } else {                            
                        bounds.width -= d.width;
                        int x = bounds.x + bounds.width;
                        sideComponent.setBounds(x, bounds.y, d.width, bounds.height);
                    }
                }
                textField.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        });
        this.setOpaque(true);
        this.setBorder(BorderUtil.emptyBorder(2, 0, 0, 0));

        // create text field
        this.textField = new NonFocusableLabel();
        this.textField.setBorder(BorderUtil.emptyBorder(2, 6, 2, 1));
        this.add(this.textField);
    }

    public void setText(String text) {
        // Unchanged text causes no relayout; a change invalidates the label and revalidates the
        // panel.
        if (!this.textField.getText().equals(text)) {
            this.textField.setText(text);
            this.textField.invalidate();
            this.revalidate();
            this.repaint();
        }
    }

    public void setSideComponent(JComponent component) {
        // Compared by identity; the old component is removed before the new one is added, so the
        // panel holds at most one side component.
        if (component != this.sideComponent) {
            if (this.sideComponent != null) {
                this.remove(this.sideComponent);
            }
            if (component != null) {
                this.add(component);
            }
            this.sideComponent = component;
            this.revalidate();
            this.repaint();
        }
    }

    /**
     * Returning true keeps revalidate calls from reaching the parent, so a change in this panel's
     * preferred size does not re-layout its container.
     */
    public boolean isValidateRoot() {
        return true;
    }    
}
