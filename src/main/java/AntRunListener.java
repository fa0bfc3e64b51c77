/**
 * Declares three no-argument callbacks, start, stop and dispose, for implementers to supply.
 */
public interface AntRunListener {
	public void start();

	public void stop();

	public void dispose();
}
