/*
 * Asks the navigation service for completion candidates at positions in a written file and checks
 * which names come back. `names` opens the file and builds a popup whose setCandidates records
 * each candidate's signature, then a null end marker. It then starts the completion and waits on
 * the result list, used as a monitor, until that marker arrives. Each test passes a row, column,
 * prefix and kind, and checks for names that must and must not appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The names the completion offers where no qualifier stands, as IdentifierRenamer collects them:
 * what is declared before the caret, the members and types in scope and the keywords; the doc
 * comment tags inside a doc comment; every type of the roots for the types key.
 */
public class CompletionNamesTest {
    /**
     * Row 7 is the blank line between the local `before` and the local `after`. Row 2 is the doc
     * comment.
     */
    private static final String TEXT = "package s;\n\n/** Sums the parts. */\nclass Sums {\n  int total;\n"
        + "  int add(int first) {\n    int before = 1;\n    \n    int after = 2;\n    return 0;\n  }\n}\n";

    private static List<String> names(final File file, int row, int column, String prefix, int kind) throws Exception {
        final AppContext window = TestApp.get().getWindow();
        final List<String> names = new ArrayList<String>();
        // One-element array that carries the popup, built on the event thread, out to this thread.
        final CompletionPopup[] popup = new CompletionPopup[1];
        TestApp.onEventThread(new Runnable() {
            public void run() {
                window.openFile(file);
                popup[0] = new CompletionPopup(window) {
                    public void setCandidates(List<ProgramElement> candidates) {
                        // The marker goes in after all candidates, under the same lock, so the
                        // waiting side never sees a half-filled list.
                        synchronized (names) {
                            for (int i = 0; i < candidates.size(); i++) names.add(candidates.get(i).getSignature());
                            names.add(null);
                            names.notify();
                        }
                    }
                };
            }
        });
        // The completion starts while this thread holds the lock. setCandidates therefore cannot
        // notify before the wait below has released the monitor.
        synchronized (names) {
            TestApp.get().getNavigationService().complete(file, row, column, prefix, kind, popup[0]);
            // Up to 60 waits of one second. The loop checks for the marker each time, so a timeout
            // or early wakeup just waits again.
            for (int i = 0; i < 60 && !names.contains(null); i++) names.wait(1000);
        }
        // remove(null) is false when no answer came, which fails with "no answer". Otherwise it
        // strips the marker, leaving only names.
        assertTrue("no answer", names.remove(null));
        return names;
    }

    @Test
    public void theNamesInScopeAreThoseDeclaredBeforeTheCaret() throws Exception {
        TestApp.get();
        // The package folder is created before the source is written into it.
        new File(System.getProperty("user.home"), "scope/s").mkdirs();
        File source = TestApp.write("scope/s/Sums.java", TEXT);
        // Column 4 of row 7 lies after `before` and `first` but before `after`.
        List<String> all = names(source, 7, 4, "", Completion.ALL);
        assertTrue(all.toString(), all.contains("before") && all.contains("first") && all.contains("total")
            && all.contains("add") && all.contains("return") && all.contains("Sums"));
        assertTrue(all.toString(), !all.contains("after") && !all.contains("@param "));
        // The prefix "fi" and the variables kind narrow the list to the parameter alone.
        assertEquals("[first]", names(source, 7, 4, "fi", Completion.VARIABLES).toString());
        List<String> tags = names(source, 2, 6, "", Completion.ALL);
        // Column 6 of row 2 lies inside the doc comment, where tags are offered and locals are
        // not.
        assertTrue(tags.toString(), tags.contains("@param ") && !tags.contains("before"));
        assertTrue(names(source, 7, 4, "Sum", Completion.TYPES).contains("Sums"));
    }

    @Test
    public void anImportOnDemandGivesThePublicClassesOfItsPackage() throws Exception {
        TestApp.get();
        new File(System.getProperty("user.home"), "scope/t").mkdirs();
        File source = TestApp.write("scope/t/Lists.java", "package t;\n\nimport java.util.*;\n\nclass Lists {\n  void m() {\n    \n  }\n}\n");
        List<String> types = names(source, 6, 4, "Array", Completion.ALL);
        // ArrayPrefixHelpers, which java.util holds but does not make public, must be left out.
        assertTrue(types.toString(), types.contains("ArrayList") && !types.contains("ArrayPrefixHelpers"));
    }
}
