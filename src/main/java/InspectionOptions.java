/*
 * Holds on/off switches for code inspections and moves them to and from attributes of a single DOM
 * element. load overwrites sixteen flags from required attributes, then three more only when their
 * attribute is non-empty. save writes all nineteen back with String.valueOf. The fields are public
 * and have no locking, so callers read and set them directly, and load and save are the only
 * methods here that touch them.
 */
import org.w3c.dom.Element;

/**
 * Per-inspection on/off flags. Each starts enabled and is stored as a "true"/"false" attribute on
 * one XML element.
 */
public class InspectionOptions
{
	/**
	 * The true initializers matter after a load too: an optional attribute that is absent leaves
	 * its field at this value on a fresh instance.
	 */
	public boolean deprecated = true
		;
	
	public boolean redundantSuppression = true
		;

	public boolean uncheckedCast = true
		;
	
	public boolean fallthrough = true
		;
	
	public boolean unusedVariable = true
		;
	
	public boolean unusedParameter = true
		;
	
	public boolean redundantCast = true
		;
	
	public boolean unsafeUpcast = true
		;
	
	public boolean redundantAssignment = true
		;
	
	public boolean redundantThrows = true
		;
	
	public boolean emptyStatement = true
		;
	
	public boolean identicalIfElse = true
		;
	
	public boolean staticAccess = true
		;
	
	public boolean unreachedCode = true
		;

	public boolean unreachedClass = true
		;
	
	public boolean canBePrivateCode = true
		;

	public boolean canBePrivateClass = true
		;
	
	public boolean unusedReturn = true
		;
	
	public boolean globalReachability = true
		;
	
	
	/**
	 * A new instance has all nineteen flags enabled until load or a caller changes them.
	 */
	public InspectionOptions()
	{
	}


	/**
	 * Required attributes are read unconditionally. DOM getAttribute gives an empty string when
	 * one is absent, and that string goes to parseBooleanAttr unchanged.
	 */
	public void load( Element options )
	throws PacketException
	{
		// These assignments run in order. If parseBooleanAttr throws PacketException partway,
		// fields already assigned keep their new values and later ones keep their old ones, so the
		// object can be left partly loaded.
		this.deprecated = XmlUtils.parseBooleanAttr( options.getAttribute( "deprecated" ) );
		this.uncheckedCast = XmlUtils.parseBooleanAttr( options.getAttribute( "uncheckedCast" ) );
		this.fallthrough = XmlUtils.parseBooleanAttr( options.getAttribute( "fallthrough" ) );
		this.unusedVariable = XmlUtils.parseBooleanAttr( options.getAttribute( "unusedVariable" ) );
		this.unusedParameter = XmlUtils.parseBooleanAttr( options.getAttribute( "unusedParameter" ) );
		this.redundantCast = XmlUtils.parseBooleanAttr( options.getAttribute( "redundantCast" ) );
		this.redundantAssignment = XmlUtils.parseBooleanAttr( options.getAttribute( "redundantAssignment" ) );
		this.emptyStatement = XmlUtils.parseBooleanAttr( options.getAttribute( "emptyStatement" ) );
		this.identicalIfElse = XmlUtils.parseBooleanAttr( options.getAttribute( "identicalIfElse" ) );
		this.staticAccess = XmlUtils.parseBooleanAttr( options.getAttribute( "staticAccess" ) );
		this.unreachedCode = XmlUtils.parseBooleanAttr( options.getAttribute( "unreachedCode" ) );
		this.unreachedClass = XmlUtils.parseBooleanAttr( options.getAttribute( "unreachedClass" ) );
		this.canBePrivateCode = XmlUtils.parseBooleanAttr( options.getAttribute( "canBePrivateCode" ) );
		this.canBePrivateClass = XmlUtils.parseBooleanAttr( options.getAttribute( "canBePrivateClass" ) );
		this.unusedReturn = XmlUtils.parseBooleanAttr( options.getAttribute( "unusedReturn" ) );
		this.globalReachability = XmlUtils.parseBooleanAttr( options.getAttribute( "globalReachability" ) );
		
		////////////////////////////////////////////////////////////////////////
		// Optional attributes: the defaults stay when they are absent
		
		String unsafeUpcast = options.getAttribute( "unsafeUpcast" );
		// Only a non-empty value replaces the default. An attribute written as empty cannot be
		// told apart from a missing one, so it also keeps the default.
		if( !"".equals( unsafeUpcast ) )
			this.unsafeUpcast = XmlUtils.parseBooleanAttr( unsafeUpcast );

		// Same rule as unsafeUpcast. For example, redundantThrows="false" clears the flag, while
		// an element without the attribute leaves the current value, which is true on a fresh
		// instance but whatever an earlier load set otherwise.
		String redundantThrows = options.getAttribute( "redundantThrows" );
		if( !"".equals( redundantThrows ) )
			this.redundantThrows = XmlUtils.parseBooleanAttr( redundantThrows );
		// Same optional handling. A reused instance keeps a redundantSuppression value from a
		// previous load when this element lacks the attribute.
		String redundantSuppression = options.getAttribute( "redundantSuppression" );
		if( !"".equals( redundantSuppression ) )
			this.redundantSuppression = XmlUtils.parseBooleanAttr( redundantSuppression );

		////////////////////////////////////////////////////////////////////////
	}


	/**
	 * Writes every flag that load reads, including the optional ones, so a saved element can
	 * be read back by load.
	 */
	public void save( Element options )
	{
		// String.valueOf gives exactly "true" or "false", so every attribute is written non-empty.
		// The optional ones are therefore read back by load instead of falling back to the
		// default.
		options.setAttribute( "deprecated", String.valueOf( this.deprecated ) );
		options.setAttribute( "uncheckedCast", String.valueOf( this.uncheckedCast ) );
		options.setAttribute( "fallthrough", String.valueOf( this.fallthrough ) );
		options.setAttribute( "unusedVariable", String.valueOf( this.unusedVariable ) );
		options.setAttribute( "unusedParameter", String.valueOf( this.unusedParameter ) );
		options.setAttribute( "redundantCast", String.valueOf( this.redundantCast ) );
		options.setAttribute( "redundantAssignment", String.valueOf( this.redundantAssignment ) );
		options.setAttribute( "redundantThrows", String.valueOf( this.redundantThrows ) );
		options.setAttribute( "emptyStatement", String.valueOf( this.emptyStatement ) );
		options.setAttribute( "identicalIfElse", String.valueOf( this.identicalIfElse ) );
		options.setAttribute( "staticAccess", String.valueOf( this.staticAccess ) );
		options.setAttribute( "unreachedCode", String.valueOf( this.unreachedCode ) );
		options.setAttribute( "unreachedClass", String.valueOf( this.unreachedClass ) );
		options.setAttribute( "canBePrivateCode", String.valueOf( this.canBePrivateCode ) );
		options.setAttribute( "canBePrivateClass", String.valueOf( this.canBePrivateClass ) );
		options.setAttribute( "unusedReturn", String.valueOf( this.unusedReturn ) );
		options.setAttribute( "globalReachability", String.valueOf( this.globalReachability ) );
		// The optional flags are written last here. DOM attributes are unordered, so where they
		// sit in this sequence does not affect how load reads them.
		options.setAttribute( "unsafeUpcast", String.valueOf( this.unsafeUpcast ) );
		options.setAttribute( "redundantSuppression", String.valueOf( this.redundantSuppression ) );
	}
}
