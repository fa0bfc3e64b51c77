/**
 * Defines four fixed version control system constants and finds one by exact comparison of a label
 * with getName(), scanning a private array of the constants.
 */
public class VcsType extends TypesafeEnum {
    public static final VcsType NONE = new VcsType("NONE", 0);
    public static final VcsType CVS = new VcsType("CVS", 1);
    public static final VcsType PERFORCE = new VcsType("PERFORCE", 2);
    public static final VcsType BITKEEPER = new VcsType("BITKEEPER", 3);
    
    /**
     * fromLabel searches only this array, so a new constant must also be listed here to be found.
     */
    private static final VcsType[] VALUES = {
        NONE, CVS, PERFORCE, BITKEEPER
    };
    
    public VcsType(String name, int ordinal) { super(name, ordinal); }
    
    /**
     * Matches the constant names such as "PERFORCE", not the combo labels. An unknown label throws
     * IllegalArgumentException.
     */
    public static VcsType fromLabel(String label) {
        for (int i = 0; i < VALUES.length; i++) {
            VcsType type = VALUES[i]; 
            if (type.getName().equals(label)) return type;
        }
        throw new IllegalArgumentException();
    }
}
