/**
 * Modal AWT dialog of 300 by 200 pixels owned by the given frame. Closing its window disposes of
 * it, since AWT dialogs ignore the close button by default.
 */
$package_declaration$
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class $class_name$ extends Dialog {

    public $class_name$(Frame owner) {
        super(owner, "$class_name$", true);
        setSize(300, 200);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }
}
