import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Only hides the dialog; it is not disposed and can be shown again.
 */
public class HideOnClickListener implements ActionListener {
	
	private final SystemInfoDialog dialog;

	/**
	 * HideOnClickListener constructor
	 * @param a
	 */
	public HideOnClickListener(SystemInfoDialog a) {
		// Call superclass
		super();
		// Copy parameters
		dialog = a;
	}

	public void actionPerformed(ActionEvent event) {
		// Hide window
		dialog.setVisible(false);
	}

}
