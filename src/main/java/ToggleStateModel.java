/*
 * Names Swing's toggle button model as its own type, adding nothing.
 */
import javax.swing.JToggleButton;

public class ToggleStateModel extends JToggleButton.ToggleButtonModel {
}
