public abstract class EditOp
{
	private final EditHistory owner;

	/**
	*	Where the edit occured.
	*/
	private TextPosition region;

	public EditOp(EditHistory owner, TextPosition region)
	{
		this.owner = owner;
		this.region = region;
	}

	/**
	*	Creates the inverse of this EditOp; applying the result reverts
	*	what this EditOp does.
	*	@return	a new EditOp that undoes this one.
	*/
	public abstract EditOp copy();


	/**
	*	Trigger the result of this EditOp on the text, to perform a 'Redo'
	*	or to repeat the action after it has been 'Undone'.
	*/
	public abstract void apply(LineBuffer buffer);

	/**
	*	Merge the next EditOp on the 'Undo stack' with this one?
	*	@param arg	the next item on the UndoStack
	*/
	public abstract boolean merge(EditOp arg);

	/**
	*	@return	where the edit occured.
	*/
	public TextPosition getRegion()
	{
		// Null for ops built by the inverse-copy constructors, which pass no region.
		return region;
	}
};
