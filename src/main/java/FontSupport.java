/*
 * Creates and caches fonts and lists the font families to offer, with reflective paths for
 * runtimes whose vendor contains Microsoft or whose version starts with 1.2 to 1.4. The width
 * tests build fonts through createFont at size 14 and compare the widths of 'i' and 'M' to tell
 * fixed-width faces. Family names come from the runtime where possible and otherwise from six
 * logical names, with hidden names removed.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class FontSupport {
	private static final String[] fontNames = {
		"Lucida Sans Thai Typewriter",
	};
	/**
	 * Filled once from fontNames in the static block below; getFontNames leaves these names out of
	 * its result.
	 */
	private static final HashSet hiddenFontNames = new HashSet();
	static {
		for (int i = 0; i < fontNames.length; i++)
			hiddenFontNames.add(fontNames[i]);
	}
	private static Hashtable fontCache = new Hashtable();
	private static final int[] fontStyles = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD + Font.ITALIC};

	public static Font createFont (String name, int style, int size) {
		// On such a runtime a FontX is built reflectively and returned without caching; any
		// reflection failure falls through to the cached path.
		if (System.getProperty("java.vendor").indexOf("Microsoft") != -1) {
			try {
				Class fontXClass = Class.forName("com.ms.awt.FontX");
				Class[] paramTypes = new Class[3];
				try {
					paramTypes[0] = Class.forName("java.lang.String");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				paramTypes[1] = Integer.TYPE;
				paramTypes[2] = Integer.TYPE;
				return (Font)fontXClass.getConstructor(paramTypes).newInstance(new Object[] {name, new Integer(style), new Integer(size)});
			} catch (ClassNotFoundException ex) {
			} catch (NoSuchMethodException ex) {
			} catch (InvocationTargetException ex) {
			} catch (InstantiationException ex) {
			} catch (IllegalAccessException ex) {
			}
		}
		// The key joins name, style and size, for example 'Serif:1:12' for bold Serif at size 12;
		// the static Hashtable keeps one Font per key.
		String key = name + ":" + style + ":" + size;
		if (!fontCache.containsKey(key))
			fontCache.put(key, new Font(name, style, size));
		return (Font)fontCache.get(key);
	}

	public static boolean isFixedWidth (String name, int style) {
		Font font = createFont(name, style, 14);
		FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		return fontMetrics.charWidth('i') == fontMetrics.charWidth('M');
	}

	public static int fixedWidthStyleMask (String name) {
		int mask = 0;
		int firstWidth = -1;
		// A style's bit, 1 << style, is set when its 'i' and 'M' widths differ or when its 'i'
		// width differs from the plain style's, which is measured first; for example, bold italic
		// (style 3) sets bit 8.
		for (int k = 0; k < fontStyles.length; k++) {
			Font font = createFont(name, fontStyles[k], 14);
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
			int charWidth = fontMetrics.charWidth('i');
			if (charWidth != fontMetrics.charWidth('M'))
				mask |= 1 << fontStyles[k];
			if (firstWidth == -1) {
				firstWidth = charWidth;
			} else if (firstWidth != charWidth) {
				mask |= 1 << fontStyles[k];
			}
		}
		return mask;
	}

	public static String[] getFontNames () {
		String[] all = loadSystemFontNames();
		Vector result = new Vector();
		for (int i = 0; i < all.length; i++) {
			if (!hiddenFontNames.contains(all[i]))
				result.addElement(all[i]);
		}
		String[] visible = new String[result.size()];
		result.copyInto(visible);
		return visible;
	}

	private static String[] loadSystemFontNames () {
		String version = System.getProperty("java.version");
		// Versions starting otherwise skip this branch, so they get FontX's list on a Microsoft
		// vendor and the fixed list below otherwise, as do all reflection failures.
		if (version.startsWith("1.2") || version.startsWith("1.3") || version.startsWith("1.4")) {
			try {
				Class graphicsEnvironment = Class.forName("java.awt.GraphicsEnvironment");
				Method method = graphicsEnvironment.getMethod("getLocalGraphicsEnvironment");
				return (String[])graphicsEnvironment.getMethod("getAvailableFontFamilyNames").invoke(method.invoke(null));
			} catch (ClassNotFoundException ex) {
			} catch (NoSuchMethodException ex) {
			} catch (InvocationTargetException ex) {
			} catch (IllegalAccessException ex) {
			}
		} else {
			if (System.getProperty("java.vendor").indexOf("Microsoft") != -1) {
				try {
					return (String[])Class.forName("com.ms.awt.FontX").getMethod("getFontList").invoke(null);
				} catch (ClassNotFoundException ex) {
				} catch (NoSuchMethodException ex) {
				} catch (InvocationTargetException ex) {
				} catch (IllegalAccessException ex) {
				}
			}
		}
		return new String[] {"Dialog", "DialogInput", "Monospaced", "Serif", "SansSerif", "Symbol"};
	}
}
