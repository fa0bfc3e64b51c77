/**
 * Receives a CodeArea on entry, and on change with a saved flag.
 */
public interface EntryListener
{
	public void onEntry( CodeArea area );

	public void onEntryChanged( CodeArea area, boolean saved );
}
