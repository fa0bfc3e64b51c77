/**
 * Swing frame of 400 by 300 pixels titled with the class name; main shows it, and closing it
 * disposes of it.
 */
$package_declaration$
import javax.swing.JFrame;

public class $class_name$ extends JFrame {

    public $class_name$() {
        super("$class_name$");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(400, 300);
    }

    public static void main(String[] args) {
        new $class_name$().setVisible(true);
    }
}
