/*
 * Shows one Swing frame of 300 by 200 pixels with a centred greeting label; closing it exits the
 * program.
 */
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The $project_name$ application: one Swing frame.
 */
public class $project_name$ extends JFrame {
    public $project_name$() {
        super("$project_name$");
        getContentPane().add(new JLabel("Hello from $project_name$!", SwingConstants.CENTER));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(300, 200);
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread, where Swing components are
        // meant to be created.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new $project_name$().setVisible(true);
            }
        });
    }
}
