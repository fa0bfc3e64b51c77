public class ValueHolder extends GifFrame {
    /** Return our raw values. */
    public Object getValue() {
        // Returns the inherited pixels field itself as an Object.
        return pixels;
    }
}
