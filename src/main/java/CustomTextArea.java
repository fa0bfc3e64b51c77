/*
 * A text area that takes its font from a fresh NonFocusableLabel, applies the non-Mac text
 * antialiasing hint to each Graphics before painting, and after every copy or cut records the
 * clipboard's current contents in the shared ClipboardHistory.
 */
import java.awt.Graphics;

import javax.swing.JTextArea;

public class CustomTextArea extends JTextArea
{

    public CustomTextArea()
    {
        super();
        this.setFont(new NonFocusableLabel().getFont());
    }

    public CustomTextArea(String text)
    {
        super(text);
        this.setFont(new NonFocusableLabel().getFont());
    }

    public void paint(Graphics g)
    {
        // The hint is set before super.paint so that the text drawn in this call already uses it.
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }

    /**
     * Copies the text in the clipboard.
     */
    public void copy()
    {
        super.copy();
        ClipboardHistory.getInstance().recordCurrentClipboard();
    }

    /**
     * Cuts the text.
     */
    public void cut()
    {
        super.cut();
        ClipboardHistory.getInstance().recordCurrentClipboard();
    }

}
