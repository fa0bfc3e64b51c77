/**
 * Records a replacement at offset as before and after char arrays plus a length. copy builds the
 * inverse by swapping before and after. apply removes before.length chars and then inserts after
 * at the same offset through the buffer. merge accepts only a TextOp whose offset equals offset
 * plus after.length and appends its arrays to these. For example, offset 5 with after "ab" absorbs
 * a next op at offset 7.
 */
public class TextOp extends EditOp
{
	public int offset, length;
	public char[] before, after;
	private final EditHistory owner;

	public TextOp(EditHistory owner, TextOp argument)
	{
		super(owner, null);
		this.owner = owner;
		before = argument.after;
		after  = argument.before;
		offset = argument.offset;
		length = argument.length;
	}

	public TextOp(EditHistory owner, TextPosition region, int length, int offset, char[] before, char[] after)
	{
		super(owner, region);
		this.owner   = owner;
		this.offset = offset;
		this.length = length;
		this.after = after;
		this.before = before;
	}

	public EditOp copy()
	{
		return new TextOp(owner, this);
	}

	public void apply(LineBuffer buffer)
	{
		buffer.removeText(offset, length, before.length, owner);
		buffer.insertText(offset, length, after, owner);
	}

	private char[] concat(char[] a, char[] b)
	{
		char[] ret = new char[a.length + b.length];
		if(a.length != 0)
			System.arraycopy(a,0,ret,0,a.length);
		if(b.length != 0)
			System.arraycopy(b,0,ret,a.length,b.length);
		return ret;
	}

	public boolean merge(EditOp _tmp)
	{
		if(!(_tmp instanceof TextOp))
			return false;
		TextOp arg = (TextOp)_tmp;
		if(arg.length != length
		|| arg.offset != (offset + after.length))
			return false;

		after  = concat(after, arg.after);
		before = concat(before, arg.before);

		return true;
	}
};
