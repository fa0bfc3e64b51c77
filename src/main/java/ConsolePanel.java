/*
 * Builds a console view: a ConsoleModel supplies the stdout and stderr streams, a ConsoleInput
 * works on that model, and a ContextPanel around the input fills the panel's center. Each time the
 * model's callback fires, it brings the output window forward and moves the caret. refreshSettings
 * sizes the model by the configured editor modes, and the Clear button and the stream methods all
 * forward to the model.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class ConsolePanel extends JPanel
{
    private AppContext context;
    private ContextPanel view;
    private ConsoleInput input;
    private ConsoleModel output;

    public static AppContext getContext(ConsolePanel panel)
    {
        return panel.context;
    }

    public ConsolePanel(AppContext context)
    {
        this.context = context;
        // The callback reads the input field, which is assigned only after this model is built.
        output = new ConsoleModel(context, new NodeVisitor() {

            public void visit(ConsoleModel line)
            {
                ConsolePanel.getContext(ConsolePanel.this).showOutputWindow();
                // The caret, and with it the view, follows the row being typed.
                input.setCaret(input.getCaretColumn());
            }

        });
        input = new ConsoleInput(context, output);
        view = new ContextPanel(input, context);
        // Runs before layout and reads the editor modes of the settings.
        refreshSettings();
        setLayout(new BorderLayout());
        add(view, "Center");
        setDoubleBuffered(false);
    }

    public ConsoleModel getModel()
    {
        return output;
    }

    public void reset()
    {
        output.reset();
    }

    public void refreshSettings()
    {
        // The column count equals the number of configured editor modes; the input's color is then
        // set to its own background and the caret goes back to column 0.
        EditorModeSettings editorModes = context.getApplication().getConfiguration().getEditorModes();
        output.setColumnCount(editorModes.modes.length);
        input.resetStyle();
        input.setInputColor(input.getBackground());
        input.setCaret(0);
    }

    public JToolBar createToolBar()
    {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setDoubleBuffered(true);
        bar.setLayout(new GridBagLayout());
        // Gridx -1 is GridBagConstraints.RELATIVE, anchor 17 is WEST and fill 0 is NONE, so the
        // button sits at the left of the next free cell without stretching.
        bar.add(new ToolbarButton(context, "Clear", "clear", new AbstractAction() {

            public void actionPerformed(ActionEvent e)
            {
                clear();
            }

        }), new GridBagConstraints(-1, 0, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        return bar;
    }

    public void requestFocus()
    {
        input.requestFocus();
    }

    public OutputStream getStdout()
    {
        return output.getStdout();
    }

    public OutputStream getStderr()
    {
        return output.getStderr();
    }

    public void setOutput(OutputStream out)
    {
        output.setStream(out);
    }

    public void clear()
    {
        output.clearOutput();
    }

    public void flushOutput()
    {
        output.getStdout().flush();
    }

    public boolean isBusy()
    {
        return output.isBusy();
    }
}
