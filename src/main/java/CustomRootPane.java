/*
 * Root pane that installs an opaque layered pane and sends mouse wheel events to the shared
 * WheelScrollDispatcher before normal handling. For keys, the shared KeyChordManager takes every
 * keystroke while a chord is pending. Otherwise it only gets unclaimed key presses after the
 * normal bindings. Wheel events are enabled here only when no Win32 interface is available.
 */
import com.vallaren.nativeinterface.win32.Win32Interface;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class CustomRootPane extends JRootPane {
	public JLayeredPane createLayeredPane() {
		JLayeredPane p = new OpaqueLayeredPane();
		p.setName(getName() + ".layeredPane");
		return p;
	}

	public void processEvent(AWTEvent event) {
		if (event.getID() == MouseEvent.MOUSE_WHEEL) {
			WheelScrollDispatcher.getInstance().handleAwtEvent(event);
		}

		super.processEvent(event);
	}

	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// While a chord is pending, each keystroke is consumed by the chord manager, so normal
		// bindings never see it.
		if (KeyChordManager.getInstance().hasPendingKeys()) {
			KeyChordManager.getInstance().processKeyStroke(ks);
			return true;
		}
		if (super.processKeyBinding(ks, e, condition, pressed)) {
			return true;
		}
		// Only key presses under the ancestor-of-focused-component condition that no binding
		// claimed fall through to the chord manager.
		if (condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT && pressed) {
			return KeyChordManager.getInstance().processKeyStroke(ks);
		}
		return false;
	}

	public CustomRootPane() {
		Win32Interface native2 = Win32Interface.getInterface();
		if (native2 == null) {
			enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}
	}
}
