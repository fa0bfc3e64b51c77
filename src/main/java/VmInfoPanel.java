import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Two rows of label and value, showing the java.vendor and java.version system properties.
 */
public class VmInfoPanel extends JPanel {

	// Locals
	private final SystemInfoDialog dialog;

	/**
	 * VmInfoPanel constructor
	 * @param dialog
	 */
	public VmInfoPanel(SystemInfoDialog dialog) {
		// Call superclass
		super();
		// Copy parameters
		this.dialog = dialog;
		// Get VM properties
		String vendor = System.getProperty("java.vendor");
		String version = System.getProperty("java.version");
		// Set border
		setBorder(BorderUtil.titledBorder("Virtual Machine"));
		// Put properties on to screen
		setLayout(new GridBagLayout());
		// Create constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.weightx = 1D;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 2, 4, 40);
		// Add vendor info
		add(new NonFocusableLabel("VM Vendor:"), constraints);
		// Add its value
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(2, 2, 4, 2);
		add(new NonFocusableLabel(vendor), constraints);
		// Add version info
		constraints.gridy = 1;
		// Weighty on the last row only, with north anchors, gives that row all spare height, so
		// both rows stay at the top.
		constraints.weighty = 1D;
		constraints.insets = new Insets(2, 2, 10, 40);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		add(new NonFocusableLabel("VM Version:"), constraints);
		// Add its value
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.insets = new Insets(2, 2, 10, 2);
		add(new NonFocusableLabel(version), constraints);
	}
	
}
