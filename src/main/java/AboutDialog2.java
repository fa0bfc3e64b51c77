/*
 * Builds the about dialog: logo, version line, notice lines, a clickable web link, a licence-usage
 * progress bar, and OK and Register buttons, all stacked in one GridBagLayout column. The
 * constructor reads used and total evaluation days from the licence once. The final `expired` flag
 * computed from them is captured by every close path (Escape, the OK/Exit button and the window
 * close box), and it decides whether the dialog is hidden or the JVM exits. The overridden show()
 * packs and centres the dialog before display.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class AboutDialog2 extends ThemedDialog {
  public AboutDialog2(final AppContext appContext) {
    super(appContext, "CodeGuide " + appContext.getApplication().getVersion(), true);

    int usedDays = appContext.getApplication().getLicense().getUsedDays();
    int totalDays = appContext.getApplication().getLicense().getTotalDays();
    // `expired` is fixed here and captured by the listeners, so an expiry that happens while the
    // dialog is open has no effect on them. Clamping keeps the bar and text in range: used 35 of
    // 30 gives expired true and usedDays 30, so the bar shows full.
    final boolean expired = usedDays > totalDays;
    usedDays = (usedDays <= totalDays) ? usedDays : totalDays;

    JComponent c = (JComponent) getContentPane();
    // Escape is bound on key release, and for any focused descendant of the content pane, to the
    // same hide-or-exit choice as the buttons.
    c.registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (expired)
          System.exit(0);
        else
          setVisible(false);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints gc = new GridBagConstraints();
    gc.insets = new Insets(2, 1, 5, 1);
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    // Any exception while loading the logo is swallowed, so the dialog still opens without row 0.
    try {
      getContentPane().add(new ImageComponent(appContext.getComponentStyle().getLogo()), gc);
    } catch (Exception ex) {
    }

    gc.insets = new Insets(5, 2, 0, 2);
    gc.gridx = 0;
    gc.gridy = 1;
    // Each text row takes weightx 1 with HORIZONTAL fill so it spans the dialog width.
    gc.weightx = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new NonFocusableLabel("Brightfield CodeGuide " + appContext.getApplication().getVersion() + appContext.getApplication().getVersionSuffix()), gc);

    gc.insets = new Insets(5, 2, 0, 2);
    gc.gridx = 0;
    gc.gridy = 2;
    gc.weightx = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new NonFocusableLabel("Copyright © 1998-2003 Brightfield Labs."), gc);

    gc.insets = new Insets(5, 2, 0, 2);
    gc.gridx = 0;
    gc.gridy = 3;
    gc.weightx = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new NonFocusableLabel("All rights reserved."), gc);

    gc.insets = new Insets(5, 2, 0, 2);
    gc.gridx = 0;
    gc.gridy = 4;
    gc.weightx = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    final NonFocusableLabel urlLabel = new NonFocusableLabel("http://www.brightfield.example");
    urlLabel.setForeground(Color.blue);
    getContentPane().add(urlLabel, gc);

    urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Clicking the label hands the same address to appContext.openUrl; the hand cursor and blue
    // text are the only link styling.
    urlLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        appContext.openUrl("http://www.brightfield.example");
      }
    });

    gc.insets = new Insets(20, 2, 5, 2);
    gc.gridx = 0;
    gc.gridy = 5;
    gc.weightx = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    // The bar's maximum is totalDays and its value the clamped usedDays, so 12 of 30 shows 40
    // percent.
    JProgressBar progress = new JProgressBar();
    progress.setMaximum(totalDays);
    progress.setValue(usedDays);
    getContentPane().add(progress, gc);

    gc.insets = new Insets(20, 2, 0, 2);

    gc.insets = new Insets(0, 2, 0, 2);
    gc.gridx = 0;
    gc.gridy = 6;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    NonFocusableLabel daysUsed = new NonFocusableLabel();
    // Expired builds show only the expiry sentence; otherwise this row ends in a comma because row
    // 7 continues the sentence.
    if (expired)
      daysUsed.setText("Your evaluation version has expired.");
    else
      daysUsed.setText("You have used the software on " + usedDays + (usedDays > 1 ? " different days, " : " day, "));
    getContentPane().add(daysUsed, gc);

    // Example: total 30, used 28 gives "2 days remaining."; exactly one day left drops the "s".
    if (!expired) {
      gc.insets = new Insets(0, 2, 0, 2);
      gc.gridx = 0;
      gc.gridy = 7;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.fill = GridBagConstraints.NONE;
      NonFocusableLabel daysRemaining = new NonFocusableLabel();
      daysRemaining.setText((totalDays - usedDays) + " day" + ((totalDays - usedDays > 1) ? "s" : "") + " remaining.");
      getContentPane().add(daysRemaining, gc);
    }

    // This empty panel has weighty 1 and BOTH fill, so it absorbs extra height and keeps the
    // buttons at the bottom.
    gc.insets = new Insets(0, 0, 0, 0);
    gc.gridx = 0;
    gc.gridy = 8;
    gc.weightx = 1;
    gc.weighty = 1;
    gc.fill = GridBagConstraints.BOTH;
    getContentPane().add(new JPanel(), gc);

    gc.insets = new Insets(10, 0, 0, 0);
    gc.gridx = 0;
    gc.gridy = 9;
    gc.weightx = 1;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    JPanel panel = new JPanel();
    getContentPane().add(panel, gc);

    ThemedButton okButton = new ThemedButton("OK");
    if (expired)
      okButton.setText("Exit");
    panel.add(okButton);

    ThemedButton regButton = new ThemedButton("Register...");
    panel.add(regButton);

    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (expired)
          System.exit(0);
        else
          setVisible(false);
      }
    });

    // Opens the serial dialog and disposes it once show() returns. This dialog is then hidden only
    // if the licence is still unregistered.
    regButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SerialDialog2 dialog = new SerialDialog2(appContext);
        dialog.show();
        dialog.dispose();

        if (!appContext.getApplication().getLicense().isRegistered())
          setVisible(false);
      }
    });

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (expired)
          System.exit(0);
        else
          setVisible(false);
      }
    });

    // Closing is left entirely to the window listener above, so the close box follows the same
    // expired rule.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  }

  /**
   * We override this method, so we can center the dialog on the screen.
   */
  public void show() {
    // pack() must run first so the preferred size is computed. For example, a 1024x768 screen and
    // a 400x300 dialog give an origin of (312, 234).
    pack();
    Dimension screenSize = getToolkit().getScreenSize();
    Dimension size = getPreferredSize();
    setBounds((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2, size.width, size.height);
    super.show();
  }
}
