/*
 * Wraps a Swing menu item so that it can be tied to an Action. The bound action becomes the item's
 * click listener, and the item's enabled state follows the action's "enabled" property through a
 * property-change listener. Painting first applies a text antialiasing hint. applyAccelerator
 * takes a nested list of keystroke sequences and keeps an accelerator only when that list holds a
 * single one-key sequence.
 */
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.ComponentInputMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ActionMenuItem extends JMenuItem {
    private Action action;

    public ActionMenuItem(String text) {
        super(text);
    }

    public ActionMenuItem(Icon icon) {
        super(icon);
    }

    public ActionMenuItem(String text, Icon icon) {
        super(text, icon);
    }

    public ActionMenuItem(String text, Icon icon, Action a) {
        this(text, icon);
        this.bindAction(a);
    }

    public ActionMenuItem(String text, Action a) {
        this(text);
        this.bindAction(a);
    }

    public void paint(Graphics g) {
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }

    /**
     * The outer list holds sequences and each inner list holds keystrokes. Only exactly one
     * sequence of exactly one KeyStroke is kept: [[ctrl S]] sets ctrl S, while [[ctrl X, ctrl S]]
     * or an empty list clears the accelerator.
     */
    public void applyAccelerator(List _acc) {
        if ((_acc.size() != 1) || (((List) _acc.get(0)).size() != 1)) {
            this.setAccelerator(null);

            return;
        }

        super.setAccelerator((KeyStroke) ((List) _acc.get(0)).get(0));
        // Swaps the UI's window-wide input map for a new empty one. The accelerator is still set
        // on the item, but the UI input map for it holds no bindings.
        SwingUtilities.replaceUIInputMap(this,
                                         JComponent.WHEN_IN_FOCUSED_WINDOW,
                                         new ComponentInputMap(this));
    }

    /**
     * Copies the action's enabled state once here; later changes arrive through the listener added
     * just before.
     */
    private void bindAction(Action a) {
        action = a;
        this.addActionListener(a);
        a.addPropertyChangeListener(this.createEnabledSyncListener());
        this.setEnabled(a.isEnabled());
    }

    public Action getAction() {
        return action;
    }

    private PropertyChangeListener createEnabledSyncListener() {
        return new PropertyChangeListener() {
                private final ActionMenuItem item;
                {
                    item = ActionMenuItem.this;
                }
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only "enabled" events are handled, and their new value is cast to Boolean.
                    // The repaint makes the greyed or active look show at once.
                    if (evt.getPropertyName().equals("enabled")) {
                        Boolean nv = (Boolean) evt.getNewValue();
                        item.setEnabled(nv.booleanValue());
                        item.repaint();
                    }
                }
            };
    }
}
