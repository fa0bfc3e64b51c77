import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/** The file-name filters of search in project and of the class-path scan rest on this rule. */
public class GlobPatternsTest {

    private static boolean matches(String glob, String name) {
        return Pattern.matches(GlobPatterns.globToRegex(glob), name);
    }

    @Test
    public void starAndQuestionMarkMatchAsGlobsAndOtherCharactersLiterally() {
        assertTrue(matches("*.java", "Launcher.java"));
        assertFalse(matches("*.java", "Launcher.javac"));
        assertFalse(matches("*.java", "Launcherxjava"));
        assertTrue(matches("?.txt", "a.txt"));
        assertFalse(matches("?.txt", "ab.txt"));
        assertTrue(matches("a+b(1).*", "a+b(1).x"));
        assertFalse(matches("a+b(1).*", "aab1.x"));
    }
}
