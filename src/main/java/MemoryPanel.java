import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows used heap against the heap currently allocated, not the most the VM may grow to, in
 * kilobytes.
 */
public class MemoryPanel extends JPanel {

	// Progress bar
	private JProgressBar progressBar;
	
	// Memory usage
	private NonFocusableLabel usageLabel;
	
	// Locals
	private final SystemInfoDialog dialog;

	/**
	 * MemoryPanel constructor
	 * @param dialog
	 */
	public MemoryPanel(SystemInfoDialog dialog) {
		// Call superclass
		super();
		// Copy parameters
		this.dialog = dialog;
		// Set border
		setBorder(BorderUtil.titledBorder("Memory Usage"));
		// Set layout
		setLayout(new GridBagLayout());
		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 1D;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.insets = new Insets(2, 2, 4, 2);		
		// Add progress bar
		progressBar = new JProgressBar();
		add(progressBar, constraints);	
		// Set constraints
		constraints.weighty = 1D;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets(2, 2, 10, 2);		
		// Add label
		usageLabel = new NonFocusableLabel();
		add(usageLabel, constraints);
 	}
	
	/**
	 * System.gc is only a request. With 100 MB total and 75 MB free the ratio is 0.25, so another
	 * pass follows. Each pass can be slow.
	 */
	private void collectGarbage() {
		// Request garbage collection up to ten times, stopping once more than 30% of the heap is in use
		for (int i = 0; i < 10; i++) {
			System.gc();
			float heap = Runtime.getRuntime().totalMemory();
			float freemem = Runtime.getRuntime().freeMemory();
			if (((heap - freemem) / heap) > 0.3F)
				break;	
		}
	}

	public void refresh() {
		// Collect garbage
		collectGarbage();
		// Get memory information
		long heap = Runtime.getRuntime().totalMemory();
		long usedmem = heap - Runtime.getRuntime().freeMemory();
		// Set progress bar
		progressBar.getModel().setMaximum((int)(heap / 1024));
		progressBar.getModel().setValue((int)(usedmem / 1024));
		// Set the label text
		usageLabel.setText((usedmem / 1024) + " KB of " + (heap / 1024) + " KB used");
	}
	
}
