/*
 * Modal wizard dialog. A page area fills the window above a right-aligned row of Back, Next,
 * Finish and Cancel buttons, and their clicks call the overridable onBack, onNext, onFinish and
 * onCancel hooks, which are empty here. A subclass installs pages with setPage and sets button
 * states with updateButtons, which also picks the default button. Back, Next and Finish start
 * disabled, so updateButtons must run before the user can advance. showCentered sizes and places
 * the dialog, then shows it.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class WizardDialog extends ThemedDialog {
  /**
   * Public fields that updateButtons and the window listener read directly, so each must stay
   * non-null.
   */
  public ThemedButton backButton;
  public ThemedButton nextButton;
  public ThemedButton finishButton;
  public ThemedButton cancelButton;

  private JPanel pagePanel;
  private NamedComponent page;
  /**
   * Title given to the constructor; setPage appends each page's display name to it.
   */
  private String baseTitle;

  public void showCentered(Frame owner) {
    placeRelativeTo(owner);
    super.show();
  }

  /**
   * Sizes the dialog by the tree font, within caps of the screen, and centres it over the owner.
   */
  public void placeRelativeTo(Frame owner) {
    pack();

    Dimension screenSize = getToolkit().getScreenSize();
    int maxWidth = (int)(screenSize.width * 0.5);
    int maxHeight = (int)(screenSize.height * 0.4);

    // Resize dialog based on the Tree font size
    int defaultWidth = 500;
    int defaultHeight = 350;

    int treeFontSize = UIManager.getFont("Tree.font").getSize();
    // Scales against a 12-point base: a 12-point tree font gives 500 by 350, and an 18-point font
    // gives 750 by 525.
    int proposedWidth = defaultWidth * treeFontSize / 12;
    int proposedHeight = defaultHeight * treeFontSize / 12;

    // Caps by the screen first, then raises to the default, so the default wins when the cap is
    // smaller: on a 1280 by 800 screen an 18-point font gives width 640 and height max(350,
    // min(320, 525)) = 350.
    int width = Math.max(defaultWidth, Math.min(maxWidth, proposedWidth));
    int height = Math.max(defaultHeight, Math.min(maxHeight, proposedHeight));

    setSize(new Dimension(width,height));
    setLocationRelativeTo(owner);
  }

  public void updateButtons(boolean back, boolean next, boolean finish, boolean cancel) {

    // Only change button states that differ, then pick the default button
    if (backButton.isEnabled() ? !back : back)
      backButton.setEnabled(back);

    if (nextButton.isEnabled() ? !next : next)
      nextButton.setEnabled(next);

    if (finishButton.isEnabled() ? !finish : finish)
     	finishButton.setEnabled(finish);

    if (cancelButton.isEnabled() ? !cancel : cancel)
     	cancelButton.setEnabled(cancel);

    // Next outranks Finish, so when both are enabled the root pane's default button is Next.
    if (nextButton.isEnabled())
      getRootPane().setDefaultButton(nextButton);
    else if (finishButton.isEnabled())
      getRootPane().setDefaultButton(finishButton);
    else
      getRootPane().setDefaultButton(null);

  }

  public void onBack() { }
  public void onNext() { }
  public void onFinish() { }
  public void onCancel() { }

  /**
   * Removes the page shown before, adds the new one so it fills the whole panel, and retitles the
   * dialog, e.g. base title Setup with a page named Options gives Setup - Options. The invalidate,
   * validate and repaint steps make the new page lay out and appear after components were swapped
   * in a dialog already laid out.
   */
  public void setPage(NamedComponent page) {
    this.page = page;
    pagePanel.removeAll();

    GridBagConstraints pageC = new GridBagConstraints();
    pageC.gridx = 0;
    pageC.gridy = 0;
    pageC.weightx = 1.0;
    pageC.weighty = 1.0;
    pageC.fill = GridBagConstraints.BOTH;
    pagePanel.add(page, pageC);

    setTitle(baseTitle + " - " + page.getDisplayName());
    invalidate();
    validate();
    repaint();


    // Give focus to the first available control on the new page,
    // otherwise move focus away from a disabled control.
    Component firstComponent = getFocusTraversalPolicy().getFirstComponent(this);
    if (firstComponent != null)
      firstComponent.requestFocus();
    else if ((getFocusOwner() != null) && !getFocusOwner().isEnabled())
      getFocusOwner().transferFocus();
  }

  public NamedComponent getPage() {
    return page;
  }

  /**
   * The content pane has two rows: the page panel takes all extra height through weighty 1, and
   * the button row below stretches only across.
   */
  public WizardDialog(Frame parent, String title) {
    super(parent, title);
    setModal(true);

    baseTitle = title;
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    pagePanel = new JPanel();
    pagePanel.setLayout(new GridBagLayout());

    // Top level layout
    c.insets = new Insets(5, 5, 7, 5);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    getContentPane().add(pagePanel, c);

    backButton = new ThemedButton("< Back");
    backButton.setEnabled(false);
    backButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
        onBack();
      }
    });

    nextButton = new ThemedButton("Next >");
    nextButton.setEnabled(false);
    nextButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
        onNext();
      }
    });

    finishButton = new ThemedButton("Finish");
    finishButton.setEnabled(false);
    finishButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
        onFinish();
      }
    });

    // Only Cancel starts enabled, so from the start the window can be closed through it.
    cancelButton = new ThemedButton("Cancel");
    cancelButton.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ev) {
        onCancel();
      }
    });

    // Closing the window acts as Cancel while Cancel is enabled
	addWindowListener(new WindowListener() {
      public void windowDeactivated(WindowEvent evt) { }
      public void windowIconified(WindowEvent evt) { }
      public void windowClosing(WindowEvent evt) {
        if (cancelButton.isEnabled())
        	onCancel();
      }
      public void windowOpened(WindowEvent evt) { }
      public void windowDeiconified(WindowEvent evt) { }
      public void windowClosed(WindowEvent evt) { }
      public void windowActivated(WindowEvent evt) { }
    });


    // Wizard buttons layout
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderUtil.compoundBorder(new SeparatorBorder(), new EmptyBorder(7,5,5,5)));
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

    // Glue pushes the buttons to the right; 5-pixel struts keep Back and Next together, and
    // 20-pixel struts set off Finish and Cancel.
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(backButton);
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(nextButton);
    buttonPanel.add(Box.createHorizontalStrut(20));
    buttonPanel.add(finishButton);
    buttonPanel.add(Box.createHorizontalStrut(20));
    buttonPanel.add(cancelButton);

    c.insets = new Insets(0, 5, 0, 5);
    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 1.0;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(buttonPanel, c);
  }
}
