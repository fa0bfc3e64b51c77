/*
 * Puts a code editor on the right of a session window and, when line numbers are requested at
 * construction, a left panel holding a line-number gutter beside a breakpoint gutter.
 * getHeaderModel later reads display settings from the application configuration, then shows or
 * hides the line-number gutter and recolours it. The gutter field stays null when the editor is
 * built without line numbers, and both setters then return early, so that choice cannot be
 * reversed after construction.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;

public class EditorWithLineNumbers extends DefaultSessionWindow {
    private LineNumberGutter gutter;
    private JComponent container;
    private boolean lineNumbersShown;
    private AppContext editor;

    public EditorWithLineNumbers(CodeEditor textArea, AppContext wrapper, boolean showLineNumbers) {
        this.editor = wrapper;
        setRightComponent(textArea);
        if (showLineNumbers) {
            BreakpointGutter breakpointGutter = new BreakpointGutter(wrapper, this);
            this.gutter = new LineNumberGutter(this);
            this.container = new JComponent() {
            };
            // Column 0 holds the line numbers and column 1 the breakpoints; setLineNumbersShown
            // re-adds the gutter at column 0 with the same constraints, so this order is kept.
            container.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            container.add(gutter, gbc);
            gbc.gridx = 1;
            container.add(breakpointGutter, gbc);
            container.setDoubleBuffered(false);
            this.lineNumbersShown = true;
            // The editor's line buffer is cast to SyntaxTokenizer, so a ClassCastException follows
            // if it is any other type.
            breakpointGutter.setTokenizer((SyntaxTokenizer) textArea.getLineBuffer());
            setLeftComponent(container);
        }
        return;
    }


    public void getHeaderModel() {
        Configuration config = editor.getApplication().getConfiguration();
        boolean showLineNumbers = ((Boolean) config.getValue("EDITOR_DISPLAY_LINE_NUMBERS")).booleanValue();
        Color lineNumberColor = (Color) config.getValue("EDITOR_LINE_NUMBER_COLOR");

        setLineNumbersShown(showLineNumbers);
        setLineNumberColor(lineNumberColor);
        // The left panel exists only when line numbers were on at construction, hence the null
        // check.
        if (isShowing() && getLeftComponent() != null) {
            getLeftComponent().repaint();
        }
        getEditor().repaint();
    }


    public CodeEditor getEditor() {
        return getRightComponent();
    }


    public void setLineNumbersShown(boolean showLineNumbers) {
        if (gutter == null) {
            return;
        }
        // True only when the requested state differs from the current one, so repeated calls with
        // the same value do nothing.
        if ((!lineNumbersShown ? showLineNumbers : !showLineNumbers)) {
            lineNumbersShown = showLineNumbers;
            if (showLineNumbers) {
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.weightx = 1.0;
                gbc.weighty = 1.0;
                gbc.gridx = 0;
                gbc.gridy = 0;
                container.add(gutter, gbc);
            } else {
                container.remove(gutter);
            }
            invalidate();
            validate();
        }
        return;
    }

    public void setLineNumberColor(Color color) {
        if (gutter == null) {
            return;
        }
        gutter.setColor(color);
        return;
    }

    public void finalize() {
    }
}
