/**
 * Callback for timed records, parallel symbol tables and flush requests.
 */
public interface RawEventListener {

	public void onRecord(long time, byte kind, long p1, long p2, long p3);

	public void onSymbols(String symbols[], byte kinds[], long values[]);

	public void flush();
}
