/*
 * Tests the local change history against files written into a new temporary folder, with a fresh
 * Configuration and ChangeHistory for each test. Changes are recorded with a numeric type, an
 * optional name and file paths. The tests then check the versions kept for each file, restoring an
 * earlier version, undoing changes by their ids, the size limit and switching the history off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The local change history over files made for the test, with the default settings. */
public class ChangeHistoryTest {
    private Configuration settings;
    private ChangeHistory history;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("history").toFile();
        settings = new Configuration();
        // The history is stored in a "history" subfolder beside the test files; the size test
        // counts the files there.
        history = new ChangeHistory(settings, new File(dir, "history"));
    }

    private String write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void aFileGoesBackToAnEarlierVersionAndTheRestoreIsAVersionToo() throws Exception {
        String a = write("A.java", "one");
        history.checkFile(a);
        history.checkFile(a);
        write("A.java", "two");
        // Checking an unchanged file twice and then recording one change leaves exactly two
        // versions.
        history.record(2, null, new String[] { a });
        history.release();
        // Release and synchronize run before the entries are read.
        history.synchronize();
        HistoryEntry[] versions = history.getEntries(a);
        assertEquals(2, versions.length);
        assertEquals(0, versions[0].type);
        history.restore(a, versions[0].timeStamp);
        assertEquals("one", read(a));
        // The restore adds a third entry, with type -2.
        assertEquals(-2, history.getEntries(a)[2].type);
    }

    @Test
    public void undoingAChangeTakesTheLaterChangesOfItsFilesAlong() throws Exception {
        String a = write("A.java", "a1");
        String b = write("B.java", "b1");
        history.record(0, null, new String[] { a, b });
        write("A.java", "a2");
        int refactoring = history.record(3, "Rename", new String[] { a }).entryId;
        write("A.java", "a3");
        write("B.java", "b3");
        int save = history.record(1, null, new String[] { a, b }).entryId;
        // An unknown id gives null.
        assertNull(history.undo(new int[] { 99 }));
        // Undoing the refactoring also returns the later save that touched the same file. The file
        // still reads "a3" afterwards.
        assertArrayEquals(new int[] { refactoring, save }, history.undo(new int[] { refactoring }));
        assertEquals("a3", read(a));
        // Only when both ids are passed do both files go back to their first contents.
        assertArrayEquals(new int[] { refactoring, save }, history.undo(new int[] { refactoring, save }));
        assertEquals("a1", read(a));
        assertEquals("b1", read(b));
        // The undo is recorded as a fourth entry, with type -1.
        assertEquals(-1, history.getEntries()[3].type);
    }

    @Test
    public void aFileKeepsOnlyItsNewestVersionsAndNothingIsKeptWhenSwitchedOff() throws Exception {
        settings.setValue("CHANGE_FILE_HISTORY_SIZE", new Integer(2));
        String a = write("A.java", "1");
        for (int i = 2; i <= 4; i++) {
            history.record(2, null, new String[] { a });
            write("A.java", "" + i);
        }
        // Three changes are recorded, but only the newest two are kept under the limit of 2.
        assertEquals(2, history.getEntries(a).length);
        // The history folder holds one more entry than the two versions kept.
        assertEquals(2, new File(dir, "history").list().length - 1);
        settings.setValue("ENABLE_CHANGE_HISTORY", Boolean.FALSE);
        // When the history is switched off, record returns null.
        assertNull(history.record(2, null, new String[] { a }));
    }
}
