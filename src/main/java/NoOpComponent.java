import java.awt.Rectangle;

/** A component that ignores validation and repaint requests. */
public class NoOpComponent extends IconLabel {

    /**
     * The argument-less repaint() delegates to the five-argument form, so it is silenced too.
     */
    @Override
    public void validate() {
        // do nothing
    }

    @Override
    public void revalidate() {
        // do nothing
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        // do nothing
    }

    @Override
    public void repaint(Rectangle r) {
        // do nothing
    }    
}
