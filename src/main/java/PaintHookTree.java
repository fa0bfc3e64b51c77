/*
 * JTree that passes each Graphics through TextAntialiasing.applyNonMacHint before the normal tree
 * painting.
 */
import java.awt.Graphics;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class PaintHookTree extends JTree {
    public PaintHookTree() {
    }

    public PaintHookTree(TreeModel model) {
        super(model);
    }

    public void paint(Graphics g) {
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }
}
