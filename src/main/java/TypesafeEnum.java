import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * <p>Base class for typesafe "enumerations" a.la. Java5 enum support - similar, but only pre-JDK5 API used. </p>
 * <p>Example:
 * <pre>
 * public class Elevator extends TypesafeEnum {
 *    public static final Elevator STOP = new Elevator( "STOP", 0);
 *    public static final Elevator UP = new Elevator("UP", 1);
 *    public static final Elevator DOWN = new Elevator("DOWN", 2);
 * 
 *    private Elevator(String name, int ordinal)
 *    {
 *        super(name, ordinal);
 *    }
 * } 
 * </pre>
 * 
 */
public class TypesafeEnum implements Comparable, Serializable {
   /**
    * Returns name of this enum constant, exactly as declared in its enum declaration.
    * 
    * @return name of this enum constant.
    */    
    public final String getName() {
        return name;    
    }

   /**
    * Returns the ordinal of this enumerated constant 
    * 
    * @return The order of the declaration, beginning with 0.
    */    
    public final int getOrdinal() {
        return ordinal;    
    }

   private final String name;
   private final int ordinal;

   /**
    * Constructor.
    * 
    * @param name name of this enum constant.
    * @param ordinal  The order of the declaration, beginning with 0.
    */
   public TypesafeEnum(String name, int ordinal)
   {
      this.name    = name;
      this.ordinal = ordinal;
   }   
   
   /**
    * This is the name of enum type instance
    * 
    * @return name of enum type instance
    */
    public String toString()
    {
        return name;
    }   
   
   /**
    * It is safe to just compare references to distinguish the Enumeration types
    * 
    * @param obj Object
    * @return boolean 
    */
    public final boolean equals(Object obj) {
        // Identity comparison relies on each constant existing as a single instance.
        return this==obj;
    } 
    
   /**
    * It is safe to just compare references to distinguish the Enumeration types. Simply uses identity hashcode.
    * 
    * @return int
    */
    public final int hashCode() {
        return System.identityHashCode(this);
    }
    
   /**
    * This cannot be cloned to create a new instances of this Enumeration type
    * 
    * @return Object
    * @throws CloneNotSupportedException
    */
    public final Object clone() throws CloneNotSupportedException {
        // Cloning is refused so no second instance of a constant can exist.
        throw new CloneNotSupportedException();
    }

   /**
    * Replaces a deserialized instance with the declared constant of the same class, name and ordinal.
    * 
    * @return Object
    * @throws ObjectStreamException
    */
    protected Object readResolve() throws ObjectStreamException {
        Field[] fields = getEnumClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers()))
                continue;
            try {
                fields[i].setAccessible(true);
                Object value = fields[i].get(null);
                if (value instanceof TypesafeEnum && value.getClass() == getClass()
                        && ((TypesafeEnum)value).ordinal == ordinal
                        && (name == null ? ((TypesafeEnum)value).name == null : name.equals(((TypesafeEnum)value).name)))
                    return value;
            } catch (IllegalAccessException e) {
                // field not readable; try the next one
            } catch (SecurityException e) {
                // field not readable; try the next one
            }
        }
        return this;
    }

   /**
    * Compare by ordinal number
    * 
    * @param obj Object to compare
    * @return int
    */
    public int compareTo(Object obj) {
        // Constants of different enum classes throw ClassCastException. Otherwise the sign follows
        // declaration order; ordinals 2 and 0 give 2.
        TypesafeEnum that = (TypesafeEnum)obj;
        if (this.getEnumClass() != that.getEnumClass())
            throw new ClassCastException();            
        return this.ordinal - that.ordinal;
    }    

   /**
    * Returns the Class object corresponding to this enum constant's enum type.
    * Unlike Object.getClass, this method returns the Class object of the enum
    * type of which this enum constant is an instance, even if this enum constant
    * has a specific class body (i.e., an enum constant may have a class body
    * that extends the enum type, but the type of the enum constant is the type
    * being extended).
    * 
    * @return Class corresponding to this enum constant's enum type.
    */
    public final Class getEnumClass() {
        // A constant with its own class body is a subclass of its enum type, so the superclass is
        // returned unless it is TypesafeEnum itself. This looks TypesafeEnum up by the unqualified name "TypesafeEnum".
        Class superClass =  getClass().getSuperclass();
        try {
            return superClass == Class.forName("TypesafeEnum") ? getClass() : superClass;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());        
        }
    }    
}
