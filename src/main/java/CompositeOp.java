/*
 * Groups child edits into one edit. apply runs the children in list order, and copy copies them
 * from last to first, so the copy applies its children in reverse order.
 */
import java.util.Vector;

public class CompositeOp extends EditOp
{
	public Vector children = new Vector();
	private final EditHistory owner;

	public CompositeOp(EditHistory owner, TextPosition region)
	{
		super(owner, region);
		this.owner = owner;
	}

	public CompositeOp(EditHistory owner, TextPosition region, EditOp a, EditOp b)
	{
		super(owner, region);
		this.owner = owner;
		children.addElement(a);
		children.addElement(b);
	}

	public EditOp copy()
	{
		CompositeOp newOne = new CompositeOp(owner, null);
		// The resulting composite has no region.
		for(int i = children.size()-1; i >= 0; --i)
		{
			EditOp t = (EditOp)(children.elementAt(i));
			newOne.children.addElement(t.copy());
		}
		return newOne;
	}

	public void apply(LineBuffer buffer)
	{
		for(int i = 0; i < children.size(); ++i)
			((EditOp)(children.elementAt(i))).apply(buffer);
	}

	public boolean merge(EditOp arg)
	{
		if(children.size() == 0)
			children.addElement(arg);
		else if(!((EditOp)children.lastElement()).merge(arg))
			children.addElement(arg);
		// Always returns true, so a composite accepts every op: the last child merges it or it is
		// appended.
		return true;
	}
};
