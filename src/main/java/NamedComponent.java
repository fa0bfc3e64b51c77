import javax.swing.JComponent;

/**
 * 
 * A [JComponent] which has a display name
 *
 */
public abstract class NamedComponent extends JComponent {

	/**
	 * Subclasses must supply the display name; this class adds no state.
	 */
	public NamedComponent() {
		super();
	}
	
	/**
	 * [getDisplayName] retrieves the display name of this component.
	 */
	public abstract String getDisplayName();

}
