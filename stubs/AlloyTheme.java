/**
 * Stand-in for the theme type of the Alloy look and feel, a third-party library that no package
 * registry serves. It only names the four themes the Application page offers; the look and feel
 * itself is stood in for by Metal (see UiManager).
 */
public class AlloyTheme {
    public static final AlloyTheme DEFAULT_THEME = new AlloyTheme("Default");
    public static final AlloyTheme BEDOUIN_THEME = new AlloyTheme("Bedouin");
    public static final AlloyTheme GLASS_THEME = new AlloyTheme("Glass");
    public static final AlloyTheme ACID_THEME = new AlloyTheme("Acid");

    private static final AlloyTheme[] THEMES = {DEFAULT_THEME, BEDOUIN_THEME, GLASS_THEME, ACID_THEME};

    private final String name;

    private AlloyTheme(String name) {
        this.name = name;
    }

    /**
     * Returns the theme that toString names; any other name throws IllegalArgumentException.
     */
    public static AlloyTheme fromName(String name) {
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i].name.equals(name)) {
                return THEMES[i];
            }
        }
        throw new IllegalArgumentException("Unknown theme " + name);
    }

    public String toString() {
        return name;
    }
}
