/*
 * Contract for a key-chord action: priority, focus-component applicability, execution.
 */
import java.awt.Component;

public interface ChordAction {
	void execute(Component keyDispatcher);
	boolean isApplicableTo(Component dispatcher);
	int getPriority();
}
