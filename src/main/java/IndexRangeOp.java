/**
 * Abstract edit that carries an integer start and end. The copy constructor takes another op's
 * range but sets no region.
 */
public abstract class IndexRangeOp extends EditOp
{
	private final EditHistory owner;
	public int start, end;

	public IndexRangeOp(EditHistory owner, TextPosition region, int start, int end)
	{
		super(owner, region);
		this.owner = owner;
		this.start = start;
		this.end   = end;
	}

	public IndexRangeOp(EditHistory owner, IndexRangeOp other)
	{
		super(owner, null);
		this.owner = owner;
		this.start = other.start;
		this.end   = other.end;
	}

	public int getEnd()
	{
		return end;
	}

	public int getStart()
	{
		return start;
	}
};
