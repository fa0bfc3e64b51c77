/*
 * Builds a panel with a header row holding a title label and a square close button, an optional
 * caller toolbar on a second row, and a swappable content area filling the rest. The constructor
 * assembles the header, then calls setContent(null) so a placeholder shows until a caller supplies
 * real content; later setContent calls replace whatever is shown.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class TitledPanel extends JPanel {
  private AppContext owner;
  private String title;
  
  private JComponent contentHolder;
  private JComponent content;

  public TitledPanel(AppContext owner, String title, Action closeAction, JToolBar toolBar) {
    this.owner = owner;
    
    setDoubleBuffered(false);
    setLayout(new BorderLayout());
    setOpaque(false);

    // This header bar is separate from the caller's optional toolBar parameter, which is nested
    // inside it below.
    JComponent toolbar = createToolBar();
    toolbar.setLayout(new GridBagLayout());
    
    TitleLabel titlePanel = new TitleLabel();
    titlePanel.setMessage(title);
    
    // The title is bold on macOS or under the Aqua look and feel.
    if (AppContext.isMacOS() || 
         UIManager.getLookAndFeel().getName().equals("Mac OS X Aqua"))
    {
      Font f = titlePanel.getFont();
      titlePanel.setFont(f.deriveFont(Font.BOLD));
    }
    // Weight 1.0 lets the title column take all spare width, pushing the close button in column 1
    // to the right edge.
    toolbar.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
          new Insets(0, 1, 3, 2), 0, 0));
    
    // The title's preferred height is passed so the close button comes out square and as tall as
    // the title.
    JComponent close = createCloseButton(closeAction, owner.getComponentStyle(), title, titlePanel.getPreferredSize().height);
    toolbar.add(close, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 
                                              GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
    if (toolBar != null)
      toolbar.add(toolBar, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, 
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    add(toolbar, BorderLayout.NORTH);
    
    contentHolder = new JPanel();
    contentHolder.setOpaque(false);
    contentHolder.setLayout(new BorderLayout());
    contentHolder.setDoubleBuffered(false);
    
    add(contentHolder);
    
    // Installs the placeholder, so this.content is never null after this point.
    setContent(null);
		
    setMinimumSize(new Dimension(5, 5));
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
  
  public void requestFocus() {
    if (content != null)
      content.requestFocus();
  }
  
  public void setContent(JComponent content) {
    // Removing the old component first keeps only one child in the CENTER slot.
    if (this.content != null) 
      contentHolder.remove(this.content);
      
    // Without content, show an empty placeholder styled like a tree view
    if (content  == null)
       content = new JPanel() {{ setBackground(UIManager.getColor("Tree.background"));
    	  if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
 		       setBorder(new ControlBorder());
 		    else
 		      setBorder(UIManager.getBorder("ScrollPane.border")); }};
    
    this.content = content;
    contentHolder.add(content, BorderLayout.CENTER);

    // The layout refresh is only needed once the panel is on screen.
    if (isShowing()) {
      revalidate();
      repaint();
    }
  }
  
  private JComponent createToolBar() {
    JToolBar tb = new JToolBar();
    tb.setFloatable(false);
    tb.setBorder(BorderUtil.emptyBorder(0, 0, 3, 0));
    
    tb.setDoubleBuffered(true);
    return tb;
  }
  
  private JComponent createCloseButton(final Action closeAction, ComponentStyle cs, String title, int height) {
    AbstractAction closeAction2 = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Rollover is cleared after the caller's action so the button does not stay highlighted.
        closeAction.actionPerformed(e);
        ((ToolbarButton)e.getSource()).getModel().setRollover(false);
      }
    };
    
    // The title must be non-empty; "Search Results" yields the label "Close search Results".
    String label = "Close " + Character.toLowerCase(title.charAt(0)) + title.substring(1, title.length());
    ToolbarButton xButton = new ToolbarButton(owner, label, "closeWindow", closeAction2) {
      public boolean isMarginSupported() {
        return false;
      }
    };
    
    xButton.setMargin(new Insets(0, 0, 0, 0));
    xButton.setPreferredSize(new Dimension(height, height));
    xButton.setMinimumSize(new Dimension(height, height));
    
    return xButton;
  }
}
