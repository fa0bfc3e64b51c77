import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Both hints are static, so a setter changes rendering for every later caller in the process.
 */
public class TextAntialiasing {
	private static Object nonMacHint = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
	private static Object defaultHint = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
	public static void setNonMacHint(Object i) {
		// Set hint
		nonMacHint = i;
	}
	public static void setDefaultHint(Object i) {
		// Set hint
		defaultHint = i;
	}
	/**
	 * Leaves the Graphics untouched when os.name is exactly "Mac OS X" or when it is not a
	 * Graphics2D.
	 */
	public static void applyNonMacHint(Graphics g) {
		// Check if running on a Mac
		if ("Mac OS X".equals(System.getProperty("os.name"))) return;
		// Enable the specified anti-aliasing hint
		if (!(g instanceof Graphics2D)) return;
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, nonMacHint);
	}
	public static void applyDefaultHint(Graphics g) {
		// Enable the specified anti-aliasing hint by default
		if (!(g instanceof Graphics2D)) return;
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, defaultHint);
	}	
}
