import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Provides formatting for keystrokes, keycodes, and sequences.
 */
public class KeyStrokeFormat {

	/**
	 * Produces a formatted string representation of the given KeyStroke.
	 */
	public static String formatKeyStroke(KeyStroke keyStroke) {
		// Strokes with no key code, such as typed-character strokes, format as empty text.
		if (keyStroke.getKeyCode() == KeyEvent.VK_UNDEFINED) {
			return "";
		}
		String mods = KeyEvent.getKeyModifiersText(keyStroke.getModifiers());
		if ("".equals(mods)) {
			return KeyEvent.getKeyText(keyStroke.getKeyCode());
		}
		// Modifiers and key are joined with a dash, for example "Ctrl-Enter".
		return (mods + "-") + KeyEvent.getKeyText(keyStroke.getKeyCode());
	}

	/**
	 * Produces a formatted string representation of a list of KeyStrokes.
	 */
	public static String formatKeyStrokes(List<KeyStroke> strokes) {
		StringBuffer buf = new StringBuffer();
		for (KeyStroke stroke : strokes) {
			buf.append(formatKeyStroke(stroke));
			buf.append(" ");
		}
		// Drops the trailing space. An empty list gives empty text.
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}
		return buf.toString();
	}

	/**
	 * Produces a formatted string representation of a list of alternative
	 * sequences of keystrokes.
	 */
	public static String formatAlternatives(List<List<KeyStroke>> seqs) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < seqs.size(); ++i) {
			buf.append(formatKeyStrokes(seqs.get(i)));
			// No separator follows the last sequence, so two sequences give "A or B".
			if (i != seqs.size() - 1) {
				buf.append(" or ");
			}
		}
		return buf.toString();
	}

}
