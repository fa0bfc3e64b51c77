/**
 * Bare public fields: timestamp, lastUsed, flags, keysData and valuesData, with no behavior.
 */
public class TableSnapshot
{

    public long timestamp;
    public long lastUsed;
    public int flags;
    public int[] keysData;
    public long[] valuesData;

}
