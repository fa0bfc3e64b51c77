/*
 * Static shortcuts over Swing's BorderFactory for empty, line, thick line and compound borders;
 * the titled border is built as a CustomTitledBorder instead.
 */
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class BorderUtil {
	public static Border emptyBorder (int top, int left, int bottom, int right) {
		return BorderFactory.createEmptyBorder(top, left, bottom, right);
	}

	public static Border lineBorder (Color color) {
		return BorderFactory.createLineBorder(color);
	}

	public static Border thickLineBorder (Color color, int thickness) {
		return BorderFactory.createLineBorder(color, thickness);
	}

	public static Border compoundBorder (Border outside, Border inside) {
		return BorderFactory.createCompoundBorder(outside, inside);
	}

	public static Border titledBorder (String title) {
		return new CustomTitledBorder(title);
	}
}
