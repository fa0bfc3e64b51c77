
/*
 * Builds toolbar buttons that show an icon from the component style, with the action's text
 * removed unless a text is given, and sets their margin and border per look and feel. Unless
 * native buttons are used, the border is painted only while the button is enabled and hovered or
 * pressed.
 */
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ToolbarButton extends ThemedButton {
    public ToolbarButton(AppContext context, String text,
                         String toolTip, String icon, Action action) {
        // The text is set after the other constructor runs, because that one clears the text the
        // action supplied.
        this(context, toolTip, icon, action);
        setText(text);
    }
    
    public ToolbarButton(AppContext context,
                         String toolTip, String icon, Action action) {
        super();
        
        setFocusable(false);
        setAction(action);

        if (icon != null) {
            icon = "toolbar-" + icon;
            setIcon(context.getComponentStyle().getIcon(icon));
        }

        // setAction copies the action's name into the text, so it is cleared here to leave an
        // icon-only button.
        setText(null);
        setToolTipText(toolTip);
        setRequestFocusEnabled(false);

        if (!UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) {
            setMargin(new Insets(0, 0, 0, 0));
        }
        
        // Fonts of 17 points or more get a 4-pixel margin, which replaces the zero margin and
        // applies under Aqua as well.
        if (UIManager.getFont("Tree.font").getSize() >= 17) {
            setMargin(new Insets(4, 4, 4, 4));
        }
        
        if (!AppContext.useNativeButtons()) {
            // super is called directly because the override below ignores this call when native
            // buttons are off.
            super.setRolloverEnabled(true);
            setBorderPainted(false);
            getModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    boolean val = getModel().isEnabled()
                                  && (getModel().isRollover()
                                      || getModel().isPressed());
                    setBorderPainted(val);
                }
            });
        }
    }
    
    public boolean isMarginSupported() {
        if (UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) {
            return false;
        } else {
            return true;
        }
    }

    public void setRolloverEnabled(boolean i) {
        if (AppContext.useNativeButtons()) {
            super.setRolloverEnabled(i);
        }
    }

    /**
     * Under the Windows look and feel without native buttons, any border passed in is replaced by
     * the shared ButtonBorder; outside Aqua it is combined with 1,2,1,2 empty padding.
     */
    public void setBorder(Border b) {
        if (!AppContext.useNativeButtons()
            && "Windows".equals(UIManager.getLookAndFeel().getID())) {
            b = ButtonBorder.getInstance();
        }
        if (isMarginSupported()) {
            super.setBorder(BorderUtil.compoundBorder(b,
                                                      BorderUtil.emptyBorder(1, 2, 1, 2)));
        } else {
            super.setBorder(b);
        }
    }
}
