import java.util.NoSuchElementException;

/**
 * <code>ByteStack</code> is a stack implementation that is based on a Java array.
 * This class saves object construction overhead by allowing the stack to be emptied
 * without allocating a new data structure.
 *
 * Since this implementation uses a Java array, its size will change dynamically
 * to accommodate the maximum number of elements on the stack
 * @see java.util.Stack
 * @see #clear
 */
public class ByteStack
{
	private byte[] data;
	private int	   size;

	/**
	 * Create an <code>ByteStack</code> with an initial size given
	 * by an argument.
	 * @param size Initial size of the stack
	 */
	public ByteStack(int size)
	{
		// The initial size must be at least 1. push grows by doubling, and doubling zero leaves no
		// room.
		this.data = new byte[size];
	}

	/**
	 * Create an <code>ByteStack</code> with an initial size of 10.
	 */
	public ByteStack()
	{
		this(10);
	}

	/**
	 * Push a <code>byte</code> primitive onto the top of the stack
	 * @param value <code>byte</code> primitive to be added to the stack
	 */
	public void push(byte value)
	{
		if (this.size == this.data.length)
		{
			// Capacity doubles, for example 10 to 20 to 40. It never shrinks, and clear keeps it.
			byte[] newData = new byte[this.data.length*2];
			System.arraycopy(this.data,0,newData,0,this.data.length);
			this.data = newData;
		}
		this.data[this.size++] = value;
	}

	/**
	 * View the top value on the stack without popping it
	 * @return <code>byte</code> primitive representing the value at the top of the stack
	 * @exception NoSuchElementException Value is thrown if the stack is empty
	 */
	public byte peek()
	{
		try
		{
			// On an empty stack the index is -1, and that array error is turned into
			// NoSuchElementException.
			return this.data[this.size-1];
		}
		catch (ArrayIndexOutOfBoundsException eException)
		{
			throw new NoSuchElementException("ByteStack.top(): empty stack");
		}
	}

	/**
	 * Pop a byte primitive off the top of the top of the stack
	 * @return <code>byte</code> primitive representing the value at the top of the stack
	 * @exception NoSuchElementException Value is thrown if the stack is empty
	 */
	public byte pop()
	{
		try
		{
			return this.data[--this.size];
		}
		catch (ArrayIndexOutOfBoundsException eException)
		{
			// The failed decrement left size at -1. Resetting it to 0 keeps the stack usable after
			// the exception.
			this.size = 0;
			throw new NoSuchElementException("ByteStack.top(): empty stack");
		}
	}

	/**
	 * Return the number of elements in the stack
	 */
	public int getSize()
	{
		return this.size;
	}

	/**
	 * Empty the stack.  This function sets the stack size to zero rather
	 * than allocating a new data structure.
	 */
	public void clear()
	{
		// Old bytes stay in the array until later pushes overwrite them.
		this.size = 0;
	}
}
