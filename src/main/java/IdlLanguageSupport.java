/**
 * Lexer of the IDL mode: the C++ lexer (comments, '#' preprocessor lines) with the IDL keywords.
 */
public class IdlLanguageSupport extends CppLanguageSupport
{
    public IdlLanguageSupport()
    {
        super("abstract any attribute boolean case char const context custom default double enum"
            + " exception factory FALSE fixed float in inout interface local long module native"
            + " Object octet oneway out private public raises readonly sequence short string struct"
            + " supports switch TRUE truncatable typedef typeid typeprefix union unsigned"
            + " ValueBase valuetype void wchar wstring");
    }
}
