/**
 * Interface which all UI components receiving clipboard status updates must implement
 * <code>ClipboardListener</code> objects must be registered with the clipboard history
 * manager prior to use.
 * @see ClipboardHistory
 */
public interface ClipboardListener
{
	/**
	 * Handler method called to notify a class of a change in clipboard contents
	 */
	void onClipboardChanged();
}
