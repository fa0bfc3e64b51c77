/*
 * Editor pane that applies TextAntialiasing's non-Mac hint before painting and records the
 * clipboard in ClipboardHistory after each copy or cut.
 */
import java.awt.Graphics;

import javax.swing.JEditorPane;

public class NotifyingEditorPane extends JEditorPane
{
    public NotifyingEditorPane ()
    {
    }

    public NotifyingEditorPane (String type, String text)
    {
        super(type, text);
    }

    public void paint (Graphics g)
    {
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }

    public void copy ()
    {
        super.copy();
        // Runs after the copy, so the history sees the new clipboard.
        ClipboardHistory.getInstance().recordCurrentClipboard();
    }
    
    public void cut ()
    {
        super.cut();
        ClipboardHistory.getInstance().recordCurrentClipboard();
    }
}
