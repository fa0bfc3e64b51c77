import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A one-line hint over the editor, such as the parameters of the method whose arguments are being
 * typed; the popups clear it when they close.
 */
public class HintBar extends LayeredOverlayPanel {
    private final JLabel label = new JLabel();

    public HintBar(AppContext owner) {
        super(owner, true);
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
        setBackground(UIManager.getColor("ToolTip.background"));
        setBorder(BorderUtil.thickLineBorder(UIManager.getColor("MenuBar.shadow"), 1));
    }

    /** Shows the text with its top left corner at x, y of the layered pane. */
    public void show(String text, int x, int y) {
        label.setText(" " + text + " ");
        showAt(new Rectangle(x, y, getPreferredSize().width, getPreferredSize().height));
        repaint();
    }

    public void clear() {
        if (getParent() != null) {
            dismiss();
        }
    }
}
