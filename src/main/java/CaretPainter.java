/*
 * Draws a blinking caret for a CodeArea. A Swing timer calls actionPerformed, which flips
 * visibility and asks the area to repaint its caret. The area then calls paint with the caret's
 * position and height. attach must run before the timer fires or setBlinkEnabled is called,
 * because both read the target.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class CaretPainter implements ActionListener {
    private Timer blinkTimer;
    private CodeArea target;
    private boolean visible;
    private boolean blinkEnabled;
    private Color color;

    public CaretPainter() {
        this(250);
    }

    public CaretPainter(int delay) {
        blinkTimer = new Timer(delay, this);
        // Coalescing merges ticks that queue up while the event thread is busy, so a slow repaint
        // causes no burst of toggles.
        blinkTimer.setCoalesce(true);
        visible = true;
        blinkEnabled = true;
        this.color = Color.black;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void attach(CodeArea target) {
        this.target = target;
        blinkTimer.start();
    }

    public void stopBlinking() {
        blinkTimer.stop();
        visible = false;
    }

    public void resetBlink() {
        // Shows the caret and restarts the full interval, so it stays visible for one whole delay
        // before the next toggle.
        visible = true;
        blinkTimer.restart();
    }

    public void setBlinkEnabled(boolean blinkEnabled) {
        this.blinkEnabled = blinkEnabled;
        visible = true;
        if (target.isShowing())
            target.repaintCaret();
    }

    public void paint(Graphics g, int x, int y, int height) {
        // Draw the caret only when the graphics has a clip.
        if (visible && g.getClipBounds() != null) {
            Color old = g.getColor();
            g.setColor(this.color);
            // The caret is a bar 2 pixels wide, and the caller's color is restored afterwards.
            g.fillRect(x, y, 2, height);
            g.setColor(old);
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (blinkEnabled) {
            // While blinking is disabled, ticks still arrive but change nothing; setBlinkEnabled
            // leaves the caret shown.
            visible = !visible;
            if (target.isShowing()) {
                target.repaintCaret();
            }
        }
    }
}
