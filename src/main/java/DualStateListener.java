/**
 * Callback pair reporting two separate boolean states of a LineBuffer.
 */
public interface DualStateListener {
    public void onFirstChanged(LineBuffer buffer, boolean state);
    public void onSecondChanged(LineBuffer buffer, boolean state);
}
