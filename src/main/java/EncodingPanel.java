/*
 * Options page with two combo boxes, file encoding and output window encoding, each listing every
 * charset name the JVM reports. onAction loads the session's values and remembers the file
 * encoding; onChange writes both values back. While the process controller reports a nonzero
 * state, a different file encoding is refused and the box reverts to the remembered one.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

public class EncodingPanel extends ModulePanel {
    private ThemedComboBox fileEncodingBox;
    private ThemedComboBox outputEncodingBox;
    /**
     * Last file encoding loaded or saved; it is the reference both for reverting and for detecting
     * a change.
     */
    private String savedFileEncoding;

    public EncodingPanel(AppContext context, OptionsNode root) {
        super(context, root, "Encoding");
        
        // availableCharsets is sorted by canonical name, and the one array built here backs both
        // boxes.
        Set charSets = Charset.availableCharsets().keySet();
        Object[] items = new Object[charSets.size()];

        Iterator i = charSets.iterator();
        for (int j = 0; j < items.length; j++)
            items[j] = i.next();

        fileEncodingBox = new ThemedComboBox(items);
        fileEncodingBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() != ItemEvent.SELECTED)
                    return;
                // Reverting fires another SELECTED event, but the value then equals
                // savedFileEncoding, so it does not loop.
                if (!fileEncodingBox.getSelectedItem().equals(savedFileEncoding)
                        && context.getProcessController().getProcessState() != 0) {
                    fileEncodingBox.hidePopup();
                    fileEncodingBox.setSelectedItem(savedFileEncoding);
                    fileEncodingBox.repaint();
                }
            }                    
        });

        outputEncodingBox = new ThemedComboBox(items);

        setLayout(new GridBagLayout());
        
        add(new NonFocusableLabel("File encoding"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 10, 10), 0, 0));

        add(fileEncodingBox,
            new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 10, 2), 0, 0));

        add(new NonFocusableLabel("Output window encoding"),
            new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 2, 10), 0, 0));

        add(outputEncodingBox,
            new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 2, 2), 0, 0));

        // This filler has weighty 1, so it takes the spare height and keeps the two rows at the
        // top.
        add(new NonFocusablePanel(),
            new GridBagConstraints(1, 2, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 2, 2), 0, 0));
    }

    public void onAction(AntTaskEntry session) {
        // Names are made canonical so that they match entries in the boxes.
        savedFileEncoding = AntTaskEntry.canonicalCharset(session.fileEncoding);
        fileEncodingBox.setSelectedItem(savedFileEncoding);
        outputEncodingBox.setSelectedItem(AntTaskEntry.canonicalCharset(session.outputEncoding));
    }

    public void onChange(AntTaskEntry session) {
        session.fileEncoding = (String) fileEncodingBox.getSelectedItem();
        session.outputEncoding = (String) outputEncodingBox.getSelectedItem();

        // The classpath manager reapplies changes only when the file encoding actually changed and
        // the state is 0.
        if (!savedFileEncoding.equals(session.fileEncoding)
                && app.getProcessController().getProcessState() == 0)
            app.getApplication().getClasspathManager().applyChanges();

        savedFileEncoding = session.fileEncoding;
    }

    /**
     * Same check as the item listener, but a refused change is also reported: after reverting, it
     * returns false.
     */
    public boolean isApplicable(AntTaskEntry session) {
        if (!fileEncodingBox.getSelectedItem().equals(savedFileEncoding)
                && app.getProcessController().getProcessState() != 0) {
            fileEncodingBox.hidePopup();
            fileEncodingBox.setSelectedItem(savedFileEncoding);
            fileEncodingBox.repaint();

            return false;
        }

        return true;
    }
}
