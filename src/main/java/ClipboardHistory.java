import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Singleton class for storing the recent clipboard history up to 10 items

 */
public class ClipboardHistory
{
	private ObjectRingBuffer		 history;
	private Vector		lListeners;
	private static ClipboardHistory instance = null;

	/**
	 * Access the singleton instance of the clipboard history
	 * @return Clipboard history class instance
	 */
	public static ClipboardHistory getInstance()
	{
		// The instance is created on the first call. The constructor is public, so separate
		// instances can still be made.
		if (instance == null)
			instance = new ClipboardHistory();
		return instance;
	}

	/**
	 * Construct the class
	 */
	public ClipboardHistory()
	{
		this.history = new ObjectRingBuffer(10,1);
		this.lListeners = new Vector();
	}

	/**
	 * Add a clipboard listener to the list of listeners
	 * @param l New clipboard listener
	 */
	public void addListener(ClipboardListener l)
	{
		this.lListeners.add(l);
	}

	/**
	 * @return List of the clipboard history contents
	 */
	public List getHistory()
	{
		// The list is a copy, so callers changing it do not touch the history.
		Vector v = new Vector(this.history.size());
		for (int i=0; i < this.history.size(); i++)
			v.add((String) this.history.get(i));
		return v;
	}

	/**
	 * Add the current clipboard text to the clipboard history.  If the history
	 * is not empty, <code>clearItem</code> is removed from it first.
	 * @param clearItem History item to remove
	 */
	public void addToHistory(String clearItem)
	{
		// When the clipboard holds no text, nothing changes and no listener is called.
		String sClipboardContents = readClipboardText();

		if (sClipboardContents != null)
		{
			// Empty history

			if (this.history.size() == 0)
			{
				// Listeners are notified only when the history was empty before this call. Later
				// additions do not notify them.
				this.history.toggle(sClipboardContents);

				// Notify listeners of change to model

				for (int i=0; i < this.lListeners.size(); i++)
				{
					((ClipboardListener) this.lListeners.get(i)).onClipboardChanged();
				}
			}
			else
			{
				// clearItem is removed before the current clipboard text is added.
				this.history.remove(clearItem);

				// Add new item

				this.history.toggle(sClipboardContents);
			}
		}
	}

	/**
	 * This is the same as addToHistory, except that no item is removed first.
	 */
	public void recordCurrentClipboard()
	{
		String sClipboardContents = readClipboardText();
		if (sClipboardContents != null)
		{
			// Empty history

			if (this.history.size() == 0)
			{
				this.history.toggle(sClipboardContents);

				// Notify listeners of change to model

				for (int i=0; i < this.lListeners.size(); i++)
				{
					((ClipboardListener) this.lListeners.get(i)).onClipboardChanged();
				}
			}
			else
			{
				// Add new item

				this.history.toggle(sClipboardContents);
			}
		}
	}

	/**
	 * Private method for polling the clipboard contents
	 * @return Clipboard contents string if the clipboard contains text; otherwise null is returned
	 */
	private String readClipboardText()
	{
		try
		{
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
			if (t != null)
			{
				Object o = t.getTransferData(DataFlavor.stringFlavor);
				if (o != null && o instanceof String)
				{
					return (String) o;
				}
			}
		}
		catch (IOException|UnsupportedFlavorException eIgnore) { }
		catch (Throwable eIgnore) { }
		// Any failure while reading, including a Throwable, is reported as null, the same as a
		// clipboard without text.
		return null;
	}
}
