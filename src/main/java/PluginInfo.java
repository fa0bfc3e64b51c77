/**
 * Plain mutable record of a plugin's size, name, hash and version number.
 */
public class PluginInfo
{
    public long size;
    public String name;
    public String hash;
    public int version;
}
