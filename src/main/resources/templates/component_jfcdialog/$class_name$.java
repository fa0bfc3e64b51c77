/**
 * Modal Swing dialog of 300 by 200 pixels, owned by the given frame and disposed when closed.
 */
$package_declaration$
import java.awt.Frame;
import javax.swing.JDialog;

public class $class_name$ extends JDialog {

    public $class_name$(Frame owner) {
        super(owner, "$class_name$", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(300, 200);
    }
}
