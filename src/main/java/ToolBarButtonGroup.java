/*
 * Split container holding named panels, each opened by a toggle button, with at most one panel
 * shown at a time. Button models report back through itemStateChanged, which calls selectIndex or
 * clearSelection. Those methods set the split mode and selectedIndex before syncing the other
 * models, so the resulting events change nothing. Each button keeps its own divider location,
 * saved when its panel is hidden or replaced, restored when it is shown, and moved to and from the
 * configuration by loadStates and saveStates.
 */
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class ToolBarButtonGroup extends SplitContainer implements ItemListener
{
    public static int STYLE_ICON = 0;
    public static int STYLE_TEXT = 1;
    public static int POLICY_SINGLE = 0;
    public static int POLICY_MULTI = 1;
    
    /**
     * Per-button record; savedState is the divider location for its panel, with -1 meaning there
     * is none to restore.
     */
    private static class ButtonEntry
    {
        public String name;
        public String text;
        public Icon icon;
        public String key;
        public TitledPanel panel;
        public int savedState;
        public ButtonModel model;
    }
    
    public ToolBarButtonGroup (AppContext context,
                               int style,
                               int orientation,
                               int selectionPolicy,
                               double resizeWeight)
    {
        super(resizeWeight);
        
        host = context;
        this.style = style;
        this.selectionPolicy = selectionPolicy;
        buttons = new Vector();
        
        // An orientation of 0 (equal to STYLE_ICON) gives split orientation 1; any other value
        // gives 0.
        if (orientation == STYLE_ICON)
            setOrientation(1);
        else
            setOrientation(0);
    }
    
    public void loadStates ()
    {
        Configuration conf = host.getApplication().getConfiguration();
        
        for (int i=0;i<buttons.size();i++)
            getButton(i).savedState = ((Integer)conf.getValue(getButton(i).key)).intValue();
    }
    
    public void saveStates ()
    {
        Configuration conf = host.getApplication().getConfiguration();
        
        // Mode 2 means a panel is shown; its live divider location is captured first so the saved
        // value is current.
        if (getMode() == 2)
            getButton(selectedIndex).savedState = getDividerLocation();
        
        for (int i=0;i<buttons.size();i++)
            conf.setValue(getButton(i).key, new Integer(getButton(i).savedState));
    }
    
    /**
     * Keeps the name of the shown panel, or "" when the bar shows none, with the project.
     */
    public void saveState ()
    {
        // Stored under the first button's key, so at least one button must have been added.
        ProjectInfo.keepState(host, getButton(0).key, new String[] {getMode() == 2 ? getButton(selectedIndex).name : ""});
    }
    
    /**
     * Shows the panel that the project kept, or none; a bar the project kept nothing of stays as
     * it is.
     */
    public void loadState ()
    {
        String[] shown = ProjectInfo.stateOf(host, getButton(0).key);
        
        // A kept empty name hides the shown panel, and a known name not already shown is selected;
        // anything else changes nothing.
        if (shown.length == 1 && shown[0].equals("") && getMode() == 2)
            clearSelection();
        else if (shown.length == 1 && indexOfName(shown[0]) != -1 && !isSelectedName(shown[0]))
            selectIndex(indexOfName(shown[0]));
    }
    
    public void addButton (String name, String text, Icon icon, String fkey, JToolBar toolBar)
    {
        ButtonEntry button = new ButtonEntry();
        
        button.name = name;
        button.text = text;
        button.icon = icon;
        button.model = new ToggleStateModel();
        // The group listens to every model, so pressing a button reaches itemStateChanged.
        button.model.addItemListener(this);
        button.panel = new TitledPanel(host,
                                       name,
                                       new AbstractAction() {
                                           public void actionPerformed (ActionEvent ae)
                                           {
                                               clearSelection();
                                           }
                                       },
                                       toolBar);
        button.key = fkey;
        buttons.addElement(button);
    }
    
    public void updateUI ()
    {
        super.updateUI();
        
        for (int i=0;i<buttons.size();i++)
            SwingUtilities.updateComponentTreeUI(getButton(i).panel);
    }
    
    public JComponent[] createComponents ()
    {
        JComponent[] comps = new JComponent[buttons.size()];
        // A throwaway button used only for its font and font metrics when measuring labels.
        IconToggleButton mockRotate = new IconToggleButton(null, "abcdef");
        
        for (int i=0;i<buttons.size();i++)
        {
            ButtonEntry button = getButton(i);
            
            // Each call makes new buttons, but they share the stored models, so selection state
            // stays with the group.
            if (style == STYLE_ICON)
                comps[i] = new IconToggleButton(button.icon, button.text, button.model);
            else
            {
                // Text style draws the icon and label into one image turned a quarter turn, so the
                // label runs vertically.
                Icon labeledIcon = new LabeledIcon(mockRotate, button.icon, button.text, mockRotate.getFont());
                comps[i] = new IconToggleButton(rotateIcon(labeledIcon), null, button.model);
            }
        }
        
        return comps;
    }
    
    private Icon rotateIcon (Icon icon)
    {
        // Paints the icon into an ARGB image of its own size so transparency is kept, then rotates
        // it.
        BufferedImage buf = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                                              BufferedImage.TYPE_INT_ARGB);
        Graphics g;

        g = buf.getGraphics();
        icon.paintIcon(this, g, 0, 0);
        g.dispose();

        return new ImageIcon(rotateImage(this, buf));
    }

    public void selectByName (String name)
    {
        // The name must belong to an added button; an unknown name passes -1 on, and getButton
        // rejects it.
        selectIndex(indexOfName(name));
    }

    public boolean isSelectedName (String name)
    {
        return getMode() == 2 &&
            indexOfName(name) == selectedIndex;
    }
    
    private int indexOfName (String name)
    {
        for (int i=0;i<buttons.size();i++)
            if (getButton(i).name.equals(name))
                return i;
        
        return -1;
    }
    
    private int indexOfModel (ButtonModel model)
    {
        for (int i=0;i<buttons.size();i++)
            if (getButton(i).model == model)
                return i;
        
        return -1;
    }
    
    private void selectIndex (int i)
    {
        if (getMode() == 2)
        {
            // Reselecting the shown panel changes nothing except the focus request at the end.
            if (selectedIndex != i)
            {
                getButton(selectedIndex).savedState = getDividerLocation();
                // selectedIndex is set before updateSelection, so any item events that
                // updateSelection causes see this index, and itemStateChanged ignores them.
                selectedIndex = i;
                
                if (selectionPolicy == POLICY_SINGLE)
                    setFirstComponent(getButton(i).panel);
                else
                    setSecondComponent(getButton(i).panel);
                
                invalidate();
                validate();
                updateSelection(i);
                
                if (getButton(selectedIndex).savedState != -1)
                    setDividerLocation(getButton(selectedIndex).savedState);
                
                repaint();
            }
        }
        else
        {
            selectedIndex = i;
            
            if (selectionPolicy == POLICY_SINGLE)
                setFirstComponent(getButton(i).panel);
            else
                setSecondComponent(getButton(i).panel);
            
            // Mode 2 is set before updateSelection for the same reason: the resulting item events
            // then change nothing.
            setMode(2);
            updateSelection(i);
            
            if (getButton(selectedIndex).savedState != -1)
                setDividerLocation(getButton(selectedIndex).savedState);
        }
        
        getButton(i).panel.requestFocus();
    }
    
    private void updateSelection (int index)
    {
        for (int i=0;i<buttons.size();i++)
            if (getButton(i).model.isSelected() && i != index)
                getButton(i).model.setSelected(false);
        
        if (index != -1)
            getButton(index).model.setSelected(true);
    }
    
    public void clearSelection ()
    {
        getButton(selectedIndex).savedState = getDividerLocation();
        
        if (selectionPolicy == POLICY_SINGLE)
            setMode(1);
        else
            setMode(0);
        
        updateSelection(-1);
        
        if (host.getFocusManager().getFocusOwner() != null)
        {
            // Focus moves to the root pane; the component then reported as focus owner is asked
            // for focus again on a later event-queue pass.
            host.getRootPane().grabFocus();
            final Component editor = (Component)host.getFocusManager().getFocusOwner();
            
            EventQueue.invokeLater(new Runnable() {
                    public void run ()
                    {
                        editor.requestFocus();
                    }
                });
        }
    }
    
    public TitledPanel getComponentByName (String name)
    {
        // An unknown name gives -1, for which elementAt throws ArrayIndexOutOfBoundsException.
        return getButton(indexOfName(name)).panel;
    }
    
    public TitledPanel getSelectedComponent ()
    {
        if (getMode() == 2)
            return getButton(selectedIndex).panel;
        
        return null;
    }
    
    private ButtonEntry getButton (int i)
    {
        return (ButtonEntry)buttons.elementAt(i);
    }
    
    public void itemStateChanged (final ItemEvent e)
    {
        ButtonModel model = (ButtonModel)e.getSource();
        
        if (getMode() == 2)
        {
            int index = indexOfModel(model);
            
            // With a panel shown, selecting another button switches to it and deselecting the
            // shown one hides it; other events are ignored.
            if (index != selectedIndex && model.isSelected())
                selectIndex(index);
            else if (index == selectedIndex && !model.isSelected())
                clearSelection();
        }
        else
        {
            if (model.isSelected())
                selectIndex(indexOfModel(model));
        }
    }
    
    private static Image rotateImage (Component component, BufferedImage src)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dest = new BufferedImage(h, w, src.getType());
        // Rotates by three quarter turns after shifting left by the width, mapping source (x,y) to
        // (y, w-x), so the top edge becomes the left edge. With w=60, (60,0) lands at (0,0) and
        // (0,0) lands at (0,60).
        AffineTransform xform = AffineTransform.getRotateInstance(3 * Math.PI / 2);
        
        xform.translate(-src.getWidth(null), 0);
        
        AffineTransformOp xformOp = new AffineTransformOp(xform, null);
        xformOp.filter(src, dest);
        
        return dest;
    }
    
    private AppContext host;
    private Vector buttons;
    private int selectedIndex;
    private int style;
    private int selectionPolicy;
}
