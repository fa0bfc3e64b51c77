/*
 * Builds a modeless find and replace form whose rows depend on the mode, and fills it from the
 * search's last query and replacement, or from a one-line selection in the current editor. Each
 * button sends its label as the action command to actionPerformed. The dialog builds a SearchQuery
 * from the fields and stores it, with the replacement, back in the EditorSearch, so the next
 * dialog starts from it. Editor modes then find or replace in the current editor. Project modes
 * pass the query to the replace manager and list the matches in the search panel.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * The find and replace dialog, for the current file or for the files under a folder: the text to
 * find, case, whole words and regular expression, and what each match is replaced with. It stays
 * open beside the editor; its last line tells what the last step did.
 */
public class FindReplaceDialog extends ThemedDialog implements ActionListener {
    /**
     * The mode indexes TITLES and BUTTONS; both project modes are at least SEARCH_FILES, which the
     * mode >= SEARCH_FILES checks rely on.
     */
    public static final int FIND = 0;
    public static final int REPLACE = 1;
    public static final int SEARCH_FILES = 2;
    public static final int REPLACE_FILES = 3;
    private static final String[] TITLES = {"Find", "Replace", "Search in project", "Replace in project"};
    /**
     * Each label is also the action command that actionPerformed compares against, and the first
     * label of each row becomes the default button.
     */
    private static final String[][] BUTTONS = {{"Find"}, {"Find", "Replace", "Replace all"}, {"Search"}, {"Replace"}};

    private final AppContext ctx;
    private final EditorSearch search;
    private final int mode;
    private final CopyCutTextField findField = new CopyCutTextField(30);
    private final CopyCutTextField replaceField = new CopyCutTextField(30);
    private final CopyCutTextField folderField = new CopyCutTextField(30);
    private final CopyCutTextField patternsField = new CopyCutTextField("*.java", 30);
    private final AntialiasedCheckBox caseBox = new AntialiasedCheckBox("Case sensitive");
    private final AntialiasedCheckBox wordBox = new AntialiasedCheckBox("Whole words");
    private final AntialiasedCheckBox regexBox = new AntialiasedCheckBox("Regular expression");
    private final JLabel message = new NonFocusableLabel(" ");
    /**
     * The next free grid row; addRow advances it, and the button row is placed at its final value.
     */
    private int rows;

    /**
     * Starts from the last query, or from the text selected on one line of the current editor.
     * The folder is that of the current file, else the working directory.
     */
    public FindReplaceDialog(AppContext ctx, EditorSearch search, int mode) {
        super(ctx, TITLES[mode], false);
        this.ctx = ctx;
        this.search = search;
        this.mode = mode;
        getContentPane().setLayout(new GridBagLayout());
        SearchQuery last = search.getQuery();
        if (last != null) {
            findField.setText(last.text);
            caseBox.setSelected(last.caseSensitive);
            wordBox.setSelected(last.wholeWord);
            regexBox.setSelected(last.regex);
        }
        replaceField.setText(search.getReplacement());
        CodeEditor editor = search.currentEditor();
        // Only a selection within one row prefills the find field.
        if (editor != null && editor.isSelecting() && editor.getSelectionStartRow() == editor.getSelectionEndRow()) {
            // The end column counts as selected, hence the +1: columns 4 to 7 give substring(4,
            // 8), four characters.
            findField.setText(SearchQuery.lineOf(editor.getLineBuffer(), editor.getSelectionStartRow())
                .substring(editor.getSelectionStartColumn(), editor.getSelectionEndColumn() + 1));
        }
        // The file of the selected tab, which may be null; without it the folder falls back to the
        // working directory.
        File current = editor == null ? null : ctx.editorTabs().fileAt(ctx.editorTabs().getSelectedIndex());
        folderField.setText(current == null ? System.getProperty("user.dir") : current.getParent());

        addRow("Find:", findField);
        if (mode == REPLACE || mode == REPLACE_FILES) {
            addRow("Replace with:", replaceField);
        }
        if (mode >= SEARCH_FILES) {
            JPanel folder = new JPanel(new BorderLayout());
            folder.add(folderField, BorderLayout.CENTER);
            ThemedButton browse = new ThemedButton("...");
            browse.setActionCommand("browse");
            browse.addActionListener(this);
            folder.add(browse, BorderLayout.EAST);
            addRow("Folder:", folder);
            addRow("File names:", patternsField);
        }
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        options.add(caseBox);
        options.add(wordBox);
        options.add(regexBox);
        // Empty labels keep the options and the message in the field column.
        addRow("", options);
        addRow("", message);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (int i = 0; i < BUTTONS[mode].length; i++) {
            ThemedButton button = new ThemedButton(BUTTONS[mode][i]);
            button.addActionListener(this);
            buttons.add(button);
            if (i == 0) {
                // The first button is the default, so Enter runs Find, Search or Replace.
                getRootPane().setDefaultButton(button);
            }
        }
        ThemedButton close = new ThemedButton("Close");
        close.addActionListener(this);
        buttons.add(close);
        // The buttons span both columns in the row after the last addRow row.
        getContentPane().add(buttons, new GridBagConstraints(0, rows, 2, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Escape sends the "Close" command, so it is handled like the Close button.
        getRootPane().registerKeyboardAction(this, "Close", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        // Selects the prefilled text so that typing replaces it.
        findField.selectAll();
    }

    private void addRow(String label, JComponent field) {
        // Labels go in column 0 with no weight.
        getContentPane().add(new NonFocusableLabel(label), new GridBagConstraints(0, rows, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        // Fields go in column 1 with all the horizontal weight and stretch to its width. The row
        // counter moves on only after both cells are added.
        getContentPane().add(field, new GridBagConstraints(1, rows++, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("Close")) {
            dispose();
            return;
        }
        if (command.equals("browse")) {
            JFileChooser chooser = new JFileChooser(folderField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folderField.setText(chooser.getSelectedFile().getPath());
            }
            return;
        }
        SearchQuery query;
        try {
            // Any exception from building the query is shown in the message line. An empty find
            // field reads "Nothing to find"; otherwise the exception's text is given as a bad
            // regular expression.
            query = new SearchQuery(findField.getText(), caseBox.isSelected(), wordBox.isSelected(), regexBox.isSelected());
        } catch (Exception ex) {
            message.setText(findField.getText().length() == 0 ? "Nothing to find" : "Not a regular expression: " + ex.getMessage());
            return;
        }
        // The query is stored before acting, so later finds and the next dialog reuse it.
        search.setQuery(query, replaceField.getText());
        if (mode >= SEARCH_FILES) {
            searchFiles(query);
        } else if (command.equals("Replace all")) {
            message.setText(search.replaceAll() + " replaced");
        } else if (command.equals("Replace") ? search.replace() : search.find(true)) {
            message.setText(" ");
        } else {
            message.setText("\"" + query.text + "\" not found");
        }
    }

    /**
     * Lists the matches in the search panel; for a replace, asks before replacing them.
     */
    private void searchFiles(SearchQuery query) {
        List matches;
        try {
            // A replacement is passed only in REPLACE_FILES mode; plain searches pass null.
            matches = ctx.getReplaceManager().search(new File(folderField.getText()), patternsField.getText(), query,
                mode == REPLACE_FILES ? replaceField.getText() : null);
        } catch (Exception ex) {
            message.setText("Cannot search: " + ex.getMessage());
            return;
        }
        // Counts distinct files: three matches in one file and two in another give "5 matches in 2
        // files".
        HashSet files = new HashSet();
        for (int i = 0; i < matches.size(); i++) {
            files.add(((FileMatch) matches.get(i)).file);
        }
        message.setText(matches.isEmpty() ? "\"" + query.text + "\" not found" : matches.size() + " matches in " + files.size() + " files");
        // The panel heading names the text, plus the replacement when replacing.
        ctx.getSearchPanel().showResults("\"" + query.text + "\"" + (mode == REPLACE_FILES ? " to replace with \"" + replaceField.getText() + "\"" : ""), matches);
        // Only a replace with at least one match opens the preview; the dialog disposes it once
        // show returns.
        if (mode == REPLACE_FILES && !matches.isEmpty()) {
            // The preview lists the files, unless there is one; its Finish replaces, its Cancel drops the matches.
            ChoiceDialog preview = new ChoiceDialog(ctx, TITLES[mode]);
            preview.show(matches, true);
            preview.dispose();
        }
    }
}
