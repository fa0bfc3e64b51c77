
/*
 * Shows a toggle button for icons. Unless native buttons are used, it paints its border only while
 * enabled and rolled over, pressed or selected, recomputed by a ChangeListener on its button
 * model. setModel moves that listener to each new model. Margins are trimmed outside the Aqua look
 * and feel, and setBorder adds 1/2-pixel padding there.
 */
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A toggle button for displaying icons. */
public class IconToggleButton extends PaintingToggleButton {
    private ChangeListener modelListener;
    public boolean isFocusTraversable() {
        return false;
    } 
    public IconToggleButton(Icon icon, String text, ButtonModel model) {
        this(icon, text);
        setModel(model);
    }
    public IconToggleButton(Icon icon, String text) {
        setRequestFocusEnabled(false);
        setIcon(icon);
        setText(text);
        setRequestFocusEnabled(false);
        if (!UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) {
            setMargin(new Insets(0, 0, 0, 0));
        }
        // With a tree font of 17 points or more, an icon-only button gets 4-pixel margins.
        if (UIManager.getFont("Tree.font").getSize() >= 17) {
            if (text == null) {
                setMargin(new Insets(4, 4, 4, 4));
            } else {
                if (!UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) {
                    setMargin(new Insets(0, 0, 0, 0));
                }
            }
        }
        // Rollover is enabled through super directly, because this class's setRolloverEnabled
        // ignores calls when native buttons are off.
        if (!AppContext.useNativeButtons()) {
                super.setRolloverEnabled(true);
                setBorderPainted(false);
                modelListener = new ChangeListener() {
                    private final IconToggleButton button;
                    {
                        button = IconToggleButton.this;
                    }
                    public void stateChanged(ChangeEvent e) {
                        IconToggleButton.refreshBorder(button);
                    }
                };
                getModel().addChangeListener(modelListener);
        }
    }
    private void updateBorderPainted() {
        boolean painted = false;
        if (getModel().isEnabled()) {
            if (getModel().isRollover() ||
                getModel().isPressed() || getModel().isSelected()) {
                painted = true;
            }
        }
        setBorderPainted(painted);
    }
    public static void refreshBorder(IconToggleButton button) {
        button.updateBorderPainted();
    }
    public void setModel(ButtonModel newModel) {
        // The listener exists only when native buttons are off. Calls made before it is created
        // pass straight through, and the border state is updated only once it exists.
        if (modelListener != null) {
            ButtonModel oldModel = getModel();
            if (oldModel != null) {
                oldModel.removeChangeListener(modelListener);
            }
            newModel.addChangeListener(modelListener);
        }
        super.setModel(newModel);
        if (modelListener != null) {
            updateBorderPainted();
        }
    }

    /**
     * Without native buttons, requests to change rollover are dropped, which keeps rollover on for
     * the border logic.
     */
    public void setRolloverEnabled(boolean b) {
        if (AppContext.useNativeButtons()) {
            super.setRolloverEnabled(b);
        }
    }

    public void setBorder(Border border) {
        if (!AppContext.useNativeButtons()) {
            // Under the Windows look and feel, any border passed in is replaced by the shared
            // ButtonBorder instance.
            if ("Windows".equals(UIManager.getLookAndFeel().getID())) {
                border = ButtonBorder.getInstance();
            }
        }
        if (!UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua")) {
            super.setBorder(BorderUtil.compoundBorder(border, BorderUtil.emptyBorder(1, 2, 1, 2)));
        } else {
            super.setBorder(border);
        }
    }
}
