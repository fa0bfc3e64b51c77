/*
 * Header bar that shows one line of message text in an inner label without background painting.
 * Font calls are passed to that label, so the font applies to the message.
 */
import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;

/**
 * Header bar showing a single line of text.
 */
public class TitleLabel extends GradientHeaderBar {

    private IconLabel messageField = new IconLabel();

    public TitleLabel() {
        messageField.setExtendBackground(false);
        messageField.setPaintBackground(false);
        // The font is copied from a new NonFocusableLabel, so the message starts with that label's
        // default font.
        messageField.setFont(new NonFocusableLabel().getFont());
        messageField.setBorder(BorderFactory.createEmptyBorder(0,5,2,0));

        setLayout(new BorderLayout());
        add(messageField, BorderLayout.CENTER);
    }

    public void setFont(Font f) {
        messageField.setFont(f);
    }

    public Font getFont() {
        return messageField.getFont();
    }

    public void setMessage(String message) {
        messageField.setContent(null, message);
    }
}
