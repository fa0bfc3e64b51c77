import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * DigitOnlyDocument provides a custom text document object for JTextField components for
 * restricting JTextField user input to digits only
 */
public class DigitOnlyDocument extends PlainDocument
{
	/**
	 * Filter user input that is not a digit
	 * @param offs Offset of the insertion point in the string
	 * @param str String to insert
	 * @param a Attribute list
	 * @exception BadLocationException Exception thrown when an invalid insertion point is used
	 */
	@Override
   public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
   {
		// A null string is ignored and no exception is thrown.
		if (str == null) return;
		for (int i=0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			// A single character outside ASCII 0 to 9 rejects the whole string, so a paste with
			// one letter inserts nothing.
			if (ch < '0' || ch > '9') return;
		}
		super.insertString(offs,str,a);
	}
}
