package com.vallaren.nativeinterface.win32;

/** Receives the wheel messages that the native code captures. */
public interface Win32MouseWheelListener {
    /** delta is in multiples of 120 per notch; x and y are screen coordinates; mask holds the key state. */
    void mouseWheelMoved(int delta, int x, int y, int mask);
}
