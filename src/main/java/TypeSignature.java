import java.io.IOException;

/**
 * Base of the entries a ConstantPool registers. Each writeSignature form starts writing at len and
 * returns the length after its last character, or -1 when the buffer is too short.
 */
public abstract class TypeSignature {

   /**
    * Returns the full name of this type, possibly including 
    * qualifications.
    */
   public abstract String describe();

   /**
    * Returns the simple name of this type signature.
    */
   public abstract String getSimpleName();

   /**
    * Writes the type signature of this type to the given character buffer.
    */
   public abstract int writeSignature(char[] sig, int len)
         throws LoadException;

   /**
    * Writes the type signature of this type to the given character buffer.
    * @param sig the signature buffer
    * @param len the current length of the buffer, where signature writing should begin
    */
   public abstract int writeSignature(char[] sig, int len, boolean skipLetters)
         throws LoadException;

   /**
    * Saves the necessary state of this TypeSignature to file.
    * @exception IOException if the data cannot be written
    */
   public abstract void write(DeflatingDataWriter out)
         throws IOException;

}
