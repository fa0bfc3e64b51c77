/**
 * Typesafe enumeration of what hitTestIcon found under a point: no icon, the overriding icon or
 * the overridden icon.
 */
public class IconHit extends TypesafeEnum
{
    public static final IconHit NONE = new IconHit("NONE", 0);
	public static final IconHit OVERRIDING_ICON = new IconHit("OVERRIDING_ICON", 1);
	public static final IconHit OVERRIDDEN_ICON = new IconHit("OVERRIDDEN_ICON", 2);
	
    public IconHit(String name, int value)
    {
        super(name, value);
    }
}
