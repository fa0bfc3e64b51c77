/**
 * Lexer of the C++ mode: the Java lexer's engine with C++ keywords and '#' preprocessor lines
 * (type 9) in place of doc comments.
 */
public class CppLanguageSupport extends JavaLanguageSupport
{
    public CppLanguageSupport()
    {
        this("and and_eq asm auto bitand bitor bool break case catch char class compl const"
            + " const_cast continue default delete do double dynamic_cast else enum explicit export"
            + " extern false float for friend goto if inline int long mutable namespace new not"
            + " not_eq nullptr operator or or_eq private protected public register reinterpret_cast"
            + " return short signed sizeof static static_cast struct switch template this throw"
            + " true try typedef typeid typename union unsigned using virtual void volatile wchar_t"
            + " while xor xor_eq");
    }

    protected CppLanguageSupport(String words)
    {
        super(words, true);
    }
}
