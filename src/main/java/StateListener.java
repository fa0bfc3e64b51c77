/**
 * Callback reporting a change in a boolean state of a LineBuffer.
 */
public interface StateListener {
    public void onStateChanged(LineBuffer buffer, boolean state);
}
