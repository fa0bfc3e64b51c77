import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The text of the console: what the programs write to their output (style 0) and error output
 * (style 1), and what is typed (style 2). Output goes in where the typed input begins, so a line
 * being typed stays last; the text before it is kept from edits. A typed line is sent to the
 * stream set by setStream when Enter ends it. A row that names a .java file and a line, as the
 * compilers and Ant's -emacs mode write them, is a problem row: it shows as an error line and
 * leads to that line of the file. The NodeVisitor hears of each piece of output.
 */
public class ConsoleModel extends LineBuffer {
    private static final Pattern PROBLEM = Pattern.compile("\\.java:(\\d+):");
    private static final Object OUTPUT = new Object();

    private final NodeVisitor visitor;
    private final Vector styles = new Vector();
    private final Hashtable problems = new Hashtable();
    private final PrintStream stdout = createStream(0);
    private final PrintStream stderr = createStream(1);
    private OutputStream processInput;
    private int inputRow;
    private int inputColumn;
    private int styleCount = 3;
    private int outputStyle;

    public ConsoleModel(AppContext context, NodeVisitor visitor) {
        this.visitor = visitor;
        styles.addElement(new StringBuffer());
    }

    public PrintStream getStdout() {
        return stdout;
    }

    public PrintStream getStderr() {
        return stderr;
    }

    /**
     * The stream the typed lines go to, the input of the program that runs; null for none.
     */
    public synchronized void setStream(OutputStream in) {
        processInput = in;
    }

    /**
     * True while a program takes the typed input.
     */
    public synchronized boolean isBusy() {
        return processInput != null;
    }

    /**
     * The program could not be started: the error output says so, and typed lines go nowhere.
     */
    public void stop() {
        setStream(null);
        stderr.println("The program cannot be started.");
    }

    /**
     * Writes the text as output, on its own line.
     */
    public void transfer(String text) {
        stdout.println(text);
    }

    /**
     * The number of styles the characters may have; the console uses the first three.
     */
    public void setColumnCount(int count) {
        styleCount = Math.max(count, 3);
        fireChanged();
    }

    public int getRowCount() {
        return styleCount;
    }

    public int modelIndexAt(int column, int row) {
        StringBuffer s = (StringBuffer) styles.elementAt(row);
        return column < s.length() ? s.charAt(column) : 0;
    }

    /**
     * A problem row shows as an error line.
     */
    public boolean isEndOfLine(int row) {
        return problems.containsKey(new Integer(row));
    }

    /**
     * The file and line a problem row names, as {File, Integer}, or null.
     */
    public Object[] getProblem(int row) {
        return (Object[]) problems.get(new Integer(row));
    }

    /**
     * Removes all text; a program that runs keeps its input.
     */
    public void clearOutput() {
        int count = getTokenCount() - 1;
        for (int r = 0; r < getTokenCount(); r++) {
            count += getTokenStart(r);
        }
        removeText(0, 0, count, OUTPUT);
        problems.clear();
        inputRow = 0;
        inputColumn = 0;
    }

    /**
     * Removes all text and lets go of the program's input.
     */
    public void reset() {
        clearOutput();
        setStream(null);
    }

    /**
     * Inserts output on the event thread where the typed input begins.
     */
    private void append(String text, int style) {
        if (text.length() == 0) {
            return;
        }
        outputStyle = style;
        int firstRow = inputRow;
        char[] chars = text.toCharArray();
        insertText(inputColumn, inputRow, chars, OUTPUT);
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                findProblem(inputRow++);
                inputColumn = 0;
            } else {
                inputColumn++;
            }
        }
        if (inputRow == firstRow) {
            findProblem(firstRow);
        }
        visitor.visit(this);
    }

    /**
     * A row naming an existing file and a line, after a blank, a ']' or at its start.
     */
    private void findProblem(int row) {
        String text = new String(getChars(0, row, getTokenStart(row)));
        Matcher m = PROBLEM.matcher(text);
        if (m.find()) {
            for (int start = 0; start < m.start(); start++) {
                if (start == 0 || text.charAt(start - 1) == ' ' || text.charAt(start - 1) == ']') {
                    File file = new File(text.substring(start, m.start() + 5));
                    if (file.isFile()) {
                        problems.put(new Integer(row), new Object[] {file, Integer.valueOf(m.group(1))});
                        return;
                    }
                }
            }
        }
    }

    private boolean beforeInput(int column, int row) {
        return row < inputRow || row == inputRow && column < inputColumn;
    }

    /**
     * Output keeps its style, typed text gets style 2; text before the typed input is kept.
     */
    public void insertText(int column, int row, char[] text, Object source) {
        if (source != OUTPUT && beforeInput(column, row)) {
            return;
        }
        char style = (char) (source == OUTPUT ? outputStyle : 2);
        StringBuffer first = (StringBuffer) styles.elementAt(row);
        String tail = first.substring(Math.min(column, first.length()));
        first.setLength(Math.min(column, first.length()));
        int r = row;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                styles.insertElementAt(new StringBuffer(), ++r);
            } else {
                ((StringBuffer) styles.elementAt(r)).append(style);
            }
        }
        ((StringBuffer) styles.elementAt(r)).append(tail);
        super.insertText(column, row, text, source);
        if (source != OUTPUT) {
            sendTypedLines(r);
        }
    }

    public void removeText(int column, int row, int count, Object source) {
        if (source != OUTPUT && beforeInput(column, row)) {
            return;
        }
        int r = row, c = column;
        for (int i = 0; i < count; i++) {
            if (c < getTokenStart(r)) {
                c++;
            } else {
                r++;
                c = 0;
            }
        }
        StringBuffer first = (StringBuffer) styles.elementAt(row);
        String tail = ((StringBuffer) styles.elementAt(r)).substring(Math.min(c, ((StringBuffer) styles.elementAt(r)).length()));
        for (int i = r; i > row; i--) {
            styles.removeElementAt(i);
        }
        first.setLength(Math.min(column, first.length()));
        first.append(tail);
        super.removeText(column, row, count, source);
    }

    public void overwriteChar(int column, int row, char c, Object source) {
        if (beforeInput(column, row)) {
            return;
        }
        StringBuffer s = (StringBuffer) styles.elementAt(row);
        if (column < s.length()) {
            s.setCharAt(column, (char) 2);
        } else {
            s.append((char) 2);
        }
        super.overwriteChar(column, row, c, source);
    }

    /**
     * Sends the typed rows that Enter has ended, up to the row, to the program.
     */
    private void sendTypedLines(int lastRow) {
        while (inputRow < lastRow) {
            String line = new String(getChars(inputColumn, inputRow, getTokenStart(inputRow) - inputColumn)) + "\n";
            inputRow++;
            inputColumn = 0;
            OutputStream in;
            synchronized (this) {
                in = processInput;
            }
            if (in != null) {
                try {
                    in.write(line.getBytes());
                    in.flush();
                } catch (IOException e) {
                    setStream(null);
                }
            }
        }
    }

    /**
     * A stream of output in one style, that closing only flushes: it serves one program after the
     * other.
     */
    private PrintStream createStream(int style) {
        return new PrintStream(new Output(style), true) {
            public void close() {
                flush();
            }
        };
    }

    /**
     * What is written is decoded and appended on the event thread a line at a time; the rest of a
     * line follows when nothing more comes for a moment, and an unfinished character waits for its
     * rest.
     */
    private class Output extends OutputStream implements ActionListener {
        private final int style;
        private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        private final Timer timer = new Timer(100, this);
        private final StringBuffer text = new StringBuffer();
        private ByteBuffer bytes = ByteBuffer.allocate(256);

        Output(int style) {
            this.style = style;
            timer.setRepeats(false);
        }

        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public synchronized void write(byte[] b, int off, int len) {
            if (bytes.remaining() < len) {
                ByteBuffer larger = ByteBuffer.allocate(bytes.capacity() * 2 + len);
                bytes.flip();
                larger.put(bytes);
                bytes = larger;
            }
            bytes.put(b, off, len);
            timer.restart();
            if (b[off + len - 1] == '\n') {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        append(drain(false), style);
                    }
                });
            }
        }

        public void actionPerformed(ActionEvent e) {
            append(drain(true), style);
        }

        // The text written so far, to its last line break unless all is asked for.
        private synchronized String drain(boolean all) {
            bytes.flip();
            CharBuffer chars = CharBuffer.allocate(bytes.remaining());
            decoder.decode(bytes, chars, false);
            bytes.compact();
            chars.flip();
            text.append(chars.toString().replace("\r", ""));
            int end = all ? text.length() : text.lastIndexOf("\n") + 1;
            String lines = text.substring(0, end);
            text.delete(0, end);
            return lines;
        }
    }
}
