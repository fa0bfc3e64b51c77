import org.w3c.dom.Element;

/**
 * A Java module in the project.
 */
public class ModuleConfig
{
	// fields
	/**
	 * Module's name.
	 */
	public String name;
	
	/**
	 * Module's source directories.
	 */
	public String sourceDirs;
	
	/**
	 * Module's class directories.
	 */
	public String classDirs;
	
	// constructor(s)
	/**
	 * Constructs a ModuleConfig with an empty name and empty source and class directories.
	 */
	public ModuleConfig()
	{
		this.name = "";
		this.sourceDirs = "";
		this.classDirs = "";
	}
	
	// methods
	/**
	 * Overwrites module config from the XML element.
	 */
	public void readXml(Element tag)
		throws PacketException
	{
		// The fields are set before the name check, so on failure the object already holds the new
		// values.
		name = tag.getAttribute("name");
		sourceDirs = tag.getAttribute("sourceDirs");
		classDirs = tag.getAttribute("classDirs");
		// getAttribute gives an empty string for a missing attribute, so a missing or empty name
		// is rejected.
		if("".equals(name))
			throw new PacketException();
	}
	
	/**
	 * Writes module config into XML element pointed to by tag.
	 */
	public void writeXml(Element tag)
	{
		tag.setAttribute("name", name);
		tag.setAttribute("sourceDirs", sourceDirs);
		tag.setAttribute("classDirs", classDirs);
	}
	
	/**
	 * Creates a copy of this module config.
	 */
	public ModuleConfig copy()
	{
		ModuleConfig config = new ModuleConfig();
		// Strings are immutable, so sharing them gives an independent copy.
		config.name = name;
		config.sourceDirs = sourceDirs;
		config.classDirs = classDirs;
		return config;
	}
	
	/**
	 * Clones the module config. Is an alias of copy() which returns a newly
	 * created ModuleConfig instance.
	 */
	public Object clone()
	{
		return copy();
	}
}
