/*
 * Status line showing the latest of several owner-keyed messages ("Idle" when none), with a side
 * area holding an optional IndicatorBar and a status bar. The bar shows a checking icon, an error
 * summary and a progress gradient, all read from the host's CheckingState. setStatus and
 * removeStatus keep two parallel vectors and re-derive the text. refreshCheckingState updates the
 * bar labels on the Swing event thread. The static getters give the anonymous inner classes access
 * to the private fields.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StatusPanel extends TextWithSidePanel {

  private AppContext      host;
  /**
   * Parallel to statusOwners: the message at index i belongs to the owner at index i, and the last
   * element is the one displayed.
   */
  private Vector          statusMessages;
  private Vector          statusOwners;

  private IndicatorBar    indicator;
  private IconLabel       errorLabel;
  private IconLabel       checkingLabel;
  private JPanel          statusBar;
  private JPanel          statusWrapper;
  private JPanel          contentPanel;

  public static IconLabel getErrorLabel(StatusPanel panel) {
    return panel.errorLabel;
  }

  public static IconLabel getCheckingLabel(StatusPanel panel) {
    return panel.checkingLabel;
  }

  public static JPanel getStatusBar(StatusPanel panel) {
    return panel.statusBar;
  }

  public static AppContext getHost(StatusPanel panel) {
    return panel.host;
  }

  public StatusPanel(AppContext host) {
    super();

    this.host = host;
    statusMessages = new Vector();
    statusOwners = new Vector();

    indicator = new IndicatorBar();

    setDoubleBuffered(true);

    checkingLabel = new IconLabel();
    checkingLabel.setContent(
      host.getComponentStyle().getIcon("editor-checkingOK"), null
    );
    errorLabel = new IconLabel();
    // The wide placeholder text sets the preferred size that is frozen as min, max and preferred
    // below, so the bar keeps that width when shorter text such as "no errors" replaces it.
    errorLabel.setContent(null, "xxxxx errors in xxxxx files");

    statusBar = new JPanel() {
      public void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        // ng covers only the area inside the insets, so the gradient never paints over the border.
        // It is disposed in the finally block.
        Graphics ng = g.create(getInsets().left, getInsets().top, getWidth()-getInsets().left-getInsets().right, getHeight()-getInsets().top-getInsets().bottom);
        try {
          CheckingState state = getHost(StatusPanel.this).getCheckingState();
          int total = state.getTotalCount();
          int current = state.getCheckedCount();
          // Draw a progress gradient while a longer check is running
          if (
            state.isChecking() &&
            current<total &&
            total>10
          ) {
            int width = getWidth()-getInsets().left-getInsets().right;
            int height = getHeight()-getInsets().top-getInsets().bottom;
            int barWidth = (int)(width*((float)current/(float)total));
            Color color1 = getBackground().darker();
            Color color2 = getBackground();
            if (ng instanceof Graphics2D) {
              GradientPaint grad = new GradientPaint(0, 0, color2, barWidth, 0, color1);
              ((Graphics2D)ng).setPaint(grad);
            } else {
              ng.setColor(getBackground().darker());
            }
            ng.fillRect(0, 0, barWidth, height);
          }
        } finally {
          ng.dispose();
        }
      }
    };
    statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.X_AXIS));
    setBorder(BorderUtil.emptyBorder(0,0,1,0));

    statusBar.add(Box.createHorizontalStrut(2));
    statusBar.add(checkingLabel);
    statusBar.add(Box.createHorizontalGlue());
    statusBar.add(errorLabel);
    statusBar.add(Box.createHorizontalGlue());
    statusBar.setMinimumSize(statusBar.getPreferredSize());
    statusBar.setMaximumSize(statusBar.getPreferredSize());
    statusBar.setPreferredSize(statusBar.getPreferredSize());

    statusWrapper = new JPanel();
    statusWrapper.setLayout(new BorderLayout());
    statusWrapper.setOpaque(false);
    statusWrapper.add(statusBar);

    checkingLabel.setContent(host.getComponentStyle().getIcon("editor-checkingOK"), null);
    errorLabel.setContent(null, "no errors");

    contentPanel = new JPanel();
    contentPanel.setOpaque(false);
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.X_AXIS));

    setSideComponent(contentPanel);

    setIndicatorVisible(false);
    refreshStatusText();
  }


  public IndicatorBar getIndicator() {
    return indicator;
  }


  /**
   * Rebuilds the side area from scratch: glue, then the indicator if visible, then the status bar.
   * Hiding also detaches the indicator from any editor.
   */
  public void setIndicatorVisible(boolean visible) {
    contentPanel.removeAll();
    contentPanel.add(Box.createHorizontalGlue());

    if (visible) {
      contentPanel.add(indicator);
    } else {
      indicator.setEditor((CodeEditor)null);
    }

    contentPanel.add(statusWrapper);

    // Forces a layout pass so the added or removed indicator takes or frees space at once.
    invalidate();
    validate();
    repaint();
  }

  public void removeStatus(Object owner) {
    int n = statusOwners.indexOf(owner);
    if (n!=-1) {
      statusOwners.removeElementAt(n);
      statusMessages.removeElementAt(n);
      refreshStatusText();
    }
  }

  /**
   * The owner's old entry is removed and the new one appended, so its message becomes the one
   * shown. With owners A and B, setStatus(A, "x") gives order B, A and shows "x". Calling
   * removeStatus(A) afterwards shows B's message again.
   */
  public void setStatus(Object owner, String message) {
    int n = statusOwners.indexOf(owner);
    if (n!=-1) {
      statusOwners.removeElementAt(n);
      statusMessages.removeElementAt(n);
    }
    removeStatus(owner);
    statusOwners.addElement(owner);
    statusMessages.addElement(message);

    refreshStatusText();
  }

  private void refreshStatusText() {
    if (statusMessages.size()==0) {
      super.setText("Idle");
    } else {
      super.setText((String)statusMessages.lastElement());
    }
  }

  public void repaintStatusBar() {
    statusBar.repaint();
  }

  /**
   * Can be called from any thread, because the label updates run later on the event thread. The
   * checking icon wins while a check runs. Otherwise the icon depends on whether errors exist.
   */
  public void refreshCheckingState() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        CheckingState state = getHost(StatusPanel.this).getCheckingState();
        int errorCount = state.getErrorCount();
        int fileCount = state.getFileCount();
        Icon icon;
        if (state.isChecking()) {
          icon = getHost(StatusPanel.this).getComponentStyle().getIcon("editor-checking");
        } else {
          if (errorCount==0) {
            icon = getHost(StatusPanel.this).getComponentStyle().getIcon("editor-checkingOK");
          } else {
            icon = getHost(StatusPanel.this).getComponentStyle().getIcon("editor-checkingError");
          }
        }
        String text;
        if (errorCount==0) {
          text = "no errors";
        } else {
          // Singular words only for a count of exactly 1, so 1 error in 1 file, 3 errors in 2
          // files.
          String errors = (errorCount==1)?"error":"errors";
          String files = (fileCount==1)?"file":"files";
          text = errorCount+" "+errors+" in "+fileCount+" "+files;
        }
        getCheckingLabel(StatusPanel.this).setContent(icon, null);
        getErrorLabel(StatusPanel.this).setContent(null, text);
        getStatusBar(StatusPanel.this).invalidate();
        getStatusBar(StatusPanel.this).validate();
        StatusPanel.this.repaint();
      }
    });
  }

}
