import java.awt.Color;

/**
 * This class is used to store the foreground and background colors and the
 * style for a given token's appearance in the syntax highlighter.
 *
 * Source file name : ColorStyle.java
 *
 * Purpose of ColorStyle :
 * * Storage class containing the style and colors to display a token.
 *
 * Role of ColorStyle :
 * * As above.
 *
 * Classes used by ColorStyle :
 * * Color :
 *   Used for both the foreground and background color.
 *
 * @see Color
 */
public class ColorStyle {

    //{{{ Private members
    private int style;
    /**
     * No setters exist, so the colors and style are fixed once the object is constructed.
     */
    private Color foreground, background;
    //}}}

    //{{{ Constructor
    /**
     * This is the only constructor for ColorStyle. It takes in a foreground
     * and background color, and a style for the token's appearance.
     *
     * @param foreground The foreground color of the token
     * @param background The background color of the token
     * @param style      The style of the token
     */
    public ColorStyle(Color foreground, Color background, int style) {
        this.foreground = foreground;
        this.background = background;
        // The style is stored as given and no range is checked here.
        this.style = style;
    }
    //}}}

    //{{{ getForeground() method
    /**
     * Returns the foreground color for this style.
     *
     * @return The color for this style.
     */
    public Color getForeground() {
        // Returns the color passed to the constructor without a copy or a default.
        return foreground;
    }
    //}}}

	//{{{ getBackground() method
	/**
	 * Returns the background color for this style.
	 *
	 * @return The color for this style.
	 */
	public Color getBackground() {
		// Returns the background passed to the constructor unchanged.
		return background;
	}
    //}}}

    //{{{ getStyle() method
    /**
     * Returns the style for this color.
     *
     * @return The style for this color.
     */
    public int getStyle() {
        // Returns the style integer exactly as passed in.
        return style;
    }
    //}}}

}
