/**
 * Abstract edit holding a text buffer and a TextRange style. The buffer is built from a String or
 * a single char, while the copy constructor shares the other op's buffer and style objects and
 * sets no region.
 */
public abstract class StringOp extends EditOp
{
	private final EditHistory owner;

	public TextRange style;
	public StringBuffer text;

	public StringOp(EditHistory owner, TextPosition region, TextRange style, String text)
	{
		super(owner, region);
		this.owner = owner;
		this.text  = new StringBuffer(text);
		this.style = style;
	}

	public StringOp(EditHistory owner, TextPosition region, TextRange style, char text)
	{
		super(owner, region);
		this.owner = owner;
		this.text  = new StringBuffer().append(text);
		this.style = style;
	}

	public StringOp(EditHistory owner, StringOp other)
	{
		super(owner, null);
		this.owner = owner;
		this.style = other.style;
		this.text  = other.text;
	}
};
