/*
 * Opens one AWT frame of 300 by 200 pixels with a centred greeting label. Closing the window ends
 * the whole program through System.exit, because AWT frames have no default close action.
 */
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The $project_name$ application: one AWT frame.
 */
public class $project_name$ extends Frame {
    public $project_name$() {
        super("$project_name$");
        add(new Label("Hello from $project_name$!", Label.CENTER));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        setSize(300, 200);
    }

    public static void main(String[] args) {
        new $project_name$().setVisible(true);
    }
}
