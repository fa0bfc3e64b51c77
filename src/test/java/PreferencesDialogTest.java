/*
 * Starts the program in a fresh temporary home folder for each test and opens Options >
 * Preferences through the window's action manager. It edits pages by finding their components in
 * the Swing tree, then checks the Configuration, the running window and, after a restart, the
 * reopened dialog. restart calls the private saveSettings by reflection and then builds a new
 * BuildConfig in the same home, so a value survives only if it passed through what was saved
 * there. find walks the component tree depth-first with a one-element skip counter shared across
 * the recursion, which lets field pick the n-th match. The @After method resets the application
 * font size on every program started and disposes every window, so fonts and dialogs from one test
 * do not reach the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/**
 * Options > Preferences as the main window runs it: the pages show the stored values, Apply or OK
 * stores the edits and puts them into effect, Cancel drops them, and the settings file carries them
 * over a restart.
 */
public class PreferencesDialogTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own home folder.
     */
    private final File home = newHome();
    /**
     * Every BuildConfig a test starts is kept here, including ones left open by restart, so
     * closeWindows can reset each of them.
     */
    private final ArrayList apps = new ArrayList();

    private static File newHome() {
        try {
            return Files.createTempDirectory("prefs").toFile();
        } catch (Exception e) {
            // A field initializer cannot throw a checked exception, so the failure is wrapped in
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private BuildConfig start() {
        // user.home is set before the BuildConfig is built, so settings are read from and written
        // to this test's folder.
        System.setProperty("user.home", home.getPath());
        OptionSet options = new OptionSet();
        // The program starts with an empty items list.
        options.items = new ArrayList();
        StartDialogs.acceptAtStart();
        BuildConfig app = new BuildConfig(options);
        apps.add(app);
        return app;
    }

    /** Saves the settings and tools as exit does and starts the program again. */
    private BuildConfig restart(BuildConfig app) throws Exception {
        // saveSettings is private, so it is reached through reflection and setAccessible.
        Method save = BuildConfig.class.getDeclaredMethod("saveSettings");
        save.setAccessible(true);
        save.invoke(app);
        // The old program is not closed; the new one starts in the same home and reads what
        // saveSettings wrote.
        return start();
    }

    private static PreferencesDialog open(final BuildConfig app) throws Exception {
        // invokeLater lets this thread go on polling for the dialog; if the dialog is modal,
        // showing it blocks the event-thread call until it closes, and invokeAndWait would hang.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AppContext.getActionManager(app.getWindow()).getAction("showPreferencesDialog").actionPerformed(null);
            }
        });
        // The dialog is polled for up to 100 times at 50 ms, about five seconds.
        for (int tries = 0; tries < 100; tries++) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof PreferencesDialog && windows[i].isShowing()) {
                    return (PreferencesDialog) windows[i];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The preferences dialog did not open");
    }

    /** The first component of the type under c whose text is text (any text if null), after skip others. */
    private static Component find(Container c, Class type, String text, int[] skip) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // Text is compared only when given, through an AbstractButton cast, so text must be
            // null for other types. Because of the short-circuit, skip counts down only on full
            // matches: with skip {1}, the first match takes it to 0 and is passed over, and the
            // second match is returned.
            if (type.isInstance(children[i]) && (text == null || text.equals(((AbstractButton) children[i]).getText()))
                && skip[0]-- == 0) {
                return children[i];
            }
            // A component is tested itself before its children, so a matching container is
            // returned ahead of anything inside it.
            if (children[i] instanceof Container) {
                Component found = find((Container) children[i], type, text, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Container page(PreferencesDialog dialog, Class type) {
        // A page is the first component of the given panel class anywhere in the dialog.
        return (Container) find(dialog, type, null, new int[] {0});
    }

    private static void click(Container c, String text) throws Exception {
        final AbstractButton button = (AbstractButton) find(c, AbstractButton.class, text, new int[] {0});
        // The click runs on the event thread and is finished when this method returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    private static JTextField field(Container page, int index) {
        // Only CopyCutTextField instances count, and index picks the n-th in tree order within the
        // page.
        return (JTextField) find(page, CopyCutTextField.class, null, new int[] {index});
    }

    private static void type(final JTextField field, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    private static boolean selected(Container page, String text) {
        return ((AbstractButton) find(page, AbstractButton.class, text, new int[] {0})).isSelected();
    }

    /** Puts the look and feel's own fonts back and closes the windows. */
    @After
    public void closeWindows() throws Exception {
        for (int i = 0; i < apps.size(); i++) {
            final BuildConfig app = (BuildConfig) apps.get(i);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Each program's font size setting is reset and its UI refreshed on the event
                    // thread.
                    app.getConfiguration().setValue("APPLICATION_FONT_SIZE", Integer.valueOf(0));
                    app.getWindow().getUiManager().refresh();
                }
            });
        }
        // Every window still open is disposed, including choosers and the windows of programs left
        // by restart.
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            windows[i].dispose();
        }
    }

    @Test
    public void applicationAndEditorFontsApplyToTheRunningProgramAndSurviveARestart() throws Exception {
        BuildConfig app = start();
        final File file = new File(home, "Open.java");
        // An empty file is created so that the program has an editor at tab 0 whose font size can
        // be checked after Apply.
        new FileWriter(file).close();
        final BuildConfig running = app;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                running.openFile(file.getPath());
            }
        });
        PreferencesDialog dialog = open(app);
        Container application = page(dialog, ApplicationPanel.class);
        // The button text includes a trailing space and must match exactly.
        click(application, "Use custom font size ");
        type(field(application, 0), "17");
        // A click toggles the box; the expected FALSE below shows it starts checked in a fresh
        // home.
        click(application, "Use antialiased fonts");
        type(field(page(dialog, EditorOptionsPanel.class), 0), "15");
        // Apply stores and applies the edits but leaves the dialog open, which the isShowing check
        // below confirms.
        click(dialog, "Apply");

        Configuration config = app.getConfiguration();
        assertEquals(Integer.valueOf(17), config.getValue("APPLICATION_FONT_SIZE"));
        assertEquals(Boolean.FALSE, config.getValue("USE_ANTIALIASING_NEW"));
        assertEquals(Integer.valueOf(15), config.getValue("EDITOR_FONT_SIZE"));
        // The application font size reaches the look and feel's defaults, seen here through
        // Menu.font.
        assertEquals(17, UIManager.getFont("Menu.font").getSize());
        assertEquals(15, app.getWindow().editorTabs().getEditor(0).getFontSize());
        assertTrue(dialog.isShowing());
        click(dialog, "OK");
        assertFalse(dialog.isShowing());

        // The reopened dialog in the restarted program must show the values read back from the
        // saved settings.
        dialog = open(restart(app));
        application = page(dialog, ApplicationPanel.class);
        assertEquals("17", field(application, 0).getText());
        assertFalse(selected(application, "Use antialiased fonts"));
        assertEquals("15", field(page(dialog, EditorOptionsPanel.class), 0).getText());
    }

    @Test
    public void editorFeaturesFileHandlingAndCodeStyleSurviveARestart() throws Exception {
        BuildConfig app = start();
        PreferencesDialog dialog = open(app);
        // Each click toggles a box from its default. The assertion below shows line numbers start
        // on, and the assertion after the restart shows tab conversion starts off.
        click(page(dialog, FeaturesOptionsPanel.class), "Display line numbers");
        click(page(dialog, EditorFileOptionsPanel.class), "Convert tabs to spaces when saving");
        // Index 1 is the second CopyCutTextField on the code style page.
        type(field(page(dialog, GeneralCodeStylePanel.class), 1), "m_");
        click(dialog, "OK");
        assertEquals(Boolean.FALSE, app.getConfiguration().getValue("EDITOR_DISPLAY_LINE_NUMBERS"));

        dialog = open(restart(app));
        assertFalse(selected(page(dialog, FeaturesOptionsPanel.class), "Display line numbers"));
        assertTrue(selected(page(dialog, EditorFileOptionsPanel.class), "Convert tabs to spaces when saving"));
        assertEquals("m_", field(page(dialog, GeneralCodeStylePanel.class), 1).getText());
    }

    @Test
    public void pathsJdksCachesPrintingAndVersionCheckSurviveARestart() throws Exception {
        BuildConfig app = start();
        PreferencesDialog dialog = open(app);
        type(field(page(dialog, PathsPanel.class), 0), "/usr/share/ant");
        type(field(page(dialog, JdkSettingsPanel.class), 0), "Running JDK");
        type(field(page(dialog, CachePreferencesPanel.class), 0), "/tmp/analysis-cache");
        click(page(dialog, PrintingOptionsPanel.class), "Print line numbers");
        // With null text, the first button of the version-check page is clicked.
        click(page(dialog, VersionCheckPanel.class), null);
        click(dialog, "OK");

        assertEquals("/usr/share/ant", app.getConfiguration().getValue("ANT_HOME_PATH"));
        app = restart(app);
        dialog = open(app);
        assertEquals("/usr/share/ant", field(page(dialog, PathsPanel.class), 0).getText());
        // The JDK name is read from the configuration's first entry rather than from the dialog.
        assertEquals("Running JDK", app.getConfiguration().getJdks().getEntry(0).name);
        assertEquals("/tmp/analysis-cache", field(page(dialog, CachePreferencesPanel.class), 0).getText());
        assertFalse(selected(page(dialog, PrintingOptionsPanel.class), "Print line numbers"));
        assertTrue(selected(page(dialog, VersionCheckPanel.class), null));
    }

    /** A folder made on disk while the dialog shows can be chosen in Paths' chooser. */
    @Test
    public void theChooserShowsAFolderMadeAfterTheStart() throws Exception {
        BuildConfig app = start();
        PreferencesDialog dialog = open(app);
        File ant = new File(home, "ant-made-later");
        assertTrue(ant.mkdir());
        // invokeLater again keeps this thread free while the chooser opened by Set... is showing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((AbstractButton) find(page(dialog, PathsPanel.class), AbstractButton.class, "Set...", new int[] {0})).doClick();
            }
        });
        Window chooser = null;
        // The chooser is found by its class and title among the showing windows, polled up to 100
        // times.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++)
                if (windows[w].isShowing() && windows[w] instanceof ThemedDialog && "Choose Ant installation directory".equals(((ThemedDialog) windows[w]).getTitle()))
                    chooser = windows[w];
        }
        JTextField path = field(chooser, 0);
        // The path is typed and Enter is posted repeatedly, up to 100 times, until the chooser
        // closes.
        for (int i = 0; i < 100 && chooser.isShowing(); i++) {
            type(path, ant.getPath());
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    path.postActionEvent();
                }
            });
            Thread.sleep(100);
        }
        // The chosen folder comes back into the Paths field with File.separator appended.
        assertEquals(ant.getPath() + File.separator, field(page(dialog, PathsPanel.class), 0).getText());
    }

    @Test
    public void syntaxStylesAndCodeTemplatesSurviveARestart() throws Exception {
        BuildConfig app = start();
        PreferencesDialog dialog = open(app);
        Container styles = page(dialog, SyntaxStylePanel.class);
        // The current Bold state is recorded first, so the test holds whatever the default is, and
        // expects the opposite afterwards.
        final boolean bold = selected(styles, "Bold");
        click(styles, "Bold");
        Container templates = page(dialog, CodeTemplatesPanel.class);
        click(templates, "New");
        type(field(templates, 0), "prq");
        final CodeEditor editor = (CodeEditor) find(templates, CodeEditor.class, null, new int[] {0});
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The template body is written through the embedded editor's LineBuffer on the
                // event thread.
                editor.getLineBuffer().insertText(0, 0, "System.out.println();".toCharArray(), editor);
            }
        });
        click(dialog, "OK");
        // The Bold box edits the first style of the first mode, which is where Font.BOLD is read
        // back.
        int style = app.getConfiguration().getEditorModes().modes[0].highlightingStyles[0].fontStyle;
        assertEquals(!bold, (style & Font.BOLD) != 0);
        // The template's body is stored in its description field.
        assertEquals("System.out.println();", app.getConfiguration().getCodeTemplates().getTemplate("prq").description);

        app = restart(app);
        assertEquals("System.out.println();", app.getConfiguration().getCodeTemplates().getTemplate("prq").description);
        dialog = open(app);
        assertEquals(!bold, selected(page(dialog, SyntaxStylePanel.class), "Bold"));
    }

    @Test
    public void externalToolsGoToTheRunningProgramAndSurviveARestart() throws Exception {
        BuildConfig app = start();
        PreferencesDialog dialog = open(app);
        Container tools = page(dialog, PreferencesPanel.class);
        click(tools, "New");
        type(field(tools, 0), "Word count");
        // Indexes 0, 2 and 5 are the first, third and sixth text fields on the tools page.
        type(field(tools, 2), "/usr/bin/wc");
        type(field(tools, 5), "*.txt; *.md");
        click(dialog, "OK");
        // The new tool is the last entry in the running process controller's list.
        ToolList live = app.getWindow().getProcessController().getTools();
        FileSpec tool = live.getTool(live.size() - 1);
        assertEquals("Word count", tool.name);
        assertEquals("/usr/bin/wc", tool.executable);
        // "*.txt; *.md" is a list of patterns; notes.md matches the second.
        assertTrue(tool.matchesFile("notes.md"));

        app = restart(app);
        // After the restart, the tools are read from the program rather than the process
        // controller.
        live = app.getTools();
        assertEquals("/usr/bin/wc", live.getTool(live.size() - 1).executable);
        dialog = open(app);
        JList list = (JList) find(page(dialog, PreferencesPanel.class), JList.class, null, new int[] {0});
        // The last entry of the page's list shows the new tool's name.
        assertEquals("Word count", list.getModel().getElementAt(list.getModel().getSize() - 1));
    }

    @Test
    public void cancelDropsTheEditsAndTheNextOpeningShowsTheStoredValues() throws Exception {
        BuildConfig app = start();
        PreferencesDialog dialog = open(app);
        click(page(dialog, PrintingOptionsPanel.class), "Print line numbers");
        click(dialog, "Cancel");
        assertFalse(dialog.isShowing());
        // After Cancel, the stored value is still the default TRUE, although the box was toggled.
        assertEquals(Boolean.TRUE, app.getConfiguration().getValue("PRINTER_LINE_NUMBERS"));
        dialog = open(app);
        assertTrue(selected(page(dialog, PrintingOptionsPanel.class), "Print line numbers"));
    }

    @Test
    public void todoExpressionsJdksAndTemplatesAreKeptInTheSettingsFile() throws Exception {
        // The round trip uses Configuration alone: save writes the file, and a new instance loads
        // it.
        Configuration config = new Configuration();
        config.getTodoExpressions().expressions = new String[] {"XXX"};
        config.getTodoExpressions().caseSensitive = new boolean[] {true};
        config.getTodoExpressions().enabled = new boolean[] {false};
        JdkEntry jdk = new JdkEntry();
        jdk.name = "17";
        jdk.baseDir = "/usr/lib/jvm/17";
        config.getJdks().addEntry(jdk);
        Abbreviation template = new Abbreviation();
        template.abbreviation = "prn";
        template.description = "print";
        config.getCodeTemplates().addTemplate(template);
        File file = new File(home, "settings.xml");
        config.save(file);

        Configuration loaded = new Configuration();
        loaded.load(file);
        assertEquals("XXX", loaded.getTodoExpressions().expressions[0]);
        assertTrue(loaded.getTodoExpressions().caseSensitive[0]);
        assertFalse(loaded.getTodoExpressions().enabled[0]);
        assertEquals("/usr/lib/jvm/17", loaded.getJdks().getEntry(0).baseDir);
        assertEquals("print", loaded.getCodeTemplates().getTemplate("prn").description);
    }

    @Test
    public void aSettingsSectionThatCannotBeReadLeavesTheLaterOnesAsStored() throws Exception {
        File file = new File(home, "settings.xml");
        FileWriter w = new FileWriter(file);
        // The Template element carries no attributes, so that section cannot be read, while the
        // JDKs section after it must still load.
        w.write("<Configuration><Templates><Template/></Templates>"
            + "<JDKs><JDK name=\"17\" basedir=\"/usr/lib/jvm/17\"/></JDKs></Configuration>");
        w.close();
        Configuration loaded = new Configuration();
        loaded.load(file);
        assertEquals("/usr/lib/jvm/17", loaded.getJdks().getEntry(0).baseDir);
    }
}
