/*
 * Shows a dialog with a label, a progress bar and a button row, and turns the checked and total
 * counts of the owner's checking state into a percentage on the bar. The owner is expected to call
 * updateProgress repeatedly while analysis runs, and the method does nothing while the dialog is
 * hidden. show resets the bar to zero, sizes the window from the tree font and centers it on the
 * owner. Background only hides the dialog, and the settings button opens the project dialog
 * through the project manager.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

public class AnalysisProgressDialog extends ThemedDialog {
    private JProgressBar progressBar;
    private AppContext owner;
    /**
     * Last percentage written to the bar, kept so updateProgress repaints only on change; the
     * constructor and show both reset it to 0.
     */
    private int lastPercent;

    public AnalysisProgressDialog(AppContext appContext) {
        super(appContext, "Analyzing project", true);
        owner = appContext;
        getContentPane().setLayout(new GridBagLayout());
        NonFocusableLabel label = new NonFocusableLabel("CodeGuide is performing a full analysis of the project.");
        getContentPane().add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 16, 2, new Insets(0, 10, 5, 10), 0, 0));
        progressBar = new JProgressBar();
        progressBar.setMaximum(100);
        JProgressBar bar = progressBar;
        lastPercent = 0;
        bar.setValue(lastPercent);
        getContentPane().add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 12, 2, new Insets(0, 10, 0, 10), 0, 0));
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(new SeparatorBorder());
        ThemedButton backgroundButton = new ThemedButton("Background");
        backgroundButton.addActionListener(new ActionListener() {
            private final AnalysisProgressDialog outer;

            {
                outer = AnalysisProgressDialog.this;
            }

            public void actionPerformed(ActionEvent event) {
                outer.setVisible(false);
            }
        });
        panel.add(backgroundButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 13, 0, new Insets(10, 5, 0, 5), 0, 0));
        ThemedButton settingsButton = new ThemedButton("Project settings...");
        settingsButton.addActionListener(new ActionListener() {
            private final AnalysisProgressDialog outer;
            private final AppContext context;

            {
                outer = AnalysisProgressDialog.this;
                context = appContext;
            }

            public void actionPerformed(ActionEvent event) {
                context.getProjectManager().showProjectDialog();
            }
        });
        panel.add(settingsButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 17, 0, new Insets(10, 5, 0, 5), 0, 0));
        getContentPane().add(panel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 14, 2, new Insets(7, 5, 5, 5), 0, 0));
    }

    /**
     * Forces the total up to 1 so an empty or unset count cannot divide by zero, then clamps to
     * 0..100; for example 37 checked of 150 gives 3700 / 150 = 24 percent.
     */
    public void updateProgress() {
        if (isVisible()) {
            CheckingState state = owner.getCheckingState();
            int total = state.getTotalCount();
            if (total < 1) {
                total = 1;
            }
            int percent = Math.max(0, Math.min(100, (state.getCheckedCount() * 100) / total));
            if (lastPercent != percent) {
                lastPercent = percent;
                progressBar.setValue(lastPercent);
                repaint();
            }
        }
    }

    public void show() {
        pack();
        Dimension screenSize = getToolkit().getScreenSize();
        // Width and height scale with the tree font against a 12-point base, are capped at 60% and
        // 30% of the screen, and are floored at 500 by 150; a 14-point font on a 1920 by 1080
        // screen gives 500 * 14 / 12 = 583 wide and 175 high.
        int maxWidth = (int) (((double) screenSize.width) * 0.6d);
        int maxHeight = (int) (((double) screenSize.height) * 0.3d);
        int minWidth = 500;
        int minHeight = 150;
        int widthByFont = (minWidth * UIManager.getFont("Tree.font").getSize()) / 12;
        int heightByFont = (minHeight * UIManager.getFont("Tree.font").getSize()) / 12;
        setSize(new Dimension(Math.max(minWidth, Math.min(maxWidth, widthByFont)), Math.max(minHeight, Math.min(maxHeight, heightByFont))));
        setLocationRelativeTo(owner);
        JProgressBar bar = progressBar;
        // Resetting here makes a reopened dialog start from zero instead of the last value, and
        // keeps lastPercent in step with the bar.
        lastPercent = 0;
        bar.setValue(lastPercent);
        super.show();
    }
}
