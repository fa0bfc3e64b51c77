import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;

public class AboutDialog extends ThemedDialog {
  /** The maker's web site, which the link below and the Help menu's web site item open. */
  static final String WEB_SITE = "http://www.examplesoft.example";

  public AboutDialog(final AppContext app) {
    // The title repeats the application version; the first label below also appends the version
    // suffix.
    super(app, "CodeGuide "+app.getApplication().getVersion(), true);

    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    // Each add call below first resets insets, grid position, weights and fill on this one shared
    // constraints object; GridBagLayout copies the values when a component is added, so reusing
    // the object is allowed.
    constraints.insets = new Insets(2, 1, 5, 1);
    constraints.gridx = 0; constraints.gridy = 0; constraints.weightx = 0; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.NONE;
    // Any exception while fetching the logo or building its component is swallowed, so the dialog
    // still opens, just without the top row.
    try {
      getContentPane().add(new ImageComponent(app.getComponentStyle().getLogo()), constraints);
    }
    catch (Exception e) {
      // ignore
    }

    constraints.insets = new Insets(5, 2, 0, 2);
    constraints.gridx = 0; constraints.gridy = 1; constraints.weightx = 1; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(
        new NonFocusableLabel("Examplesoft CodeGuide " + app.getApplication().getVersion() +
                              app.getApplication().getVersionSuffix()), constraints);

    constraints.insets = new Insets(5, 2, 0, 2);
    constraints.gridx = 0; constraints.gridy = 2; constraints.weightx = 1; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new NonFocusableLabel("Copyright \u00A9 1998"
                                         + "-2003 Examplesoft Ltd."),
                         constraints);

    constraints.insets = new Insets(5, 2, 0, 2);
    constraints.gridx = 0; constraints.gridy = 3; constraints.weightx = 1; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new NonFocusableLabel("All rights reserved."), constraints);

    constraints.insets = new Insets(5, 2, 0, 2);
    constraints.gridx = 0; constraints.gridy = 4; constraints.weightx = 1; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // Blue text and a hand cursor make the label look like a link; a click anywhere on it opens
    // WEB_SITE through the application context.
    final NonFocusableLabel l = new NonFocusableLabel(WEB_SITE);
    l.setForeground(Color.blue);
    l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    l.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        app.openUrl(WEB_SITE);
      }
    });
    getContentPane().add(l, constraints);

    constraints.insets = new Insets(20, 2, 5, 2);
    // Row 5 holds nothing, so it takes no height and the license text sits right under the link,
    // separated only by its 20-pixel top inset.
    constraints.gridx = 0; constraints.gridy = 6; constraints.weightx = 1; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    CustomTextArea t = new LicenseTextArea(this, "This program is protected by copyright law and international treaties. Unauthorized "+
                                     "reproduction or distribution of this program, or any portion of it, may "+
                                     "result in severe civil and criminal penalties and will be prosecuted to the "+
                                     "maximum extent possible under the law.\n\n"+
                                     "Contains the Java Foundation Classes Software which is Copyright \u00A9" +
                                     " Sun Microsystems, Inc.\n" +
                                     "Contains software developed by the Apache Software Foundation (http://www.apache.org/).\n" +
                                     "Some portions licensed from IBM are available at http://oss.software.ibm.com/icu4j/\n" +
                                     "This product includes code licensed from RSA Security, Inc.\n" +
                                     "Contains the Alloy Look&Feel which is Copyright \u00A9" +
                                     " INCORS GmbH.");
    // Read-only, transparent, borderless and wrapped at word boundaries, so the text area reads as
    // a block of label text inside the dialog.
    t.setEditable(false);
    t.setOpaque(false);
    t.setBorder(BorderUtil.emptyBorder(0, 0, 0, 0));
    t.setLineWrap(true);
    t.setWrapStyleWord(true);
    getContentPane().add(t, constraints);

    constraints.insets = new Insets(0, 0, 0, 0);
    // The empty panel is the only component with vertical weight, so it takes all extra height
    // when the dialog grows and keeps the button row at the bottom.
    constraints.gridx = 0; constraints.gridy=7; constraints.weightx = 1; constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    getContentPane().add(new JPanel(), constraints);

    constraints.insets = new Insets(10, 0, 0, 0);
    constraints.gridx = 0; constraints.gridy=8; constraints.weightx = 1; constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    JPanel pbutton = new JPanel(); getContentPane().add(pbutton, constraints);

    ThemedButton okButton = new ThemedButton("OK");
    pbutton.add(okButton);
    // Pressing Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(okButton);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) { setVisible(false); }
    });

    // Closing the window hides the dialog rather than disposing it, the same as the OK button.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
        setVisible(false);
      }
    });
  }
  public void show() {
    // pack() runs first so getPreferredSize() reflects the laid-out contents; the origin is half
    // the leftover screen space on each axis, e.g. a 400x300 dialog on a 1024x768 screen lands at
    // (312, 234).
    pack();
    Dimension fs = getToolkit().getScreenSize();
    Dimension d = getPreferredSize();
    setBounds((fs.width - d.width) / 2, (fs.height - d.height) / 2, d.width, d.height);
    super.show();
  }

}
