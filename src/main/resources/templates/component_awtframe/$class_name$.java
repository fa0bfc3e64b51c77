/**
 * AWT frame of 400 by 300 pixels titled with the class name, which main shows. Closing the window
 * disposes of it, since AWT frames ignore the close button by default.
 */
$package_declaration$
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class $class_name$ extends Frame {

    public $class_name$() {
        super("$class_name$");
        setSize(400, 300);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    public static void main(String[] args) {
        new $class_name$().setVisible(true);
    }
}
